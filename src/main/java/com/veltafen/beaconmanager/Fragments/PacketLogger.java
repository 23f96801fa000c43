/*
 * Records every Bluetooth LE advertisement the device manager reports during a user-started run,
 * then shows packet and unique-MAC counts and offers to save the run as CSV. The Start button
 * opens a settings dialog whose LogConfig must validate before startAverage2 clears state and
 * starts the scan. Its callback appends a time-stamped packet to rawPackets and records the MAC in
 * uniqueBeacons2. A run ends from the Stop button, an optional timer on mHandler, Bluetooth
 * turning off or onDestroy, all through stopAverage, which stops the scan, shows counts and
 * duration and may lead to saveToCsv2. scanStart and scanEnd, set at start and stop, give the
 * duration shown on screen and written to the files.
 */
package com.veltafen.beaconmanager.Fragments;

import android.app.AlertDialog;
import android.app.Fragment;
import android.bluetooth.BluetoothAdapter;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.veltafen.beaconmanager.Activities.BeaconsList;
import com.veltafen.beaconmanager.FileUtils.CsvWriter;
import com.veltafen.beaconmanager.ListAdapters.TimeStamp;
import com.veltafen.beaconmanager.Misc.AverageRssiCalculator;
import com.veltafen.beaconmanager.Misc.BluetoothStateChangeListner;
import com.veltafen.beaconmanager.Misc.Utils;
import com.veltafen.beaconmanager.R;
import com.veltafen.beaconmanager.basicutils.BasicUtils;
import com.veltafen.beaconmanager.basicutils.PhoneDetails;
import com.veltafen.beaconmanager.basicutils.SimpleAlertDialog;
import com.neovisionaries.bluetooth.ble.advertising.ADPayloadParser;
import com.neovisionaries.bluetooth.ble.advertising.ADStructure;
import com.neovisionaries.bluetooth.ble.advertising.IBeacon;
import com.opencsv.CSVWriter;
import com.wang.avi.AVLoadingIndicatorView;

