/*
 * Start screen that shows the app name and version, asks for the permissions needed to read
 * beacons, and offers three buttons that each open BeaconsList. Each button passes a Btype extra
 * and sets the static CommonVariables.showOnlyCbeacon flag before starting the list. Together
 * these two values pick which tags the list shows.
 */
package com.veltafen.beaconmanager.Activities;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.veltafen.beaconmanager.Misc.CommonVariables;
import com.veltafen.beaconmanager.Misc.Utils;
import com.veltafen.beaconmanager.R;
import com.veltafen.beaconmanager.basicutils.BluetoothUtils;

public class BeaconType extends AppCompatActivity {
    /**
     * The "Btype" extra is a boolean: false lists all tags, true lists Veltafen tags only.
     */
    private final boolean TAG_TYPE_ALL = false;
    private final boolean TAG_TYPE_VELTAFEN = true;
    /**
     * Bound in onCreate to the three buttons: all tags, Veltafen tags, and Veltafen Cbeacons.
     */
    private View All, veltafen, veltafenCbeacons;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_beacon_type_new);
        ((TextView) findViewById(R.id.Title)).setText(getString(R.string.app_name));
        ImageView title_image = (ImageView) findViewById(R.id.TitleImage);
        title_image.setVisibility(View.VISIBLE);
        title_image.setImageResource(R.drawable.ic_header);
        TextView version = (TextView) findViewById(R.id.versionNumber);
        try {
            // Flags 0 requests only the basic package info. If the lookup fails, the version text
            // keeps its layout default and only a stack trace is printed.
            String versionName = BeaconType.this.getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
            version.setText("Version " + versionName);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        Utils.changeStatusBarColor(this, R.color.status_bar_color);
        All = findViewById(R.id.all_tags);
        veltafen = findViewById(R.id.veltafen_tags);
        veltafenCbeacons = findViewById(R.id.veltafen_ctags);
        // Runs on every onCreate, including recreation after a configuration change, before any
        // listener is attached.
        BluetoothUtils.showNeededPermissionsToReadBeacons(this);

        All.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each button writes the static flag explicitly, so a true left by an earlier
                // Cbeacon visit does not carry over to the all-tags or Veltafen lists.
                CommonVariables.showOnlyCbeacon = false;
                // The application context only sets the target package for the intent. The
                // activity itself starts it, so no new-task flag is needed.
                Intent intent = new Intent(getApplicationContext(), BeaconsList.class).putExtra("Btype", TAG_TYPE_ALL);
                startActivity(intent);
            }
        });
        veltafen.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CommonVariables.showOnlyCbeacon = false;
                Intent intent = new Intent(getApplicationContext(), BeaconsList.class).putExtra("Btype", TAG_TYPE_VELTAFEN);
                startActivity(intent);
            }
        });

        // Sends the same Btype as the Veltafen button. Only the static showOnlyCbeacon flag, set
        // before startActivity, tells the two apart.
        veltafenCbeacons.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CommonVariables.showOnlyCbeacon = true;
                Intent intent = new Intent(getApplicationContext(), BeaconsList.class).putExtra("Btype", TAG_TYPE_VELTAFEN);
                startActivity(intent);
            }
        });
    }
}
