/*
 * Runs a bulk beacon update job. It builds a list of tags to update, either from a CSV picked in a
 * file chooser or from beacons handed in through addBeaconToUpdate, and can attach a hex firmware
 * file. It then starts a DoJobs2 job under the entered job name. The job reports back through a
 * JobCalbacks instance whose handlers write to the on-screen console and fill per-outcome pass and
 * fail maps that feed the status text. toUpdateList is the shared state: file results replace or
 * change it, the start button checks it, and the job receives it.
 */
package com.veltafen.beaconmanager.Fragments;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import com.veltafen.beaconmanager.Console.Console;
import com.veltafen.beaconmanager.FilleExplorer.FilePickerActivity;
import com.veltafen.beaconmanager.Misc.CommonVariables;
import com.veltafen.beaconmanager.Misc.Logger;
import com.veltafen.beaconmanager.OTA.DoJobs2;
import com.veltafen.beaconmanager.OTA.JobCalbacks;
import com.veltafen.beaconmanager.OTA.OtaInfo;
import com.veltafen.beaconmanager.OTA.TagToUpdate;
import com.veltafen.beaconmanager.R;
import com.veltafen.beaconmanager.basicutils.BluetoothUtils;
import com.wang.avi.AVLoadingIndicatorView;

import info.hoang8f.widget.FButton;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

public class BulkConfig extends Fragment {
    private String[] comboID;
    private Console mConsole;
    private EditText jobName;
    private boolean isSelected;
    private TextView Status;
    private AVLoadingIndicatorView progress;
    private File CSV_FILE_SELECTED;
    private File HEX_FILE_SELECTED;
    private final int HEX_REQ_CODE = 1;
    private final int CSV_REQ_CODE = 2;
    private TextView entryCount;
    private TextView csvTitle;
    private FButton importCSV;
    private FButton selectHEX;
    private TextView hexName;
    private TextView status_text;
    private FButton startJob;
    final File dir = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/Beacon Manager/Exports");
    /**
     * Both maps are keyed by the String[] combo ID. Arrays use identity hashing, so a lookup only
     * matches the very same array instance, not another array with equal contents.
     */
    Map<String[], TagToUpdate> toUpdateList = new HashMap<>();
    /**
     * Replaced by the job's map in onBeaconsFound. Its size is the denominator of the progress
     * count shown in the status text.
     */
    Map<String[], TagToUpdate> toUpdateFound = new HashMap<>();
    /**
     * Holds one entry per tag that reported an OTA result in the current run. It is cleared before
     * each start, and its size gives the progress position.
     */
    private HashMap<String[], Pair<TagToUpdate, JobCalbacks.RESULT>> job_result = new HashMap<>();
    DoJobs2 job;
    /**
     * Counts restartIfRequired calls. The value before each increment is compared with
     * max_job_retry.
     */
    int jos_retry_counter = 0;
    final int max_job_retry = 3;


    public BulkConfig() {
        // Required empty public constructor
    }

    /**
     * Create a new instance
     *
     * @return {@link BulkConfig}
     */
    public static BulkConfig newInstance() {
        return new BulkConfig();
    }

