/*
 * Screen that sets up the toolbar and status bar color and shows an ExportCsvDialog fragment in
 * its container.
 */
package com.veltafen.beaconmanager.Activities;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.veltafen.beaconmanager.Fragments.ExportCsvDialog;
import com.veltafen.beaconmanager.Misc.Utils;
import com.veltafen.beaconmanager.R;

public class ExportListActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_export_list);
        Toolbar toolbar = (Toolbar) findViewById(R.id.app_bar);
        toolbar.setTitle("Export List");
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        Utils.changeStatusBarColor(this, R.color.status_bar_color);
        // replace runs on every onCreate, so after recreation a fresh ExportCsvDialog takes the
        // place of any restored instance in the container.
        getSupportFragmentManager().beginTransaction().replace(R.id.container, ExportCsvDialog.newInstance()).commit();
    }
}
