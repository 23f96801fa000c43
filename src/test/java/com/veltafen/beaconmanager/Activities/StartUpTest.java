/*
 * Checks the app's start-up path under Robolectric. Splash either hands on to BeaconType once the
 * main looper has run two seconds of fake time, or first asks for Bluetooth to be turned on and
 * waits for that answer; on a phone without BLE it shows a toast and finishes. BeaconType asks for
 * location permissions, and each of its three buttons opens BeaconsList with its own Btype extra
 * and CommonVariables.showOnlyCbeacon value. Each test calls StartApp.deviceWithBluetooth before
 * building its activity.
 */
package com.veltafen.beaconmanager.Activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.os.Looper;

import com.veltafen.beaconmanager.Misc.CommonVariables;
import com.veltafen.beaconmanager.R;
import com.veltafen.beaconmanager.StartApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class StartUpTest {

    @Test
    public void splashWithBluetoothOnGoesToBeaconTypeAfterTheFade() {
        StartApp.deviceWithBluetooth(true);
        Splash splash = Robolectric.buildActivity(Splash.class).setup().get();
        // Only after two seconds of fake time have run on the main looper is the BeaconType start
        // expected, so idleFor must come before the assertion.
        shadowOf(Looper.getMainLooper()).idleFor(2, TimeUnit.SECONDS);
        assertEquals(BeaconType.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void splashWithBluetoothOffAsksForItThenGoesOnAfterOk() {
        StartApp.deviceWithBluetooth(false);
        Splash splash = Robolectric.buildActivity(Splash.class).setup().get();
        ShadowActivity shadow = shadowOf(splash);
        // getNextStartedActivity takes starts off the queue in order, so the enable request has to
        // be the first thing Splash starts.
        Intent request = shadow.getNextStartedActivity();
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, request.getAction());
        shadowOf(Looper.getMainLooper()).idleFor(2, TimeUnit.SECONDS);
        // Even after the same two seconds that are enough when Bluetooth is on, nothing else is
        // started while the enable request has no answer.
        assertNull(shadow.getNextStartedActivity());

        // Delivers RESULT_OK for the request as if the user accepted; BeaconType is expected at
        // once, with no further idling.
        shadow.receiveResult(request, Activity.RESULT_OK, null);
        assertEquals(BeaconType.class.getName(), shadow.getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void splashOnAPhoneWithoutBleSaysSoAndCloses() {
        StartApp.deviceWithBluetooth(true);
        // Bluetooth stays on and only the BLE feature is switched off, so the toast and the finish
        // come from the BLE check alone.
        shadowOf(org.robolectric.RuntimeEnvironment.getApplication().getPackageManager())
                .setSystemFeature(android.content.pm.PackageManager.FEATURE_BLUETOOTH_LE, false);
        Splash splash = Robolectric.buildActivity(Splash.class).setup().get();
        assertEquals("Unsupported Device..", org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
        assertEquals(true, splash.isFinishing());
    }

    @Test
    public void beaconTypeAsksForFineLocationThenForBackgroundLocation() {
        StartApp.deviceWithBluetooth(true);
        shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).denyPermissions(
                "android.permission.ACCESS_FINE_LOCATION", "android.permission.ACCESS_BACKGROUND_LOCATION");
        BeaconType screen = Robolectric.buildActivity(BeaconType.class).setup().get();
        // With both permissions denied, index 0 of the last permission request is fine location.
        assertEquals("android.permission.ACCESS_FINE_LOCATION",
                shadowOf(screen).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).grantPermissions("android.permission.ACCESS_FINE_LOCATION");
        // A new BeaconType is built once fine location is granted; its request then starts with
        // background location.
        screen = Robolectric.buildActivity(BeaconType.class).setup().get();
        assertEquals("android.permission.ACCESS_BACKGROUND_LOCATION",
                shadowOf(screen).getLastRequestedPermission().requestedPermissions[0]);
    }

    @Test
    public void eachBeaconTypeButtonStartsBeaconsListWithItsMode() {
        StartApp.deviceWithBluetooth(true);
        BeaconType screen = Robolectric.buildActivity(BeaconType.class).setup().get();
        // Parallel arrays, one entry per button: all_tags expects Btype false and showOnlyCbeacon
        // false, veltafen_tags true and false, veltafen_ctags true and true.
        int[] buttons = {R.id.all_tags, R.id.veltafen_tags, R.id.veltafen_ctags};
        boolean[] btype = {false, true, true};
        boolean[] cbeacon = {false, false, true};
        for (int i = 0; i < buttons.length; i++) {
            screen.findViewById(buttons[i]).performClick();
            Intent started = shadowOf(screen).getNextStartedActivity();
            assertEquals(BeaconsList.class.getName(), started.getComponent().getClassName());
            // The default is the opposite of the expected value, so a missing Btype extra fails
            // instead of matching by default.
            assertEquals(btype[i], started.getBooleanExtra("Btype", !btype[i]));
            // showOnlyCbeacon is a static field, not part of the intent, so it is read after each
            // click.
            assertEquals(cbeacon[i], CommonVariables.showOnlyCbeacon);
        }
    }
}
