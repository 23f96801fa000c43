/*
 * Runs the RSSI-average test screen inside the tag list, the same way RssiAverage is hosted, with
 * one MAC as its argument, and starts a 1000 ms run. While the run is going it sends seven
 * advertisements from that MAC, each followed by one from a second MAC. It checks that only the
 * first MAC is counted and averaged, that the closing dialog reports received, expected and lost
 * packets, and that an interval of 0 is refused.
 */
package com.veltafen.beaconmanager.Fragments;

import static com.veltafen.beaconmanager.AndroidHost.advertise;
import static com.veltafen.beaconmanager.AndroidHost.waitFor;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Bundle;
import android.widget.EditText;
import android.widget.TextView;

import com.veltafen.beaconmanager.Activities.BeaconsList;
import com.veltafen.beaconmanager.AndroidHost;
import com.veltafen.beaconmanager.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class TestingAppRssiAvgTest {

    @Test
    public void countsReceivedExpectedAndLostPacketsOfOneMac() {
        BeaconsList list = AndroidHost.openTagList(false, false);
        // hosted as RssiAverage is: in BeaconsList's list container, with the tag's MAC
        TestingAppRssiAvg test = new TestingAppRssiAvg();
        Bundle args = new Bundle();
        args.putString("MAC_KEY", AllBeaconsTest.MAC1);
        test.setArguments(args);
        list.getFragmentManager().beginTransaction().replace(R.id.ListContainer, test).addToBackStack(null).commit();
        // The fragment's view exists only after the commit has run on the main looper, so no child
        // view can be looked up before this wait ends.
        waitFor(() -> test.getView() != null, 100);

        ((EditText) test.getView().findViewById(R.id.a_duration)).setText("1000");
        test.getView().findViewById(R.id.startnstop).performClick();
        waitFor(AndroidHost::scanning);
        TextView samples = test.getView().findViewById(R.id.Samples);
        for (int i = 1; i <= 7; i++) {
            final int n = i;
            // The RSSI values run from -61 to -67. Their sum is -448, and -448 over 7 samples
            // gives the -64 checked below.
            advertise(AllBeaconsTest.MAC1, -60 - i, AllBeaconsTest.IBEACON);
            advertise(AllBeaconsTest.MAC2, -40, AllBeaconsTest.OTHER);
            // Samples has to go up by exactly one per round, so each MAC2 packet in between must
            // leave the count unchanged.
            waitFor(() -> samples.getText().toString().equals("" + n));
        }
        assertEquals("-64", ((TextView) test.getView().findViewById(R.id.rssiAvg)).getText().toString());
        // This waits past the 1000 ms duration so that the run ends and shows its dialog. With 10
        // packets expected and 7 received, 3 are lost, and 3 of 10 is the 30.0% in the message.
        waitFor(() -> true, 1000);

        AlertDialog result = (AlertDialog) AndroidHost.latestDialog();
        assertEquals("Received=7\naverage=-64\nPackets to Receiv=10\nPackets lost=3\npercLost=30.0%\nDuration=1000",
                shadowOf(result).getMessage().toString());

        // an interval of 0 is refused like one that is no number
        ((EditText) test.getView().findViewById(R.id.a_interval)).setText("0");
        test.getView().findViewById(R.id.startnstop).performClick();
        assertEquals("Invalid Parameters", ShadowToast.getTextOfLatestToast());
    }
}
