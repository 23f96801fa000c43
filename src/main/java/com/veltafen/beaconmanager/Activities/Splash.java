/*
 * A launch screen with two branches. When running under one specific package name it blocks the
 * app behind an update prompt. Otherwise it plays a fade animation while checking Bluetooth LE,
 * then moves on to BeaconType. If BLE is supported and already on, a flag set in onCreate lets the
 * end of the animation start BeaconType; if BLE is off, the system enable request is launched and
 * onActivityResult decides what happens next. Logging is switched on or off from the build type
 * before anything else runs.
 */
package com.veltafen.beaconmanager.Activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.veltafen.beaconmanager.Misc.CommonVariables;
import com.veltafen.beaconmanager.Misc.Logger;
import com.veltafen.beaconmanager.Misc.SharedPreferencesHelper;
import com.veltafen.beaconmanager.Misc.Utils;
import com.veltafen.beaconmanager.R;

public class Splash extends Activity {

    /**
     * Request code matched in onActivityResult to recognise the reply to the enable-Bluetooth
     * request.
     */
    private final int REQUEST_ENABLE_BT = 1;
    /**
     * Set in onCreate only when no enable request is needed and the activity is still running;
     * read when the fade ends.
     */
    private boolean bleEnabled = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs before the layout is set, so the logging switch applies to everything that follows.
        initApp();
        setContentView(R.layout.activity_splash_new);

        if (getPackageName().equals("gistic.veltafen.Configuration")) {
            ForceInstallNewApp();
        } else {
            //clearing previous saved uuid if exists
            SharedPreferencesHelper helper = new SharedPreferencesHelper(getApplicationContext());
            helper.putString("uuid", "");

            ((TextView) findViewById(R.id.Title)).setText(getString(R.string.app_name));
            ImageView headerImage = ((ImageView) findViewById(R.id.TitleImage));
            headerImage.setVisibility(View.VISIBLE);
            headerImage.setImageResource(R.drawable.ic_header);

            Utils.changeStatusBarColor(this, R.color.status_bar_color);

            ImageView v = (ImageView) findViewById(R.id.lo);
            Animation anim = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.fade);
            v.startAnimation(anim);
            anim.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    // If Bluetooth had to be requested, the flag stays false and the end of the
                    // animation does nothing; onActivityResult handles moving on instead.
                    if (bleEnabled) {
                        startActivity(new Intent(getApplicationContext(), BeaconType.class));
                        finish();
                    }
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });


            // ensureBleExists runs first and finishes the activity on devices without BLE. For
            // those devices isFinishing is true and the flag stays false, so there is neither an
            // enable request nor navigation. On a BLE device whose adapter is already on, the flag
            // is set and the end of the animation navigates.
            if (ensureBleExists() && !isBleEnabled()) {
                enableBle();
            } else if (!isFinishing()) {

                bleEnabled = true;
            }
        }
    }

    private void initApp() {

        if (!CommonVariables.BUILD_TYPE_DEBUG) {
            Logger.LOG_ENABLED = false;
        } else {
            Logger.LOG_ENABLED = true;
        }

    }

    private void ForceInstallNewApp() {

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // Add the buttons
        builder.setTitle("Alert!");
        builder.setMessage("A newer version of application is available, please download it from playstore");
        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                finish();
            }
        });
        builder.setPositiveButton("Download", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // Opens the store listing of another package through a market: URI, then closes
                // the splash.
                startActivity(new Intent(Intent.ACTION_VIEW,
                        Uri.parse("market://details?id=" + "com.veltafen.luggagetracker")));
                finish();
            }
        });

        // Create the AlertDialog
        AlertDialog alertDialog = builder.create();
        // Not cancelable, so the only ways out are the two buttons, and both of them finish the
        // splash.
        alertDialog.setCancelable(false);
        alertDialog.show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only the Bluetooth enable reply is handled. Accepting it continues to BeaconType;
        // declining it simply closes the splash.
        if (requestCode == REQUEST_ENABLE_BT) {
            if (resultCode == RESULT_OK) {
                startActivity(new Intent(getApplicationContext(), BeaconType.class));
                finish();
            } else {
                finish();
            }
        }
    }

    private void enableBle() {
        Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
        startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT);
    }

    private boolean isBleEnabled() {
        BluetoothAdapter bluetoothAdapter = ((BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        // A missing adapter counts as disabled.
        return (bluetoothAdapter != null && bluetoothAdapter.isEnabled());
    }

    private boolean ensureBleExists() {
        if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            Toast.makeText(this, "Unsupported Device..", Toast.LENGTH_LONG).show();
            finish();
            return false;
        }
        return true;
    }
}
