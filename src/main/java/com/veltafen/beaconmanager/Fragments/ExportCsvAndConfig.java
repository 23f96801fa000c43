/*
 * Collects one set of beacon settings from a form and writes a CSV file with one row for each
 * beacon in the shared list, each row pairing the beacon's current identity with the values to
 * write. onCreateView takes the list from CommonVariables.tempHolder, binds the widgets, adds the
 * UUID dash formatter, fills both spinners through init, then wires the buttons. On export, the
 * click handler checks storage permission and the hex selection and creates a timestamped file.
 * ValediateAndExport then parses and range-checks every field, stopping at the first error, and
 * hands one CorebluiBeaconCharacteristic to BuildList, which writes the rows. The hex file chosen
 * in the picker comes back through onActivityResult and is shared with BuildList through
 * HEX_FILE_SELECTED.
 */
package com.veltafen.beaconmanager.Fragments;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.veltafen.beaconmanager.FilleExplorer.FilePickerActivity;
import com.veltafen.beaconmanager.ListAdapters.BeaconHolder;
import com.veltafen.beaconmanager.Misc.CommonVariables;
import com.veltafen.beaconmanager.Misc.ReadWriteLockedArrayList;
import com.veltafen.beaconmanager.Misc.Utils;
import com.veltafen.beaconmanager.R;
import com.veltafen.beaconmanager.basicutils.BasicUtils;
import com.veltafen.beaconmanager.basicutils.BluetoothUtils;
import com.opencsv.CSVWriter;

import veltafen.SDK.Configuration.CorebluiBeaconCharacteristic;

import info.hoang8f.widget.FButton;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.UUID;

public class ExportCsvAndConfig extends Fragment {
    private final String UuidError2 = "UUID must be in xxxxxxxx-xxxx-xxxx-xxxx-xxxxxxxxxxxx format";
    private final String INVALID_RSSI_ERROR = "Value must be between 0 to -128";
    private final String MajorMinorError = "Value must be between 0 - 65535";
    private final String IntervalError = "Value must be between 0.1 to 10.2";
    //vars and widgets
    private String exportPath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/Beacon Manager/Exports";
    private EditText Major;
    private EditText Minor;
    private Spinner ConnectTimeout;
    private Spinner txSpinner;
    private EditText Interval;
    private EditText UserSpace;
    private EditText fileName;
    private ArrayAdapter<String> ConnectableTimeAdapter,Txpoweradapter;
    private EditText CalabritedRssi;
    private CheckBox majorInc, minorInc,isUpdateHex;
    private TextView entryCount, savedTo,hexLoc;
    /**
     * Spinner labels keyed by the value that is written. Insertion order sets the spinner order,
     * and getTimeout maps the chosen label back to its key.
     */
    private LinkedHashMap<Integer, String> ConnectableTimeValues;
    private FButton export,select_hex;
    private ReadWriteLockedArrayList<BeaconHolder> toExport;
    final File dir = new File(Environment.
            getExternalStorageDirectory().getAbsolutePath() + "/Beacon Manager/Exports");
    private View updateView;
    /**
     * Set by onActivityResult on a successful pick and reset to null on any other result.
     * BuildList writes an empty OTA path while it is null.
     */
    private File HEX_FILE_SELECTED;


    public static ExportCsvAndConfig newInstance() {
        ExportCsvAndConfig fragment = new ExportCsvAndConfig();
        return fragment;
    }

