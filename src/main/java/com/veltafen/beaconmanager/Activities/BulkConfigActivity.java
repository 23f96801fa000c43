/*
 * Screen that hosts a BulkConfig fragment, handing it the ids passed in the singleSelectionID
 * extra and keeping the screen on while it is shown.
 */
package com.veltafen.beaconmanager.Activities;

import android.os.Bundle;
import android.view.WindowManager;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.veltafen.beaconmanager.Fragments.BulkConfig;
import com.veltafen.beaconmanager.Misc.Utils;
import com.veltafen.beaconmanager.R;

public class BulkConfigActivity extends AppCompatActivity {
    /**
     * Static, so it is overwritten on every onCreate and stays readable from other classes after
     * this activity finishes. It is null when the extra is absent.
     */
    public static String[] comboID;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        comboID = getIntent().getStringArrayExtra("singleSelectionID");
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.fragment_bulk_config);
        Toolbar toolbar = (Toolbar) findViewById(R.id.app_bar);
        toolbar.setTitle("Export List");
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        Utils.changeStatusBarColor(this, R.color.status_bar_color);
        BulkConfig f = BulkConfig.newInstance();
        // Without the extra, addBeaconToUpdate is not called at all.
        if (comboID != null)
            f.addBeaconToUpdate(comboID);
        getSupportFragmentManager().beginTransaction().replace(R.id.container, f).commit();
    }
}
