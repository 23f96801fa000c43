/*
 * Measures how well one beacon, picked by the MAC passed in the fragment arguments, is heard: a
 * start/stop button starts a scan of all beacons, keeps the RSSI of each packet from that MAC and
 * shows a live count and average. A run ends either when a Handler callback posted for the entered
 * duration fires or on a second press, which cancels that callback and uses the elapsed time
 * instead. The summary compares received packets with duration divided by interval and goes to the
 * log and a dialog. The scanning flag, rssiList and the handler are shared by the click listener,
 * the scan listener and the stop path.
 */
package com.veltafen.beaconmanager.Fragments;

import android.app.AlertDialog;
import android.app.Fragment;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.veltafen.beaconmanager.Misc.Utils;
import com.veltafen.beaconmanager.R;

import veltafen.SDK.Beacons.AnyBeacon;
import veltafen.SDK.VeltafenDevice.VeltafenDeviceManager;

import java.util.ArrayList;

public class TestingAppRssiAvg extends Fragment {
    private String MAC;
    private ImageView startNstop, clear;
    private Drawable startImage, stopImage;
    private boolean scanning = false;
    private TextView avgRSSI, sampleCount;
    private RelativeLayout rssiView;
    /**
     * Set when a run starts; a manual stop subtracts it from the current time to get the
     * milliseconds actually scanned.
     */
    long startTime = 0;
    /**
     * Holds only the pending automatic stop; every stop path clears all of its callbacks with
     * removeCallbacksAndMessages(null).
     */
    final Handler mHandler = new Handler();
    private VeltafenDeviceManager mVeltafenDeviceManager;
    /**
     * Filled by the scan listener and emptied at the start of each run and by the clear button;
     * its size is the received packet count.
     */
    private ArrayList<Integer> rssiList = new ArrayList<>();
    private EditText interval, duration;
    private ProgressBar mProgressBar;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The fragment must be created with a "MAC_KEY" argument; each found beacon's MAC is
        // matched against it with equals.
        MAC = getArguments().getString("MAC_KEY");
        startImage = getResources().getDrawable(R.drawable.start_rssi);
        stopImage = getResources().getDrawable(R.drawable.stop);
        mVeltafenDeviceManager = VeltafenDeviceManager.getInstance(getActivity().getApplicationContext());
        Utils.hideKeyboard(getActivity());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        hideOptionsBar();
        View rootView = inflater.inflate(R.layout.testing_rssi_avg, container, false);
        startNstop = (ImageView) rootView.findViewById(R.id.startnstop);
        clear = (ImageView) rootView.findViewById(R.id.clear_results);
        avgRSSI = (TextView) rootView.findViewById(R.id.rssiAvg);
        sampleCount = (TextView) rootView.findViewById(R.id.Samples);
        rssiView = (RelativeLayout) rootView.findViewById(R.id.rssi_view);
        mProgressBar = (ProgressBar) rootView.findViewById(R.id.PROGRESS_BAR);
        duration = (EditText) rootView.findViewById(R.id.a_duration);
        interval = (EditText) rootView.findViewById(R.id.a_interval);
        // Defaults of 100 ms and 10000 ms give an expected count of 100 packets.
        interval.setText("100");
        duration.setText("10000");
        return rootView;
    }

    @Override
    public void onDestroy() {
        // Drops a pending automatic stop so it cannot run after the fragment is destroyed, and
        // stops a run's scan, whose listener would otherwise update a screen that is gone.
        mHandler.removeCallbacksAndMessages(null);
        if (scanning) mVeltafenDeviceManager.stopScan();
        super.onDestroy();
    }

    @Override
    public void onStart() {
        super.onStart();
        startNstop.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                int intervalOfAverage = 0, durationOfAverage = 0;
                // Empty or non-numeric input, or an interval of 0, shows a toast and leaves the
                // scanning state unchanged.
                try {
                    intervalOfAverage = Integer.parseInt(interval.getText().toString());
                    durationOfAverage = Integer.parseInt(duration.getText().toString());
                    // the expected packet count divides by the interval
                    if (intervalOfAverage == 0) throw new NumberFormatException("interval 0");
                } catch (NumberFormatException e) {
                    Toast.makeText(getActivity(), "Invalid Parameters", Toast.LENGTH_LONG).show();
                    return;
                }
                // Both fields are parsed on every press, including the stop press, so a stop uses
                // the interval typed at that moment.
                final long duration = (long) durationOfAverage;
                final int interval = intervalOfAverage;
                if (!scanning) {
                    Utils.hideKeyboard(getActivity());
                    startTime = System.currentTimeMillis();
                    rssiView.setVisibility(View.VISIBLE);
                    startAverage();
                    // The automatic stop reports the full entered duration, not the measured time.
                    mHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            stopAverage(duration, interval);
                        }
                    }, duration);

                } else {
                    // Cancels the pending automatic stop so stopAverage does not run a second time
                    // for this run.
                    mHandler.removeCallbacksAndMessages(null);
                    // For example, stopping after 4000 ms with a 100 ms interval gives 40 expected
                    // packets.
                    long timetaken = (System.currentTimeMillis() - startTime);
                    stopAverage(timetaken, interval);

                }
            }
        });

        clear.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only the list is emptied; the count and average on screen keep their values
                // until the next matching packet updates them.
                rssiList.clear();
            }
        });
    }

    private void stopAverage(long duration, int interval) {
        mProgressBar.setVisibility(View.GONE);
        scanning = false;
        startNstop.setImageDrawable(startImage);
        mVeltafenDeviceManager.stopScan();
        int samples = rssiList.size();
        int average = Utils.calculateAverage(rssiList);
        // Integer division: 10000 / 100 gives 100, and 10050 / 100 also gives 100.
        long expected = (duration / interval);
        // For 80 received of 100 expected, lost is 20 and percLost is 100 - 0.8 * 100 = 20.0; when
        // expected is 0 the float division yields -Infinity, or NaN if no samples arrived.
        String info = "Received=" + samples + "\naverage=" + average + "\nPackets to Receiv=" + expected + "\nPackets lost=" + (expected - samples) + "\npercLost=" + (100 - (((float) samples) / (((float) expected)) * 100)) + "%\nDuration=" + duration;
        Log.i("AverageInfo", info);
        ShowDialog(info);

    }

    private void startAverage() {
        rssiList.clear();
        scanning = true;
        startNstop.setImageDrawable(stopImage);
        mProgressBar.setVisibility(View.VISIBLE);
        // The listener sees every beacon in range; packets from other MACs are ignored.
        mVeltafenDeviceManager.startAllBeaconScan(new VeltafenDeviceManager.AnyBeaconListener() {
            @Override
            public void onAnyBeaconFound(AnyBeacon beacon) {
                String MacFound = beacon.getMacAddress();
                if (MacFound.equals(MAC)) {
                    rssiList.add(beacon.getRssi());
                    // The average is recomputed over the whole list on each packet; updateUI moves
                    // the view changes onto the UI thread.
                    updateUI(rssiList.size(), Utils.calculateAverage(rssiList));
                }
            }

            @Override
            public void onError(int errorCode) {

            }
        });
    }

    private void updateUI(final int samples, final int rssiAvg) {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                sampleCount.setText("" + samples);
                avgRSSI.setText("" + rssiAvg);
            }
        });
    }

    private void ShowDialog(String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle("Result");
        builder.setMessage(message);
        // Closing the dialog with this button only dismisses it; the result is not kept anywhere
        // else but the log.
        builder.setNegativeButton("ok", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        });
        final AlertDialog dialog = builder.create();
        dialog.show();
    }

    private void hideOptionsBar() {
        // Needs the hosting activity's layout to contain a ListOptions view, which is hidden each
        // time this view is created.
        LinearLayout mOptions = (LinearLayout) getActivity().findViewById(R.id.ListOptions);
        mOptions.setVisibility(View.GONE);
    }
}
