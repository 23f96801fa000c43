/*
 * Opens each configuration screen the way a user does, from a tag's Configure context menu on the
 * all-tags list, and checks how far it gets. configureFromTheList returns the launching intent.
 * The offline screen is built as the activity that intent names, while the cloud-checked fragment
 * is hosted in a plain activity with the same arguments. assertStopsAtTheEmptiedColour runs the
 * build and pins the failure to the file and line that called parseColor. assertTheTagWasAskedFor
 * then drains the started services to find the connection request made before the stop.
 */
package com.veltafen.beaconmanager.Fragments;

import static com.veltafen.beaconmanager.AndroidHost.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Bundle;
import android.widget.ListView;

import com.veltafen.beaconmanager.Activities.BeaconsList;
import com.veltafen.beaconmanager.Activities.VeltafenConfiguration;
import com.veltafen.beaconmanager.AndroidHost;
import com.veltafen.beaconmanager.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import standins.StandInTag;
import veltafen.SDK.Configuration.CorebluiBeaconConfigurationTest;

/**
 * The configuration screens, reached as a user reaches them. Both stop where setStatus calls
 * Color.parseColor with the emptied colour string; what happens up to there is checked.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = StandInTag.class)
public class ConfigurationScreenTest {

    /** Long-press a tag of the all-tags list, Configure: the intent that opens the screen. */
    static Intent configureFromTheList(String mac) {
        // false opens the all-tags list rather than the VeltaFen list the other tests open.
        BeaconsList list = AndroidHost.openTagList(false, false);
        ListView rows = list.findViewById(R.id.scan_result_list);
        waitFor(() -> {
            // Advertising repeats until the list has exactly one row, which position 0 then refers
            // to.
            AndroidHost.advertise(mac, -55, AllBeaconsTest.IBEACON);
            return rows.getAdapter() != null && rows.getAdapter().getCount() == 1;
        }, 250);
        AndroidHost.contextMenu(rows, 0, "Configure");
        return shadowOf(list).getNextStartedActivity();
    }

    /** The screen is built; it must fail at the emptied colour of setStatus in the given file. */
    static void assertStopsAtTheEmptiedColour(Runnable start, String file, int line) {
        try {
            start.run();
            // fail throws an AssertionError, which is not a RuntimeException, so it escapes the
            // catch and a screen that builds fails the test.
            fail("the screen came up");
        } catch (RuntimeException e) {
            Throwable cause = e;
            // Walks down the cause chain to the first StringIndexOutOfBoundsException, or stops at
            // the deepest cause if there is none.
            while (!(cause instanceof StringIndexOutOfBoundsException) && cause.getCause() != null) {
                cause = cause.getCause();
            }
            StackTraceElement[] at = cause.getStackTrace();
            int i = 0;
            while (!at[i].getMethodName().equals("parseColor")) i++;
            assertEquals(file, at[i + 1].getFileName());
            assertEquals(line, at[i + 1].getLineNumber());
        }
    }

    /** The fragment's onCreate asked VeltafenBeaconService to connect to the tag before the stop. */
    static void assertTheTagWasAskedFor(String mac) {
        Intent start;
        // Started services are consumed in order up to the first VeltafenBeaconService start,
        // whose BluetoothDevice extra must carry the tag's address.
        while ((start = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            if (start.getComponent().getClassName().endsWith("VeltafenBeaconService")) {
                assertEquals(mac, ((BluetoothDevice) start.getParcelableExtra("gistic.veltafen.SDK.EXTRA_DATA")).getAddress());
                return;
            }
        }
        fail("no connection was asked for");
    }

    @Test
    public void offlineScreenConnectsThenStopsAtTheEmptiedStatusColour() {
        String mac = "C0:FF:EE:00:00:02";
        Intent intent = configureFromTheList(mac);
        assertEquals(VeltafenConfiguration.class.getName(), intent.getComponent().getClassName());
        CorebluiBeaconConfigurationTest.tag(mac);
        assertStopsAtTheEmptiedColour(() -> Robolectric.buildActivity(VeltafenConfiguration.class, intent).setup(),
                "iBeaconConfigurationFragmentNewOffline.java", 202);
        assertTheTagWasAskedFor(mac);
    }

    @Test
    public void cloudCheckedScreenStopsAtTheSameEmptiedColour() {
        String mac = "C0:FF:EE:00:00:03";
        Intent intent = configureFromTheList(mac);
        CorebluiBeaconConfigurationTest.tag(mac);
        // hosted as VeltafenConfiguration hosts its sibling: in frame_container, with the same arguments
        android.app.Activity host = Robolectric.buildActivity(android.app.Activity.class, intent).setup().get();
        // The plain activity gets the list's intent, and the fragment gets BATTERY_KEY 2.9 and the
        // intent's BD_KEY.
        Bundle args = new Bundle();
        args.putDouble("BATTERY_KEY", 2.9);
        args.putParcelable("BD_KEY", intent.getParcelableExtra("BD_KEY"));
        iBeaconConfigurationFragmentNew fragment = new iBeaconConfigurationFragmentNew();
        fragment.setArguments(args);
        assertStopsAtTheEmptiedColour(() -> {
            // Setting the layout and committing with commitNow both happen inside the runnable, so
            // the failure raised while the fragment starts surfaces there.
            host.setContentView(R.layout.veltafen_config_activity);
            host.getFragmentManager().beginTransaction().replace(R.id.frame_container, fragment).commitNow();
        }, "iBeaconConfigurationFragmentNew.java", 238);
        // The fragment still counts as added despite the failure.
        assertTrue(fragment.isAdded());
        assertTheTagWasAskedFor(mac);
    }
}