    protected void ShowToast(String s) {
        Toast.makeText(getActivity().getApplicationContext(), s, Toast.LENGTH_LONG).show();
    }


    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container,
                             Bundle savedInstanceState) {

        // This holds a reference to the shared list, not a copy. An empty list shows a toast and
        // leaves the screen, with no view.
        toExport = CommonVariables.tempHolder;
        if (toExport == null || toExport.size() == 0) {
            ShowToast("List Empty");
            getActivity().onBackPressed();
            return null;
        }
        View v = inflater.inflate(R.layout.export_with_config, container, false);
        Major = (EditText) v.findViewById(R.id.Major);
        Minor = (EditText) v.findViewById(R.id.Minor);
        ConnectTimeout = (Spinner) v.findViewById(R.id.sp_connectable_time);
        txSpinner = (Spinner) v.findViewById(R.id.txSpinner);
        Interval = (EditText) v.findViewById(R.id.Interval);
        UserSpace = (EditText) v.findViewById(R.id.UserSpace);
        UserSpace.setFilters(new InputFilter[]{Utils.getHexInputFilter(), new InputFilter.LengthFilter(36)});
        CalabritedRssi = (EditText) v.findViewById(R.id.RSSI2);
        entryCount = (TextView) v.findViewById(R.id.entry_count);
        savedTo = (TextView) v.findViewById(R.id.file_loc);
        majorInc = (CheckBox) v.findViewById(R.id.inc_major);
        minorInc = (CheckBox) v.findViewById(R.id.inc_minor);
        export = (FButton) v.findViewById(R.id.export);
        select_hex = (FButton) v.findViewById(R.id.select_hex);
        fileName = (EditText) v.findViewById(R.id.file_name);
        isUpdateHex = v.findViewById(R.id.enable_update);
        updateView = v.findViewById(R.id.update_layout);
        // The update section stays hidden until the checkbox is ticked. When the OTA build flag is
        // off, the section is removed from layout and the checkbox can't be toggled.
        updateView.setVisibility(View.INVISIBLE);
        hexLoc = v.findViewById(R.id.file_loc_hex);
        if (!CommonVariables.BUILD_OTA_ENABLED) {
            updateView.setVisibility(View.GONE);
            isUpdateHex.setEnabled(false);
            isUpdateHex.setClickable(false);
    }

        // init must run before any export click, because getTimeout and BuildList read
        // ConnectableTimeValues, which updateTimeoutSpinner fills.
        formatUUID();
        init();
        setupListeners();
        return v;
    }

    private void setupListeners(){
        export.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // When this returns false the click does nothing more. With OTA ticked, a hex file
                // must already have been picked.
                if (BluetoothUtils.isStoragePermissionGranted(getActivity())) {
                    if(isUpdateHex.isChecked()){
                        if(HEX_FILE_SELECTED == null){
                            ShowToast("Please select HEX file for OTA");
                            return;
                        }

                    }
                    // The name is the timestamp followed by the user's text, then ".csv". With the
                    // text field empty, only the timestamp is used.
                    String fName = BasicUtils.getSimpleDateTime();
                    File file = new File(exportPath,
                            "" + fName + fileName.getText().toString() + ".csv");
                    file.exists();
                    try {
                        // The folder is created first because createNewFile throws IOException
                        // when the parent directory is missing. An IOException here is only
                        // printed, and validation never runs.
                        if (!dir.exists()) {
                            dir.mkdirs();
                        }
                        file.createNewFile();
                        ValediateAndExport(file);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        });

        // Shows or hides the hex selection section to match the checkbox after each click.
        isUpdateHex.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(isUpdateHex.isChecked()){
                    updateView.setVisibility(View.VISIBLE);
                }else
                    updateView.setVisibility(View.GONE);

            }
        });

        select_hex.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The picker gets a single allowed extension and request code 0. Its answer comes
                // back in onActivityResult.
                String[] VALID_EXTENTIONS=new String[1];
                VALID_EXTENTIONS[0]=".hex";

                Intent intent=new Intent(getActivity(),FilePickerActivity.class);
                intent.putExtra("EXTRA_VALID_EXTENTIONS",VALID_EXTENTIONS);
                startActivityForResult(intent,0);
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only RESULT_OK keeps a file, read from the "result_file_path" extra. Any other result
        // clears the selection and resets the label to "--".
        if(resultCode == Activity.RESULT_OK){
            String filepath = data.getStringExtra("result_file_path");
            HEX_FILE_SELECTED = new File(filepath);
            hexLoc.setText(HEX_FILE_SELECTED.getName());
            Log.i("SelectedFile ",filepath);
            ShowToast("File selected: "+HEX_FILE_SELECTED.getName());

        }else{
            ShowToast("No file selected");
            HEX_FILE_SELECTED=null;
            hexLoc.setText("--");
        }
    }

    /* Call this function to export and validate entered data*/
    protected void ValediateAndExport(File file) {
        // An empty field means -1, which BuildList leaves unchanged on every row. Text that won't
        // parse sets the field error and stops the export.
        int major = -1;
        int minor = -1;
        String s = Major.getText().toString();
        if (s.equals(""))
            major = -1;
        else try {
            major = Integer.parseInt(s);
        } catch (NumberFormatException e) {
            Major.setError(MajorMinorError);
            return;
        }

        String s2 = Minor.getText().toString();
        if (s2.equals(""))
            minor = -1;
        else try {
            minor = Integer.parseInt(s2);
        } catch (NumberFormatException e) {
            Minor.setError(MajorMinorError);
            return;
        }

        // Maps the spinner label back to its key, or to 255 when nothing matches.
        int Connectable_Time = getTimeout();
        float Interval_ = -1f;
        String s3 = Interval.getText().toString();

        if (s3.equals(""))
            Interval_ = -1f;
        else try {
            Interval_ = Float.parseFloat(Interval.getText().toString());
        } catch (NumberFormatException e) {
            Interval.setError(IntervalError);
            return;
        }
        // The value is rounded to one decimal place by Utils.round before the range check below.
        if (Interval_ != -1f)
            Interval_ = Utils.round(Interval_, 1);

        // -1 passes this check, so an empty major is allowed.
        if (major < -1 || major > 65535) {
            Major.setError(MajorMinorError);
            return;
        }
        // With incrementing on, every beacon gets the next number. Example: major 65530 with 10
        // beacons gives 65539, which is rejected.
        if (majorInc.isChecked() && major + toExport.size() - 1 > 65535) {
            Major.setError("Major range exceeds to 65535");
            return;
        }
        if (minor < -1 || minor > 65535) {
            Minor.setError(MajorMinorError);
            return;
        }
        if (minorInc.isChecked() && minor + toExport.size() - 1 > 65535) {
            Minor.setError("Minor range exceeds to 65535");
            return;
        }
        // An empty interval stays -1f, which is below 0.1, so an interval is always required.
        // Example: "0.05" is rejected and "10.2" is accepted.
        if (Interval_ < 0.1 || Interval_ > 10.2) {
            Interval.setError(IntervalError);
            return;
        }
        UUID uuidB=null;
        try {
            String uuid_ = UserSpace.getText().toString();
            // The input filter already limits the field to hex characters and 36 characters.
            // Exactly 36 means 32 digits plus the 4 dashes. UUID.fromString throws
            // IllegalArgumentException for a badly formed string, which is shown as the format
            // error.
            if (uuid_.length() != 36) {
                UserSpace.setError(UuidError2);
                return;
            } else {
                uuidB = UUID.fromString(uuid_);
            }
        } catch (Exception e) {
            if (e instanceof NullPointerException)
                UserSpace.setError("UUID cant be empty");
            else if (e instanceof IllegalArgumentException)
                UserSpace.setError(UuidError2);
            return;
        }
        Integer rssi = null;
        try {
            // RSSI is required: empty text throws NumberFormatException and shows the range error.
            // Accepted values run from -128 to 0 inclusive.
            rssi = Integer.parseInt(CalabritedRssi.getText().toString());
            if (rssi < -128 || rssi > 0) {
                CalabritedRssi.setError(INVALID_RSSI_ERROR);
                return;
            }
        } catch (NumberFormatException e) {
            CalabritedRssi.setError(INVALID_RSSI_ERROR);
            return;
        }
        // Takes the number before the space in the selected tx label and converts it with
        // Utils.dbtoINT.
        int txRaw=getTxPowerToWrite();
        BuildList(new CorebluiBeaconCharacteristic(major, minor,rssi, uuidB,txRaw , Interval_, Connectable_Time), file, null);
    }

    /**
     * Builds a header row plus one row per beacon, all sharing one timestamp, and writes them in a
     * single pass. It advances input.Major and input.Minor in place, so the same input object
     * can't be reused for a second export.
     */
    private void BuildList(CorebluiBeaconCharacteristic input, File file, File f_loc) {
        boolean incMajor = majorInc.isChecked();
        boolean incMinor = minorInc.isChecked();
        boolean otaEnabled = isUpdateHex.isChecked();
        String hex_file_path = HEX_FILE_SELECTED == null?"":HEX_FILE_SELECTED.getAbsolutePath();
        String fName = BasicUtils.getSimpleDateTime();
        List<String[]> toAppend = new LinkedList<>();
        toAppend.add(new String[]{"Time", "MAC", "UUID", "Major", "Minor", "Discovery RSSI",
                "MAJOR_TO_WRITE", "MINOR_TO_WRITE", "UUID_TO_WRITE", "TX_POWER", "INTERVAL",
                "CALIB_RSSI", "Connection Timeout","OTA","OTA_PATH"});

        int majToWrite, minToWrite;
        // With incrementing on, rows get consecutive values. Example: major 100 across 3 beacons
        // gives 100, 101, 102. -1 (no change) stays -1 on every row.
        for (BeaconHolder bh : toExport) {
            // The value is taken before the increment, so the first row gets exactly what the user
            // entered.
            majToWrite = input.Major;
            if (incMajor && input.Major != -1)
                input.Major = input.Major + 1;

            minToWrite = input.Minor;
            if (incMinor && input.Minor != -1)
                input.Minor = input.Minor + 1;
            // The first five columns describe the beacon as scanned, and the rest describe what
            // will be written. The timeout column turns the key back into its label, e.g. 255
            // becomes "Always".
            toAppend.add(new String[]{fName, bh.ibeacon.getMacAddress(), bh.ibeacon.getUUID(), bh.ibeacon.getMajor() + "",
                    bh.ibeacon.getMinor() + "", "-105", majToWrite + "", minToWrite + "", input.mUUID.toString(),
                    Utils.inttoDb((int) input.txPower) + "dbm",
                    input.Interval + "", input.calibratedRSSI + "", ConnectableTimeValues.get(input.ConnectTimeout) + "",
                    otaEnabled+"",hex_file_path});
        }

        try {
            // writeAll followed by close writes everything out. The saved path is shown only on
            // success; on failure a toast appears and the label keeps its old text.
            CSVWriter csvWrite = new CSVWriter(new FileWriter(file));
            csvWrite.writeAll(toAppend);
            csvWrite.close();
            savedTo.setText(file.getAbsolutePath());
        } catch (IOException e) {
            e.printStackTrace();
            ShowToast("Error unable to export");
        }
    }


    private void init() {
        // Defaults: timeout "Always" (key 255) and tx power "0 dBm". The saved path reads "--"
        // until an export succeeds.
        entryCount.setText(toExport.size() + "");
        savedTo.setText("--");
        updateTimeoutSpinner(255);
        updateTxSpinner(0);
    }



    private void formatUUID() {
        UserSpace.addTextChangedListener(new TextWatcher() {
            // Holds the length after the previous change, so dashes are added only while typing
            // forward and deleting never re-adds one.
            int plength = 0;

            public void afterTextChanged(Editable s) {
                if (s.length() > plength) {
                    int len = s.length();
                    // Example: typing the 8th hex digit appends a dash, giving 9 characters. The
                    // append re-enters this callback, which sees length 9, adds nothing, and only
                    // updates plength.
                    if (len == 8 || len == 13 || len == 18 || len == 23)
                        s.append("-");
                }
                plength = s.length();
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
        });
    }

    protected int getTimeout() {
        Object selectedItem = ConnectTimeout.getSelectedItem();
        // A reverse lookup through the map by label. ConnectTimeout's items are the map's values,
        // so a match is normally found.
        for (int key : ConnectableTimeValues.keySet()) {
            if (ConnectableTimeValues.get(key).equals(selectedItem))
                return key;
        }
        return 255;
    }

    private int getTxPowerToWrite() {
        // Example: "-3 dBm" splits on the space into "-3", which parses to -3 before conversion.
        int level = Integer.parseInt(txSpinner.getSelectedItem().toString().split(" ")[0]);
        return Utils.dbtoINT(level);
    }

    private void updateTxSpinner(int currentLevel) {
        if (Txpoweradapter == null) {
            List<String> items = new ArrayList<>();
            items.add("4 dBm");
            items.add("0 dBm");
            items.add("-3 dBm");
            items.add("-9 dBm");
            items.add("-12 dBm");
            items.add("-15 dBm");
            items.add("-18 dBm");
            items.add("-21 dBm");
            Txpoweradapter = new ArrayAdapter<String>(getActivity(), R.layout.spinner_newui, items);
            txSpinner.setAdapter(Txpoweradapter);
        }
        // Selects by exact label, e.g. 0 gives "0 dBm". A level with no matching label leaves the
        // selection unchanged.
        setSpinText(txSpinner, String.valueOf(currentLevel + " dBm"));
    }

    private void updateTimeoutSpinner(int value) {
        // The map and adapter are built once. Later calls only change the selection.
        if (ConnectableTimeAdapter == null) {
            ConnectableTimeValues = new LinkedHashMap<>();
            ConnectableTimeValues.put(0, "2 mins");
            ConnectableTimeValues.put(1, "2 hrs");
            ConnectableTimeValues.put(3, "6 hrs");
            ConnectableTimeValues.put(12, "1 day");
            ConnectableTimeValues.put(84, "1 week");
            ConnectableTimeValues.put(168, "2 weeks");
            ConnectableTimeValues.put(254, "3 weeks");
            ConnectableTimeValues.put(255, "Always");

            ConnectableTimeAdapter = new ArrayAdapter<String>(getActivity(), R.layout.spinner_newui, new ArrayList<>(ConnectableTimeValues.values()));
            ConnectTimeout.setAdapter(ConnectableTimeAdapter);
        }

        setSpinText(ConnectTimeout, ConnectableTimeValues.get(value));
    }

    /**
     * Selects every matching index in turn, so the last match wins. With no match, the selection
     * stays as it was.
     */
    private void setSpinText(Spinner spinner, String text) {
        for (int i = 0; i < spinner.getAdapter().getCount(); i++) {
            if (spinner.getAdapter().getItem(i).toString().equals(text))
                spinner.setSelection(i);
        }
    }
}