import veltafen.SDK.Beacons.AnyBeacon;
import veltafen.SDK.Beacons.BeaconBuilder;
import veltafen.SDK.Beacons.iBeacon;
import veltafen.SDK.VeltafenDevice.VeltafenDeviceManager;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class PacketLogger extends Fragment implements BluetoothStateChangeListner {
    private TextView startNstop;
    private TextView clear;
    private TextView uniquePacketCount;
    private TextView packetCount;
    private TextView headingOne;
    private TextView HeadingThree;
    private TextView AverageDuration;
    private VeltafenDeviceManager mVeltafenDeviceManager;
    private AVLoadingIndicatorView mProgressBar;
    /**
     * Decides what the Start/Stop button does on its next click, and its label follows it.
     */
    private boolean scanning = false;
    private LinkedList<DataHolder> dataToLog = new LinkedList<>();
    private ArrayList<Integer> rssiList = new ArrayList<>();
    private Map<String, Integer> uniqueBeacons = new HashMap<>();
    /**
     * Maps each MAC seen in the current run to its latest RSSI, so its size is the unique-device
     * count shown at stop.
     */
    private Map<String, Integer> uniqueBeacons2 = new HashMap<>();
    /**
     * Holds every packet of the run in arrival order, paired with its formatted receive time. It
     * grows for the whole run and is emptied only when the next run is started from the dialog.
     */
    private LinkedList<Pair<String, AnyBeacon>> rawPackets = new LinkedList<>();
    private String MAC;
    /**
     * Replaced on each start click, and read by the scan callback while the run lasts.
     */
    LogConfig config;
    private RelativeLayout rssiView;
    private View buttons;
    /**
     * Epoch milliseconds; their difference is the run duration passed to TimeStamp.
     */
    long scanStart = 0;
    long scanEnd = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Takes the application context rather than the activity, so the manager reference does
        // not hold the activity.
        mVeltafenDeviceManager = VeltafenDeviceManager.getInstance(getActivity().getApplicationContext());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Runs before inflation and looks up ListOptions in the host activity's layout, so the
        // host must contain that view.
        hideOptionsBar();
        View view = inflater.inflate(R.layout.rssi_average_fragment, container, false);
        startNstop = (TextView) view.findViewById(R.id.startnstop);
        clear = (TextView) view.findViewById(R.id.clear_results);
        // The view with id rssiAvg shows the unique count and Samples shows the packet count,
        // matching the headings set below.
        uniquePacketCount = (TextView) view.findViewById(R.id.rssiAvg);
        packetCount = (TextView) view.findViewById(R.id.Samples);
        AverageDuration = (TextView) view.findViewById(R.id.avg_duration);
        rssiView = (RelativeLayout) view.findViewById(R.id.rssi_view);
        mProgressBar = (AVLoadingIndicatorView) view.findViewById(R.id.PROGRESS_BAR);
        buttons = view.findViewById(R.id.buttons);
        headingOne = (TextView) view.findViewById(R.id.heading_one);
        HeadingThree = (TextView) view.findViewById(R.id.heading_three);


        headingOne.setText("Packet count=");
        HeadingThree.setText("Unique=");
        // The activity's app bar is hidden because this layout brings its own back button and
        // title.
        Toolbar toolbar = (Toolbar) getActivity().findViewById(R.id.app_bar);

        toolbar.setVisibility(View.GONE);

        View back = view.findViewById(R.id.back);
        back.setVisibility(View.VISIBLE);

        TextView header = (TextView) view.findViewById(R.id.Title);
        header.setText("Average RSSI");

        ((BeaconsList) getActivity()).setCurrentFragment(this);
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().onBackPressed();

            }
        });

        // Both counts stay as dashes until the first run stops and updateUI fills them.
        uniquePacketCount.setText("---");
        packetCount.setText("---");

        return view;
    }


    private void writeDummyData() {
        byte dat[] = {0x11, 0x11};
        for (int i = 0; i < 600000; i++) {
            rawPackets.add(new Pair<>("DUMMY_DATE", new AnyBeacon(-50,
                    "DUMMY_MAC",
                    dat, "name", "AnyBEacon")));
        }
        saveToCsv2("huge");
    }

    @Override
    public void onStart() {
        super.onStart();
        // Listeners are set again on every onStart. A click while idle opens the settings dialog.
        // A click while scanning stops the run with the save dialog and drops any pending timed
        // stop so it cannot fire into a later run.
        startNstop.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                rssiView.setVisibility(View.VISIBLE);
                if (!scanning) {
                    showLogConfigDialog();

                } else {
                    scanEnd = System.currentTimeMillis();
                    stopAverage(true);
                    mHandler.removeCallbacksAndMessages(null);
                }
            }
        });
        // Resets only the shown figures and the rssiList. rawPackets stays intact, so saving later
        // still writes the last run.
        clear.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                rssiList.clear();
                updateUI(0, 0);
                secCounter = 0;
                AverageDuration.setText("0 sec");
            }
        });
    }

    /**
     * Both handlers bind to the looper of the thread that builds the fragment. averageTimeUpdate
     * carries a periodic tick and is cleared on stop and on Bluetooth off. mHandler carries the
     * timed auto-stop.
     */
    private Handler averageTimeUpdate = new Handler();
    private final Handler mHandler = new Handler();

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stops without the save dialog because the fragment is going away. Removing mHandler
        // callbacks keeps a pending timed stop from calling stopAverage after destroy.
        stopAverage(false);
        mHandler.removeCallbacksAndMessages(null);
    }

    /**
     * Single end point for every run. It stops the scan, records scanEnd, resets the button and
     * spinner, and shows final counts from rawPackets and uniqueBeacons2 with the duration scanEnd
     * minus scanStart. notify is true for the user and timer stops and false for destroy and
     * Bluetooth off.
     */
    private void stopAverage(boolean notify) {
        mVeltafenDeviceManager.stopScan();
        scanEnd =System.currentTimeMillis();
        mProgressBar.setVisibility(View.INVISIBLE);
        scanning = false;
        startNstop.setText("Start");
        secCounter = 0;
        averageTimeUpdate.removeCallbacksAndMessages(null);
        updateUI(rawPackets.size(), uniqueBeacons2.size());
        updateDuration(new TimeStamp(scanEnd-scanStart).toString());

        if(notify)
        showSaveDialog();
    }

    /**
     * Reads the settings dialog's widgets into plain fields when build is called. Nothing is read
     * before that.
     */
    private class LogConfig {
        private SimpleAlertDialog dialog;
        public int interval = -1;
        public String intervalS = "";
        public String mac = "ALL";
        public int measuredDistance = -1;
        public boolean waitForFirstCallback = false;
        public boolean isiBeaconOnly = false;
        public String tagModel = "--";
        public String txPower = "--";
        public String tagorientation = "--";
        public String testerName = "--";
        public String testLocation = "--";
        public int transmitInterval = 0;

        public LogConfig(SimpleAlertDialog dialog) {
            this.dialog = dialog;
        }

        /**
         * @return true if config is incorrect
         */
        public boolean build() {
            // A checked cb_interval means no time limit (-1). Otherwise the text is taken as
            // seconds, so "30" gives 30 and an auto-stop after 30000 ms. Text that is not a
            // number, including empty text, falls back to -1.
            if (!((CheckBox) dialog.getView(R.id.cb_interval)).isChecked()) {
                try {
                    interval = Integer.parseInt(((EditText) dialog.getView(R.id.et_interval)).getText().toString());
                    intervalS = "" + interval;
                } catch (NumberFormatException e) {
                    interval = -1;
                    intervalS = "Always";
                    e.printStackTrace();
                }
            } else {
                interval = -1;
            }


            if (!((CheckBox) dialog.getView(R.id.cb_mac)).isChecked()) {
                // Normalises the filter, so "aa:bb:cc:dd:ee:ff" becomes "AABBCCDDEEFF". An empty
                // result is treated like the checked box and means ALL.
                mac = ((EditText) dialog.getView(R.id.et_mac)).getText().toString().toUpperCase().replace(":", "");
            } else {
                mac = "ALL";
            }
            if (mac.equals("")) {
                mac = "ALL";
            }
            isiBeaconOnly = ((Switch) dialog.getView(R.id.ibcn_only)).isChecked();
            waitForFirstCallback = ((CheckBox) dialog.getView(R.id.cb_first_callback)).isChecked();

            Spinner modelSp = (Spinner) dialog.getView(R.id.sp_tag_orientation);
            Spinner orientationSp = (Spinner) dialog.getView(R.id.sp_tag_model);
            Spinner powerSp = (Spinner) dialog.getView(R.id.sp_tx_power);

            // Each field takes its value from the spinner that showLogConfigDialog filled with
            // that kind of list. sp_tag_orientation holds orientations, sp_tx_power holds models
            // and sp_tag_model holds power levels, so the values match the field names.
            tagorientation = modelSp.getSelectedItem().toString();
            tagModel = powerSp.getSelectedItem().toString();
            txPower = orientationSp.getSelectedItem().toString();

            EditText nameEt = ((EditText) dialog.getView(R.id.et_Tester_Name));
            EditText locationEt = ((EditText) dialog.getView(R.id.et_location));
            EditText transmitEt = ((EditText) dialog.getView(R.id.et_transmit_interval));

            testerName = nameEt.getText().toString();
            testLocation = locationEt.getText().toString();

            // Both checks always run, so an empty name and an empty location are flagged together.
            // A true result keeps the dialog open.
            boolean err = false;

            if (testerName.equals("")) {
                nameEt.setError("Invalid Name");
                err = true;
            }
            if (testLocation.equals("")) {
                locationEt.setError("Invalid Location");
                err = true;
            }

            return err;
        }

    }

    private void showLogConfigDialog() {

        // Builds the settings dialog, fills its three spinners, and starts a run only when its
        // Start button passes validation.
        final SimpleAlertDialog dialog = new SimpleAlertDialog(getActivity(), R.layout.dialog_beacon_log_info, Window.FEATURE_NO_TITLE);
        TextView header = (TextView) dialog.getView(R.id.header_text);
        header.setText("Log Settings");

        Spinner modelSp = (Spinner) dialog.getView(R.id.sp_tag_orientation);
        Spinner orientationSp = (Spinner) dialog.getView(R.id.sp_tag_model);
        Spinner powerSp = (Spinner) dialog.getView(R.id.sp_tx_power);

        List<String> list1 = new ArrayList<>();
        list1.add("Top Front");
        list1.add("Top Back");

        list1.add("Bottom Front");
        list1.add("Bottom Back");

        list1.add("Standing (Front)");
        list1.add("Standing (Left)");
        list1.add("Standing (Right)");

        ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(getActivity(), R.layout.spinner_newui, list1);
        // The orientation list goes on the sp_tag_orientation view.
        modelSp.setAdapter(dataAdapter);

        List<String> list2 = new ArrayList<>();
        list2.add("4 dBm");
        list2.add("0 dBm");

        list2.add("-3 dBm");
        list2.add("-9 dBm");
        list2.add("-12 dBm");
        list2.add("-15 dBm");

        list2.add("-18 dBm");
        list2.add("-21 dBm");


        ArrayAdapter<String> dataAdapter2 = new ArrayAdapter<String>(getActivity(), R.layout.spinner_newui, list2);
        // The power list goes on the sp_tag_model view, which build reads into txPower.
        orientationSp.setAdapter(dataAdapter2);

        List<String> list3 = new ArrayList<>();
        list3.add("X1 PRO");
        list3.add("X1 PRO - 1");

        list3.add("X1 PRO - 2");
        list3.add("X1 PRO - 3");
        list3.add("X1 PRO - 4");
        list3.add("X1 PRO - 5");

        list3.add("X1 K1");
        list3.add("X1 K2");
        list3.add("X1 L1");
        list3.add("X1 L2");
        list3.add("X1 W1");
        list3.add("X1 W2");


        ArrayAdapter<String> dataAdapter3 = new ArrayAdapter<String>(getActivity(), R.layout.spinner_newui, list3);
        // The model list goes on the sp_tx_power view, which build reads into tagModel.
        powerSp.setAdapter(dataAdapter3);
        dialog.getView(R.id.start).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The previous run is emptied before validation, so pressing Start with a missing
                // name or location still discards the last run's packets.
                rawPackets.clear();
                uniqueBeacons.clear();
                uniqueBeacons2.clear();
                dataToLog.clear();
                rssiList.clear();

                config = new LogConfig(dialog);
                // build returns true on error. The dialog then stays open showing the field
                // errors, and no scan starts.
                if (!config.build()) {
                    dialog.dismiss();

                    startAverage2();
                    // With a limit set, the run ends after interval times 1000 ms through
                    // stopAverage(true), so the save dialog appears just as for a manual stop. For
                    // example, 60 becomes 60000 ms.
                    if (config.interval != -1)
                        mHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                scanEnd =System.currentTimeMillis();
                                stopAverage(true);
                            }
                        }, config.interval * 1000);
                }
            }
        });

        dialog.getView(R.id.cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    private class DataHolder {
        public String beaconType;
        public String TimeStamp;
        public int rssi;
        public String mac;
        public int movingaverageRssi;
        public int measuredDistance;
        public String rawData;
        public String iBeaconData;
        public String tagModel;
        public String txPower;
        public String tagorientation;
        public String testerName;
        public String testLocation;
        public int transmitInterval;
        public boolean startWhen1stBEaconFound;
        public int movingAverageSampleSize;

        public DataHolder() {
            iBeaconData = "na";
            measuredDistance = config.measuredDistance;
            tagModel = config.tagModel;
            txPower = config.txPower;
            tagorientation = config.tagorientation;
            testerName = config.testerName;
            testLocation = config.testLocation;
            transmitInterval = config.transmitInterval;
            startWhen1stBEaconFound = config.waitForFirstCallback;
        }
    }

    private void saveToCsv(String file) {
        final String filename = file;
        new Thread(new Runnable() {
            @Override
            public void run() {
                LinkedList<String[]> data = new LinkedList<String[]>();
                String header[] = {"TimeStamp", "Tester Name" , "Location", "MAC", "RSSI", "Moving Avg RSSI", "Raw Data", "Beacon Type", "iBeacon Data" , "Test Duration","Cellphone Model" };
                data.add(header);
                for (DataHolder d : dataToLog) {
                    String temp[] = new String[18];

                    temp[0] = d.TimeStamp;
                    temp[1] = d.testerName;
                    temp[2] = d.testLocation;
                    temp[3] = d.mac;
                    temp[4] = d.rssi + "";
                    temp[5] = d.movingaverageRssi + "";
                    temp[6] = d.rawData;
                    temp[7] = d.beaconType;
                    temp[8] = d.iBeaconData;
                    temp[9] = (new TimeStamp(scanEnd - scanStart)).toString();
                    temp[10] = PhoneDetails.getDeviceName() + " @" + PhoneDetails.getAndroidVersion();
                    data.add(temp);
                }

                CsvWriter writer = new CsvWriter(filename);
                writer.write(data);
            }
        }).start();
    }

    /**
     * Writes two files under "Beacon Manager/Debug" on external storage. The full file holds MAC,
     * time, RSSI, raw record, duration and phone. The "_upload" file holds MAC, time and RSSI. The
     * work runs off the UI thread because a run can hold many packets, on a copy of the run taken
     * here, so a new run started meanwhile leaves the file as it was.
     */
    private void saveToCsv2(String file) {
        final String filename = file;
        // The copy and the duration string are taken here on the calling thread before the worker
        // starts.
        final LinkedList<Pair<String, AnyBeacon>> packets = new LinkedList<>(rawPackets);
        final String duration = (new TimeStamp(scanEnd - scanStart)).toString();
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Both files go into the same folder under the external storage root. mkdirs
                // creates it on first use.
                String fileLoc = Environment.getExternalStorageDirectory().getAbsolutePath() + "/Beacon Manager/Debug";
                File fileObj = new File(fileLoc, filename + ".csv");
                // If the full file already exists, the worker returns and neither file is written.
                // showSaveDialog's date-time prefix keeps names apart.
                if (!fileObj.exists()) {
                    try {
                        File dir = new File(fileLoc);
                        if (!dir.exists())
                            dir.mkdirs();
                        fileObj.createNewFile();
                    } catch (IOException e) {
                        e.printStackTrace();
                        return;
                    }
                } else return;

                String fileLoc2 = Environment.getExternalStorageDirectory().getAbsolutePath() + "/Beacon Manager/Debug";
                // Unlike the full file, an existing upload file is kept, and the FileWriter below
                // opens it without append, replacing its contents.
                File fileObj2 = new File(fileLoc2, filename + "_upload" + ".csv");
                if (!fileObj2.exists()) {
                    try {
                        File dir = new File(fileLoc2);
                        if (!dir.exists())
                            dir.mkdirs();
                        fileObj2.createNewFile();
                    } catch (IOException e) {
                        e.printStackTrace();
                        return;
                    }
                }

                String header[] = {"MacId", "DateTime(YYYY-MM-DD HH:MM:SS)", "RSSI", "Raw", "Duration"};
                String header2[] = {"MacId", "DateTime(YYYY-MM-DD HH:MM:SS)", "RSSI"};

                CSVWriter writer = null;
                CSVWriter writer2 = null;
                try {
                    writer = new CSVWriter(new FileWriter(fileObj));
                    writer2 = new CSVWriter(new FileWriter(fileObj2));

                    // Each writer gets its header row before any data rows.
                    writer.writeNext(header);
                    writer2.writeNext(header2);
                } catch (IOException e) {
                    e.printStackTrace();
                    return;
                }

                for (Pair<String, AnyBeacon> d : packets) {
                    // The full header names five columns, while each full row carries six values.
                    // The last one is the device name and Android version from PhoneDetails.
                    String temp[] = new String[6];
                    String temp2[] = new String[3];

                    // The first three columns are shared, so each upload row is the full row cut
                    // down to MAC, receive time and RSSI.
                    temp[0] = temp2[0] = d.second.getMacAddress();
                    temp[1] = temp2[1] = d.first;
                    temp[2] = temp2[2] = d.second.getRssi() + "";

                    // The whole scan record is written as hex, so the raw advertisement can be
                    // parsed again later.
                    temp[3] = Utils.byteArrayToHex(d.second.getscanRecord());
                    temp[4] = duration;
                    temp[5] = PhoneDetails.getDeviceName() + " @" + PhoneDetails.getAndroidVersion();
                    writer.writeNext(temp);
                    writer2.writeNext(temp2);
                }

                try {
                    // Closing flushes the buffered rows, so the files are complete only once this
                    // step runs.
                    writer.close();
                    writer2.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * Starts a run with the settings just built. rawPackets and uniqueBeacons2 are not cleared
     * here because the dialog's Start click, its only caller, has already done so.
     */
    private void startAverage2() {
        dataToLog.clear();
        uniqueBeacons.clear();
        rssiList.clear();
        scanning = true;
        startNstop.setText("Stop");
        mProgressBar.setVisibility(View.VISIBLE);
        // With waitForFirstCallback set, the run starts at the first packet.
        if(!config.waitForFirstCallback )
            scanStart = System.currentTimeMillis();

        // Every packet is kept. The MAC and iBeacon-only settings are not checked on this path, so
        // the counts cover all advertisers in range.
        mVeltafenDeviceManager.startAllBeaconScan(new VeltafenDeviceManager.AnyBeaconListener() {
            @Override
            public void onAnyBeaconFound(AnyBeacon data) {
                // rawPackets is empty only before the first packet of a run, because the dialog
                // cleared it. With waitForFirstCallback set, scanStart is therefore taken at that
                // first packet.
                if (config.waitForFirstCallback && rawPackets.isEmpty())
                    scanStart = System.currentTimeMillis();
                // The time recorded is when the phone received the packet, formatted by
                // BasicUtils.
                String timeStamp = BasicUtils.FormatSimpleDateTime(System.currentTimeMillis());
                // put overwrites earlier entries for the same MAC. Three packets from A and one
                // from B give four raw packets and two unique devices.
                uniqueBeacons2.put(data.getMacAddress(), data.getRssi());
                rawPackets.add(new Pair<String, AnyBeacon>(timeStamp, data));
            }

            @Override
            public void onError(int errorCode) {

            }
        });
    }

    private void startAverage() {
        dataToLog.clear();
        uniqueBeacons.clear();
        rssiList.clear();
        averageTimeUpdate.postDelayed(new Runnable() {
            @Override
            public void run() {
                secCounter += 5;
                updateDuration(secCounter);
                updateUI(dataToLog.size(), uniqueBeacons.size());
                averageTimeUpdate.postDelayed(this, 5000);
            }
        }, 5000);
        scanning = true;
        startNstop.setText("Stop");
        mProgressBar.setVisibility(View.VISIBLE);
        if(!config.waitForFirstCallback )scanStart =System.currentTimeMillis();
        mVeltafenDeviceManager.startAllBeaconScan(new VeltafenDeviceManager.AnyBeaconListener() {
            @Override
            public void onAnyBeaconFound(AnyBeacon data) {
                if (config.waitForFirstCallback) {
                    scanStart = System.currentTimeMillis();
                }

                if (!config.mac.equals("ALL")) {
                    if (!data.getMacAddress().toLowerCase().replace(":", "").equals(config.mac)) {
                        return;
                    }
                }

                String type = data.getType();

                if (config.isiBeaconOnly) {
                    if (type.equals("Any Beacon")) {
                        return;
                    }
                }

                uniqueBeacons.put(data.getMacAddress(), data.getRssi());


                int avg = movingAverage.getAverageRssi(data.getMacAddress(), data.getRssi());
                DataHolder holder = new DataHolder();
                holder.movingAverageSampleSize = movingAverage.getMAX_SAMPLES();
                holder.movingaverageRssi = avg;
                holder.mac = data.getMacAddress();
                SimpleDateFormat date = new SimpleDateFormat(
                        "dd/MM/yyyy' 'HH:mm:ss", Locale.ENGLISH);
                holder.TimeStamp = BasicUtils.FormatSimpleDateTime(date, System.currentTimeMillis());
                holder.rssi = data.getRssi();
                holder.rawData = Utils.byteArrayToHex(data.getscanRecord());
                holder.beaconType = data.getType();

                IBeacon ibeacon = null;
                for (ADStructure structure :
                        ADPayloadParser.getInstance().parse(data.getscanRecord())) {
                    if (structure instanceof IBeacon) {
                        ibeacon = (IBeacon) structure;
                    }
                }

                if (ibeacon != null) {
                    Object b = BeaconBuilder.buildBeacon(data.getMacAddress(),
                            data.getName(),
                            data.getRssi(),
                            data.getscanRecord(),
                            null,
                            ibeacon,
                            null,
                            type);

                    if (b instanceof iBeacon) {
                        holder.iBeaconData =
                                ((iBeacon) b).getMajor() + "," +
                                        ((iBeacon) b).getMinor() + "," +
                                        ((iBeacon) b).getUUID() + "," +
                                        ((iBeacon) b).getMeasuredPower();

                        holder.TimeStamp =
                                BasicUtils.FormatSimpleDateTime(date, ((iBeacon) b).getTimeStamp());
                    }
                }

                dataToLog.add(holder);
                rssiList.add(data.getRssi());
            }

            @Override
            public void onError(int errorCode) {

            }

        });
    }

    private int secCounter = 0;

    /**
     * Splits a count of seconds into parts. 3725 gives 1hr 2min 5sec. Hours wrap at 24, so 90000
     * gives 1hr 0min 0sec. Lower parts are shown only when a higher one is zero, so 45 shows as
     * 45sec.
     */
    private void updateDuration(long time) {

        long seconds = time % 60;
        long minutes = (time / 60) % 60;
        long hours = (time / 3600) % 24;
        final String timeString;

        if (hours > 0)
            timeString = hours + "hr " + minutes + "min " + seconds + "sec";
        else if (minutes > 0)
            timeString = minutes + "min " + seconds + "sec";
        else
            timeString = seconds + "sec";

        // The label is set through runOnUiThread, so this can be called from the handler tick or
        // from other threads.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AverageDuration.setText(timeString);
            }
        });
    }

    /**
     * Used at stop with the text built by TimeStamp from scanEnd minus scanStart.
     */
    private void updateDuration(String timeString) {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AverageDuration.setText(timeString);
            }
        });
    }

    /**
     * The first argument fills the packet count and the second the view headed Unique=. Any
     * exception while setting the text is printed and dropped.
     */
    private void updateUI(final int samples, final int rssiAvg) {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    packetCount.setText("" + samples);
                    uniquePacketCount.setText("" + rssiAvg);

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }


    private void hideOptionsBar() {

        // Hides the host activity's list options bar, which this screen does not use.
        LinearLayout options = (LinearLayout) getActivity().findViewById(R.id.ListOptions);

        options.setVisibility(View.GONE);

    }

    private AverageRssiCalculator movingAverage = new AverageRssiCalculator();

    SimpleDateFormat date = new SimpleDateFormat(
            "dd/MM/yyyy' 'HH:mm:ss", Locale.ENGLISH);

    /**
     * Asks for a file name after a run that ended with notify set. Cancel leaves the packets in
     * memory until the next start.
     */
    private void showSaveDialog() {
        final EditText edittext = new EditText(getActivity());
        AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());

        alert.setView(edittext);
        alert.setTitle("File Name");

        alert.setPositiveButton("Save", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                String file = edittext.getText().toString();

                // The date-time prefix and a space are always added, so even an empty entry gives
                // a non-empty file name.
                file = BasicUtils.getSimpleDateTime() + " " + file;
                saveToCsv2(file);
            }
        });

        alert.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                // Canceled.
            }
        });

        alert.create().show();
    }

    /**
     * BLUETOOTH STATE CHANGED
     *
     * @param state
     */
    @Override
    public void onBluetoothStateChange(int state) {
        // Bluetooth going off ends any run without the save dialog, shows the host's enable view
        // and hides the buttons. Turning on shows the enabling view. On hides both views and
        // brings the buttons back. Other states change nothing.
        switch (state) {
            case BluetoothAdapter.STATE_OFF:
                stopAverage(false);
                ((BeaconsList) getActivity()).setEnableBleViewVisiblity(View.VISIBLE);
                buttons.setVisibility(View.GONE);
                averageTimeUpdate.removeCallbacksAndMessages(null);

                break;

            case BluetoothAdapter.STATE_TURNING_ON:
                ((BeaconsList) getActivity()).setEnablingBleViewVisiblity(View.VISIBLE);
                break;
            case BluetoothAdapter.STATE_ON:
                ((BeaconsList) getActivity()).setEnableBleViewVisiblity(View.GONE);
                ((BeaconsList) getActivity()).setEnablingBleViewVisiblity(View.GONE);
                buttons.setVisibility(View.VISIBLE);
                break;
        }
    }

}
