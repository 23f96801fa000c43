/*
 * Shows how many beacons are in the shared CommonVariables.tempHolder list and, when the button is
 * pressed, writes them to a new CSV file under "Beacon Manager/Exports" on external storage.
 * onCreateView takes the list, binds the views, wires the click listener and then fills the count.
 * The click handler checks storage permission, builds the file name from the text field and
 * refuses an existing file. It then creates the folder and file and hands off to Export. Export
 * builds a header plus one row per beacon, writes them with CSVWriter and shows the saved path.
 */
package com.veltafen.beaconmanager.Fragments;

import android.os.Bundle;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.veltafen.beaconmanager.ListAdapters.BeaconHolder;
import com.veltafen.beaconmanager.Misc.CommonVariables;
import com.veltafen.beaconmanager.Misc.ReadWriteLockedArrayList;
import com.veltafen.beaconmanager.R;
import com.veltafen.beaconmanager.basicutils.BasicUtils;
import com.veltafen.beaconmanager.basicutils.BluetoothUtils;
import com.opencsv.CSVWriter;

import info.hoang8f.widget.FButton;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.LinkedList;
import java.util.List;

public class ExportOnlyCsv extends Fragment {
    private TextView entryCount;
    private TextView savedTo;

    private FButton export;

    private EditText fileName;

    /**
     * Holds the same list object as CommonVariables.tempHolder, so it is shared with whatever else
     * uses that static field.
     */
    private ReadWriteLockedArrayList <BeaconHolder>toExport;

    public static ExportOnlyCsv newInstance(){
        return new ExportOnlyCsv();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        toExport = CommonVariables.tempHolder;

        // A null or empty list shows a toast and asks the activity to go back.
        if (toExport == null || toExport.size() == 0){
            ShowToast("List Empty");
            getActivity().onBackPressed();
        }
        View view = inflater.inflate(R.layout.export_all, container, false);

        entryCount = (TextView) view.findViewById(R.id.entry_count);
        savedTo = (TextView) view.findViewById(R.id.file_loc);
        export = (FButton) view.findViewById(R.id.export);
        fileName = (EditText) view.findViewById(R.id.file_name);

        setupListeners();
        init();
        return view;
    }

    private void init() {
        // A null list shows 0; the empty-string concatenation turns the int into text.
        entryCount.setText(""+(toExport == null ? 0 : toExport.size()));
        savedTo.setText("--");
    }

    private void setupListeners() {
        export.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // If the permission check returns false, the click does nothing further here.
                if (BluetoothUtils.isStoragePermissionGranted(getActivity())){
                    // For example, "beacons" becomes "beacons.csv", and an empty field gives
                    // ".csv".
                    String fileNa = fileName.getText().toString() + ".csv";
                    File file = new File(exportPath,fileNa);
                    // An existing file is never overwritten, so the user must choose a new name.
                    if (file.exists()){
                        ShowToast("File alredy exist");
                    }else{
                        try {
                            // dir and exportPath name the same folder, so this makes sure the
                            // file's parent exists before createNewFile.
                            if (!dir.exists())
                                dir.mkdirs();
                            file.createNewFile();
                            Export(file);
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        });
    }
    /**
     * Both paths are built in field initializers, so they are fixed when the fragment object is
     * constructed.
     */
    final File dir = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/Beacon Manager/Exports");

    private final String exportPath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/Beacon Manager/Exports";
    protected void Export(File filePath){
        //write to csv
        String time =  BasicUtils.getSimpleDateTime();

        List<String[]> allList = new LinkedList<>();
        // The header has 20 columns, and each row below must keep the same count and order.
        allList.add(new String[]{"Time", "MAC", "UUID", "Major", "Minor", "Discovery RSSI", "MAJOR_TO_WRITE",
                                    "MINOR_TO_WRITE", "UUID_TO_WRITE",
                                    "TX_POWER","INTERVAL",
                                    "CALIB_RSSI", "Connection Timeout",
                                    "OTA", "OTA_PATH", "HARDWARE_INFO", "REMAINING_LIFE",
                                    "BATTERY_VOLTAGE", "BUTTON", "MOVEMENT"});

        for (BeaconHolder beaconHolder:toExport) {
            String hardWareInfo = "";
            String remainingLife = "";
            String batteryVoltage = "";
            String sos = "";
            String movement = "";
            // If any call in this chain throws, for example when getCbeacon fails, the fields
            // assigned before the failure keep their values and the rest stay "".
            try{
                hardWareInfo = beaconHolder.ibeacon.getCbeacon().getHardWareInfo();
                remainingLife = "" + beaconHolder.ibeacon.getCbeacon().getRemainingLife();
                batteryVoltage = "" + beaconHolder.ibeacon.getCbeacon().getGetBatteryVoltage();
                sos = "" + beaconHolder.ibeacon.getCbeacon().isSOsTriggered();
                movement = "" + beaconHolder.ibeacon.getCbeacon().isMovementDetect();
            }catch (Exception e){
                e.printStackTrace();
            }
            // Discovery RSSI is always the fixed string "-70" and TX_POWER is always "dbm". The
            // other write and config columns stay empty, so only the first five and last five
            // columns carry per-beacon data.
            allList.add(new String[]{
                    time,
                    beaconHolder.ibeacon.getMacAddress(),
                    beaconHolder.ibeacon.getUUID(),
                    beaconHolder.ibeacon.getMajor() + "",
                    beaconHolder.ibeacon.getMinor() + "",
                    "-70",
                    "", "", "",
                    "dbm","",
                    "", "",
                    "", "", hardWareInfo, remainingLife, batteryVoltage,
                    sos,movement});
        }

        try {
            // The file already exists at this point, so if writing fails an empty file is left
            // behind. A retry with the same name then hits the "already exist" check.
            CSVWriter csvWriter = new CSVWriter(new FileWriter(filePath));
            csvWriter.writeAll(allList);
            csvWriter.close();
            savedTo.setText(filePath.getAbsolutePath());
        } catch (IOException e) {
            e.printStackTrace();
            ShowToast("Error unable to export");
        }
    }

    protected void ShowToast(String msg){
        // Uses getActivity(), so this must only be called while the fragment is attached.
        Toast.makeText(getActivity().getApplicationContext(), msg, Toast.LENGTH_LONG).show();
    }
}