    /**
     * Sets isSelected so that onCreateView locks CSV import. Each tag starts with the fixed values
     * shown and is added only when this exact array is not already a key, so calling again with
     * the same array keeps the first tag.
     */
    public void addBeaconToUpdate(String[] comboID) {
        Logger.LOG("SingleTag", "addBeaconToUpdate size=" + toUpdateList.size());
        isSelected = true;
        TagToUpdate tag = new TagToUpdate(comboID, -105, null, true, "");
        if (toUpdateList.get(comboID) == null) {
            toUpdateList.put(comboID, tag);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View v = inflater.inflate(R.layout.bulk_config, container, false);

        Toolbar toolbar = (Toolbar) getActivity().findViewById(R.id.app_bar);
        toolbar.setTitle("Bulk Config");
        toolbar.setNavigationIcon(R.drawable.ic_keyboard_arrow_left_white_24dp);

        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().onBackPressed();
            }
        });

        entryCount = (TextView) v.findViewById(R.id.entry_count_bc);
        csvTitle = (TextView) v.findViewById(R.id.csvTitle);
        importCSV = (FButton) v.findViewById(R.id.btn_import_csv);
        selectHEX = (FButton) v.findViewById(R.id.selectHEX);
        hexName = (TextView) v.findViewById(R.id.hexName);
        ListView ConsoleList = (ListView) v.findViewById(R.id.ConsoleList);
        mConsole = new com.veltafen.beaconmanager.Console.Console(getActivity(), ConsoleList);
        status_text = (TextView) v.findViewById(R.id.status_text);
        jobName = (EditText) v.findViewById(R.id.job_name);
        startJob = (FButton) v.findViewById(R.id.start_job);
        Status = (TextView) v.findViewById(R.id.status_text);
        progress = (AVLoadingIndicatorView) v.findViewById(R.id.progress);

        setupListners();
        // When beacons were added through addBeaconToUpdate before the view was built, the list is
        // already filled. CSV import is therefore locked, and the count shows the preselected
        // size.
        if (isSelected) {
            importCSV.setEnabled(false);
            importCSV.setClickable(false);
            entryCount.setText("" + toUpdateList.size());
        }

        // Without the OTA build flag the hex picker is hidden. A job can then start only when
        // ishexRequired is false, based on paths already carried by the list's tags.
        if (!CommonVariables.BUILD_OTA_ENABLED) {
            selectHEX.setVisibility(View.GONE);
            hexName.setVisibility(View.GONE);
        }
        return v;
    }

    private void setupListners() {
        importCSV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                // CSV import needs storage permission. When it is not granted, no chooser opens
                // and nothing is written to the console.
                if (BluetoothUtils.isStoragePermissionGranted(getActivity())) {
                    mConsole.write("importing csv..");
                    selectFile(CSV_REQ_CODE);
                }
            }
        });

        selectHEX.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                mConsole.write("importing hex..");
                selectFile(HEX_REQ_CODE);
            }
        });

        startJob.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                // The button label holds the run state. "stop" means a job is running, so this
                // click force-stops it and resets the label instead of starting another job.
                if (startJob.getText().toString().equals("stop")) {
                    startJob.setText("start");
                    if (job != null) {
                        job.forceStop();
                    }
                    return;
                }
                // The checks run in this order, and the first failure cancels the start: missing
                // list, empty list, a firmware update without a usable hex file, then a blank job
                // name.
                if (toUpdateList == null) {
                    status_text.setText("Select csv file first");
                    mConsole.writeError("import list = null");
                    return;
                } else if (toUpdateList.size() == 0) {
                    status_text.setText("No items found");
                    mConsole.writeError("import list size = 0");
                    return;
                } else if (ishexRequired()) {
                    status_text.setText("Select hex file");
                    mConsole.writeError("List contains items that require firmware update, please select hex file");
                    return;
                }
                String name = jobName.getText().toString();
                if (name.equals("")) {
                    status_text.setText("enter job name");
                    mConsole.writeError("Enter job name");
                    return;
                }
                // Results and found beacons from an earlier run are cleared, so the progress count
                // starts again at 1.
                job_result.clear();
                toUpdateFound.clear();
                progress.setVisibility(View.VISIBLE);
                startDhuzzDhuzz(name);
                // The label switches to "stop" once the job has been started. onJobFinish sets it
                // back to "start".
                startJob.setText("stop");
                // Status and status_text are bound to the same view id, so both lines clear the
                // same text.
                Status.setText("");
                status_text.setText("");
            }
        });
    }

    /**
     * Builds a DoJobs2 job over the current toUpdateList and starts it. The four local maps are
     * created fresh on each call, so the OTA and config tallies cover only this run.
     */
    protected void startDhuzzDhuzz(String name) {
        final Map<String[], TagToUpdate> otapass = new HashMap<>();
        final Map<String[], TagToUpdate> configpass = new HashMap<>();
        final Map<String[], TagToUpdate> otafail = new HashMap<>();
        final Map<String[], TagToUpdate> configfail = new HashMap<>();
        job_result.clear();
        job = new DoJobs2(name, mConsole, toUpdateList, getActivity(), new JobCalbacks() {
            @Override
            public void onScannerUpdate(boolean started) {
                if (started) {
                    mConsole.write("Scanning started");
                } else {
                    mConsole.write("Scanning stopped");
                }
            }

            @Override
            public void onOTADone(TagToUpdate tag, RESULT result, String msg) {
                String[] id = tag.getComboID();
                // Each OTA result puts the tag into one OTA map and one config map. SUCCESS counts
                // as a pass for both, the two mixed results split, and FAIL counts as a fail for
                // both.
                if (result == RESULT.SUCCESS) {
                    otapass.put(tag.getComboID(), tag);
                    configpass.put(tag.getComboID(), tag);
                    mConsole.write("OTA & Config done for comboID=" + id[0]);
                } else if (result == RESULT.CONFIG_FAIL_OTA_PASS) {
                    mConsole.write("OTA done but config failed for comboID=" + id[0]);
                    otapass.put(tag.getComboID(), tag);
                    configfail.put(tag.getComboID(), tag);
                } else if (result == RESULT.OTA_FAIL_CONFIG_PASS) {
                    mConsole.write("OTA failed for comboID=" + id[0]);
                    otafail.put(tag.getComboID(), tag);
                    configpass.put(tag.getComboID(), tag);
                } else if (result == RESULT.FAIL) {
                    mConsole.write("OTA done failed for comboID=" + id[0]);
                    otafail.put(tag.getComboID(), tag);
                    configfail.put(tag.getComboID(), tag);
                }
                job_result.put(tag.getComboID(), new Pair<>(tag, result));
                // The shown position is one past the results so far, capped at the number of
                // beacons found. Example: with 3 found, after the third result job_result holds 3,
                // item_number becomes 4, and it is brought back to 3, so the screen shows 3/3.
                int item_number = job_result.size() + 1;
                if (item_number <= toUpdateFound.size()) {
                    Status.setText("Current item = " + item_number + "/" + toUpdateFound.size() + "\nOTA Pass = " + otapass.size() + " OTA Fail = " + otafail.size() +
                            "\nConfig Pass = " + configpass.size() + " Config Fail = " + configfail.size());
                } else if (item_number > toUpdateFound.size()) {
                    item_number--;
                    Status.setText("Current item = " + item_number + "/" + toUpdateFound.size() + "\nOTA Pass = " + otapass.size() + " OTA Fail = " + otafail.size() +
                            "\nConfig Pass = " + configpass.size() + " Config Fail = " + configfail.size());
                }
            }

            @Override
            public void onJobFinish(Map<String, TagToUpdate> tagsUpdated, Map<String, TagToUpdate> failToupdate, File reportFile) {
                // Only the UI is reset here. The updated and failed maps and the report file
                // passed in are not read.
                progress.setVisibility(View.GONE);
                startJob.setText("start");
            }

            @Override
            public void onConfigDone(TagToUpdate tag, RESULT result, String msg) {
                // Reads five elements of the combo ID, so the array must hold at least five
                // entries or an ArrayIndexOutOfBoundsException is thrown.
                String[] setId = tag.getComboID();
                String id0 = setId[0];
                String id1 = setId[1];
                String id2 = setId[2];
                String id3 = setId[3];
                String id4 = setId[4];
                if (result == RESULT.SUCCESS) {
                    mConsole.write("Config  done for comboID=" + setId[0]);
                } else {
                    mConsole.write("Config failed for comboID=" + setId[0]);
                }
            }

            @Override
            public void onBeaconsFound(Map<String[], TagToUpdate> toUpdates) {
                // Swaps in the job's map, so later progress counts use the number of beacons the
                // scan actually found rather than the number of list entries.
                toUpdateFound = toUpdates;
                mConsole.write("Beacons found:" + toUpdates.size());
                // status_text is set first and then overwritten through Status (the same view)
                // while the results so far are fewer than the beacons found.
                status_text.setText("Scan Result: beacons found = " + toUpdates.size());
                int item_number = job_result.size() + 1;
                if (item_number <= toUpdates.size()) {
                    Status.setText("Current item = " + item_number + "/" + toUpdates.size() + "\nOTA Pass = " + otapass.size() + " OTA Fail = " + otafail.size() +
                            "\nConfig Pass = " + configpass.size() + " Config Fail = " + configfail.size());
                }
            }

            @Override
            public void onOtaStatusUpdate(String msg) {
                mConsole.write(msg);
                status_text.setText(msg);
            }
        });
        job.startJob();
    }

    // The first entry that needs a firmware update decides whether a hex file is needed (a
    // selected hex file is set on every entry)
    private boolean ishexRequired() {
        for (TagToUpdate tag : toUpdateList.values()) {
            if (tag.isFirmwareUpdate()) {
                // new File(null) throws NullPointerException. A firmware-update entry without a
                // hex path therefore ends in the catch and counts as needing a hex file.
                try {
                    File path = new File(tag.getHexPath());
                    return !path.exists();
                } catch (Exception e) {
                    e.printStackTrace();
                    return true;
                }
            } else {
                continue;
            }
        }

        return false;
    }

    private void selectFile(int req_code) {
        // Maps the request code to the file extensions the picker offers. Any other code opens
        // nothing.
        switch (req_code) {
            case CSV_REQ_CODE:
                openFileChooser(CSV_REQ_CODE, new String[]{".csv", ".CSV"});
                break;
            case HEX_REQ_CODE:
                openFileChooser(HEX_REQ_CODE, new String[]{".hex", ".HEX"});
                break;
        }
    }

    private void openFileChooser(int code, String[] ext) {
        Intent intent = new Intent(getActivity(), FilePickerActivity.class);
        // The picker receives the allowed extensions under this key. As onActivityResult shows, it
        // returns the chosen path under result_file_path.
        intent.putExtra("EXTRA_VALID_EXTENTIONS", ext);
        // Activity returns an intent to the calling Activity
        startActivityForResult(intent, code);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Any result other than RESULT_OK clears both selected files and both labels. It leaves
        // toUpdateList, and the hex paths already set on its tags, unchanged.
        if (resultCode == Activity.RESULT_OK) {
            // The path extra is read only on RESULT_OK and must be non-null, because new
            // File(null) throws.
            String filePath = data.getStringExtra("result_file_path");
            File file = new File(filePath);
            switch (requestCode) {
                case HEX_REQ_CODE:
                    HEX_FILE_SELECTED = file;
                    hexName.setText(file.getName());
                    mConsole.write("hex selected:" + HEX_FILE_SELECTED.getName());
                    String hexPath = file.getAbsolutePath();
                    // The hex path is written onto every tag currently in the list. A hex picked
                    // before the CSV is therefore lost when the CSV replaces the list; one picked
                    // after the CSV applies to the loaded tags.
                    for (TagToUpdate tag : toUpdateList.values()) {
                        tag.setHexPath(file.getAbsolutePath());
                        Logger.LOG("SingleTag", "path get=" + tag.getHexPath());
                    }
                    break;
                case CSV_REQ_CODE:
                    OtaInfo otaInfo = new OtaInfo();
                    try {
                        // Parsing replaces the whole list. If getList throws, nothing below runs
                        // and the previous list and labels stay; the error message goes to the
                        // console and to a toast.
                        toUpdateList = otaInfo.getList(file);
                        csvTitle.setText("" + file.getName());
                        entryCount.setText("" + toUpdateList.size());
                        CSV_FILE_SELECTED = file;
                        mConsole.write("Csv selected:" + CSV_FILE_SELECTED.getName());
                        // If the CSV entries carry a hex path, the non-null path returned by
                        // gethex becomes the selected hex file.
                        String h_path = gethex();
                        if (h_path != null) {
                            HEX_FILE_SELECTED = new File(h_path);
                            hexName.setText(HEX_FILE_SELECTED.getName());
                            mConsole.write("hex selected:" + HEX_FILE_SELECTED.getName());
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        mConsole.writeError("" + e.getMessage());
                        ShowToast("" + e.getMessage());
                    }
                    break;
            }
            Log.i("SelectedFile ", filePath);
        } else {
            ShowToast("No file selected");
            HEX_FILE_SELECTED = null;
            CSV_FILE_SELECTED = null;
            csvTitle.setText("--");
            hexName.setText("--");
            mConsole.writeWarning("No file selected");
        }

    }

    private void restartIfRequired(File file) {
        // Post-increment means calls with counter values 0 through 3 reload the list, logging
        // "retrying job...1" to "...4". The fifth call sees 4 > 3 and only logs "finished".
        if (jos_retry_counter++ > max_job_retry) {
            mConsole.writeWarning("finished");
        } else {
            mConsole.write("retrying job..." + jos_retry_counter);
            OtaInfo otaInfo = new OtaInfo();
            try {
                // Repeats the CSV pick steps from onActivityResult: replace the list, update the
                // labels, then take a hex path from the entries.
                toUpdateList = otaInfo.getList(file);
                csvTitle.setText("" + file.getName());
                entryCount.setText("" + toUpdateList.size());
                CSV_FILE_SELECTED = file;
                mConsole.write("Csv selected:" + CSV_FILE_SELECTED.getName());
                String h_path = gethex();
                if (h_path != null) {
                    HEX_FILE_SELECTED = new File(h_path);
                    hexName.setText(HEX_FILE_SELECTED.getName());
                    mConsole.write("hex selected:" + HEX_FILE_SELECTED.getName());
                }
            } catch (Exception e) {
                e.printStackTrace();
                mConsole.writeError("" + e.getMessage());
                ShowToast("" + e.getMessage());
            }
        }
    }

    protected void ShowToast(String message) {
        // Uses the application context, so the toast does not keep a reference to the fragment's
        // activity.
        Toast.makeText(getActivity().getApplicationContext(), message, Toast.LENGTH_LONG).show();
    }

    /**
     * Loads a CSV from a fixed path and starts the job right away with whatever job name is
     * entered. It skips the start button's checks for an empty list, a hex file and a blank name.
     */
    void preLoadFiles() {
        File csv = new File("storage/emulated/0/alltag_mac_only.csv");

        OtaInfo otaInfo = new OtaInfo();
        try {
            toUpdateList = otaInfo.getList(csv);
            csvTitle.setText("" + csv.getName());
            entryCount.setText("" + toUpdateList.size());
            CSV_FILE_SELECTED = csv;
            mConsole.write("Csv selected:" + CSV_FILE_SELECTED.getName());
            String h_path = gethex();
            if (h_path != null) {
                HEX_FILE_SELECTED = new File(h_path);
                hexName.setText(HEX_FILE_SELECTED.getName());
                mConsole.write("hex selected:" + HEX_FILE_SELECTED.getName());
            }

            // Resets the run state and UI the same way the start button does before calling
            // startDhuzzDhuzz.
            job_result.clear();
            toUpdateFound.clear();
            progress.setVisibility(View.VISIBLE);
            String name = jobName.getText().toString();
            startDhuzzDhuzz(name);
            startJob.setText("stop");
            Status.setText("");
            status_text.setText("");

        } catch (Exception e) {
            e.printStackTrace();
            mConsole.writeError("" + e.getMessage());
            ShowToast("" + e.getMessage());
        }
    }

    private String gethex() {
        // HashMap iteration order is not specified. If the CSV holds several different hex paths,
        // which one is returned is not fixed.
        for (TagToUpdate tag : toUpdateList.values()) {
            String h_path = tag.getHexPath();
            if (h_path != null) {
                return h_path;
            }
        }
        return null;
    }

    protected void doConfig(TagToUpdate tag) {

    }
}
