/*
 * Shows live signal-strength statistics for the one beacon whose MAC address arrives in the
 * "MAC_KEY" argument: sample count, running average and elapsed sampling time. The Start/Stop
 * button toggles on the scanning flag: startAverage starts a one-second Handler tick and a beacon
 * scan, and stopAverage cancels both. Readings collect in rssiList across stop and restart until
 * Clear empties it, while secCounter restarts from zero on each stop. onBluetoothStateChange stops
 * sampling and hides the buttons when the adapter turns off, and shows them again when it turns
 * on.
 */
package com.veltafen.beaconmanager.Fragments;

import android.app.Fragment;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.veltafen.beaconmanager.Activities.BeaconsList;
import com.veltafen.beaconmanager.Misc.BluetoothStateChangeListner;
import com.veltafen.beaconmanager.Misc.Utils;
import com.veltafen.beaconmanager.R;
import com.wang.avi.AVLoadingIndicatorView;

import veltafen.SDK.Beacons.AnyBeacon;
import veltafen.SDK.VeltafenDevice.VeltafenDeviceManager;

import java.util.ArrayList;

public class RssiAverage extends Fragment implements BluetoothStateChangeListner{

    private TextView startNstop;
    private TextView clear;
    private TextView avgRSSI;
    private TextView sampleCount;
    private TextView AverageDuration;
    private View buttons;
    private RelativeLayout rssiView;
    private AVLoadingIndicatorView mProgressBar;
    /**
     * Seconds counted by the handler tick; stopAverage and Clear reset it, so the duration shown
     * covers only the current run.
     */
    private int secCounter;

    /**
     * True between startAverage and stopAverage; the Start/Stop click reads it to decide which of
     * the two to call.
     */
    private boolean scanning = false;
    private VeltafenDeviceManager mVeltafenDeviceManager;
    private String MAC;
    /**
     * Every RSSI reading from the matching beacon since the last Clear; stopping does not empty
     * it, so a restarted run keeps extending the same average.
     */
    private ArrayList<Integer> rssiList = new ArrayList<>();
    private Drawable startImage;
    private Drawable stopImage;

    private boolean isBleEnabled = false;

    /**
     * Drives the one-second duration tick; removeCallbacksAndMessages(null) drops the pending
     * tick, which ends the self-reposting chain.
     */
    private final Handler averageTimeUpdate = new Handler();
    private ImageView titleImage;
    private BluetoothDevice mBluetoothDevice;


