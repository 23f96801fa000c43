/*
 * Hosts the offline iBeacon configuration fragment, passing it the battery level and the BD_KEY
 * parcelable from the launching intent. While the fragment reports itself alive, the back button
 * is routed to that fragment.
 */
package com.veltafen.beaconmanager.Activities;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;

import com.veltafen.beaconmanager.Fragments.iBeaconConfigurationFragmentNew;
import com.veltafen.beaconmanager.Fragments.iBeaconConfigurationFragmentNewOffline;
import com.veltafen.beaconmanager.Misc.Utils;
import com.veltafen.beaconmanager.R;

public class VeltafenConfiguration extends Activity {
    Fragment fragment = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.veltafen_config_activity);
        Utils.changeStatusBarColor(this, R.color.status_bar_color);
        Bundle b = new Bundle();
        // A missing BATTERY_KEY extra becomes 0. getExtras returns null when the intent has no
        // extras, so the next line then throws.
        b.putDouble("BATTERY_KEY", getIntent().getDoubleExtra("BATTERY_KEY", 0));
        b.putParcelable("BD_KEY", getIntent().getExtras().getParcelable("BD_KEY"));
        fragment = new iBeaconConfigurationFragmentNewOffline();
        fragment.setArguments(b);
        getFragmentManager().beginTransaction().replace(R.id.frame_container, fragment).commit();
    }

    @Override
    public void onBackPressed() {
        // When the fragment is alive, its onBackPressed runs and the activity's default back
        // handling is skipped. When the fragment matches neither type, back does nothing here.
        if (fragment instanceof iBeaconConfigurationFragmentNew) {
            iBeaconConfigurationFragmentNew f = (iBeaconConfigurationFragmentNew) fragment;
            if (f.isAlive())
                f.onBackPressed();
            else
                super.onBackPressed();
        }
        if (fragment instanceof iBeaconConfigurationFragmentNewOffline) {
            iBeaconConfigurationFragmentNewOffline f = (iBeaconConfigurationFragmentNewOffline) fragment;
            if (f.isAlive())
                f.onBackPressed();
            else
                super.onBackPressed();
        }


    }

    /**
     * A one-method contract for receiving back presses from this activity.
     */
    public interface onOnActivityStateChange {
        void onBackPressed();
    }
}