    public RssiAverage() {

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Requires arguments containing "MAC_KEY"; the value is compared with String.equals
        // against each beacon's address, so its format must match exactly.
        MAC = getArguments().getString("MAC_KEY");
        startImage = getResources().getDrawable(R.drawable.start_rssi);
        stopImage = getResources().getDrawable(R.drawable.stop);
        mVeltafenDeviceManager = VeltafenDeviceManager.getInstance(getActivity().getApplicationContext());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Casts and hides the host activity's ListOptions bar, so the host layout must contain
        // that view.
        hideOptionsBar();
        View rootView = inflater.inflate(R.layout.rssi_average_fragment, container,false);

        startNstop = (TextView) rootView.findViewById(R.id.startnstop);
        clear = (TextView)rootView.findViewById(R.id.clear_results);
        avgRSSI = (TextView)rootView.findViewById(R.id.rssiAvg);
        sampleCount = (TextView)rootView.findViewById(R.id.Samples);
        AverageDuration = (TextView)rootView.findViewById(R.id.avg_duration);
        rssiView = (RelativeLayout)rootView.findViewById(R.id.rssi_view);
        mProgressBar =(AVLoadingIndicatorView) rootView.findViewById(R.id.PROGRESS_BAR);
        buttons = rootView.findViewById(R.id.buttons);


        /*Start : Setting Title Bar*/
        Toolbar toolbar = (Toolbar) getActivity().findViewById(R.id.app_bar);
        // The activity app bar is hidden because this layout carries its own back button and
        // title.
        toolbar.setVisibility(View.GONE);
        View back = rootView.findViewById(R.id.back);
        back.setVisibility(View.VISIBLE);
        TextView title = (TextView)rootView.findViewById(R.id.Title);
        title.setText("Average RSSI");
        /*End : Setting Title Bar*/

        ((BeaconsList)getActivity()).setCurrentFragment(this);


        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().onBackPressed();
            }
        });

        isBleEnabled = BluetoothAdapter.getDefaultAdapter().isEnabled();

        // Placeholders stay until the first matching reading or a Clear.
        avgRSSI.setText("---");
        sampleCount.setText("---");

        return  rootView;
    }

    @Override
    public void onStart() {
        super.onStart();


        startNstop.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The results area becomes visible on the first Start press and is not hidden
                // again here.
                rssiView.setVisibility(View.VISIBLE);
                if(!scanning){
                    startAverage();
                }
                else {
                    stopAverage();
                }
            }
        });

        clear.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clear empties the samples and zeroes the timer but leaves any scan running, so
                // new readings start a fresh average at once.
                rssiList.clear();
                updateUI(0,0);
                secCounter=0;
                AverageDuration.setText("0 sec");

            }
        });

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stops the scan and the tick so neither keeps running after the fragment is gone.
        stopAverage();
    }

    /**
     * Also reached from onDestroy and from Bluetooth turning off, whether or not a run is active;
     * it resets the button, the progress indicator and the counter.
     */
    private void stopAverage(){
        mProgressBar.setVisibility(View.INVISIBLE);
        scanning=false;
        startNstop.setText("Start");
        mVeltafenDeviceManager.stopScan();
        secCounter=0;
        averageTimeUpdate.removeCallbacksAndMessages(null);
    }

    private void startAverage(){

        // The first tick fires one second after Start, so the duration first reads "1sec".
        averageTimeUpdate.postDelayed(new Runnable() {
            @Override
            public void run() {
                // The runnable reposts itself before counting, which makes the tick repeat every
                // second until stopAverage removes it.
                averageTimeUpdate.postDelayed(this, 1000L);
                secCounter++;
                updateDuration(secCounter);

            }
        }, 1000L);

        scanning=true;
        startNstop.setText("Stop");
        mProgressBar.setVisibility(View.VISIBLE);
        mVeltafenDeviceManager.startAllBeaconScan(new VeltafenDeviceManager.AnyBeaconListener() {
            @Override
            public void onAnyBeaconFound(AnyBeacon anyBeacon) {
                // Readings from every other beacon in the scan are ignored.
                if(anyBeacon.getMacAddress().equals(MAC)){
                    rssiList.add(anyBeacon.getRssi());
                    // The average is recomputed over the whole list on each new reading.
                    updateUI(rssiList.size(), Utils.calculateAverage(rssiList));
                }
            }
            @Override
            public void onError(int i) {

            }
        });
    }

    /**
     * Splits a second count into parts and drops any zero leading part. For example, 3725 gives 5
     * seconds, minute (3725/60)%60 = 2 and hour 1, so "1hr 2min 5sec"; 125 gives "2min 5sec".
     * Hours wrap at 24.
     */
    private void updateDuration(int sec){
        int second = sec % 60;
        int minute = (sec / 60) % 60;
        int hour = (sec / 3600) % 24;
        String time;
        if(hour>0){
            time = hour + "hr " + minute + "min " + second + "sec";

        }
        else if(minute>0){
            time = minute + "min " + second + "sec";

        }
        else{
            time = second + "sec";
        }
        final String T = time;

        // The text change is posted through runOnUiThread, so the fragment must still be attached
        // when the tick runs.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AverageDuration.setText(T);
            }
        });
    }
    /**
     * Shared by the scan callback and Clear; it posts the text change to the UI thread.
     */
    private void updateUI(final int samples, final int rssiAvg){
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Any exception while setting the text is printed rather than thrown.
                try {
                    sampleCount.setText(""+samples);
                    avgRSSI.setText(""+rssiAvg);
                }
                catch (Exception e){
                    e.printStackTrace();
                }

            }
        });

    }


    private void hideOptionsBar() {
        LinearLayout optionsBar = (LinearLayout)getActivity().findViewById(R.id.ListOptions);
        optionsBar.setVisibility(View.GONE);
    }

    @Override
    public void onBluetoothStateChange(int state) {
        switch (state) {
            case BluetoothAdapter.STATE_OFF:{
                // Turning Bluetooth off ends the run, shows the activity's enable-Bluetooth view
                // and hides Start and Clear until it is back on.
                stopAverage();
                ((BeaconsList)getActivity()).setEnableBleViewVisiblity(View.VISIBLE);
                buttons.setVisibility(View.GONE);
                averageTimeUpdate.removeCallbacksAndMessages(null);
            }
            break;
            // Turning on only restores the buttons; sampling waits for the user to press Start
            // again.
            case BluetoothAdapter.STATE_ON:{
                ((BeaconsList)getActivity()).setEnableBleViewVisiblity(View.GONE);
                ((BeaconsList)getActivity()).setEnablingBleViewVisiblity(View.GONE);
                buttons.setVisibility(View.VISIBLE);
            }
            break;

            case BluetoothAdapter.STATE_TURNING_ON:{
                ((BeaconsList)getActivity()).setEnablingBleViewVisiblity(View.VISIBLE);
            }
            break;

            // Turning off makes no change here; the work happens once STATE_OFF arrives.
            case BluetoothAdapter.STATE_TURNING_OFF:
                break;
        }
    }
}
