/*
 * Shows one folder at a time as a list whose rows line up with the entries list. show() rebuilds
 * both together, and onListItemClick looks up the tapped position in entries to descend, go up or
 * return a file. The first row is always the current folder's path, paired with null so that
 * tapping it does nothing. Browsing never rises above the external storage root, because the "../"
 * row is added only below it.
 */
package com.veltafen.beaconmanager.FilleExplorer;

import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Browses external storage and returns the chosen file's path under "result_file_path" with
 * RESULT_OK. Only files ending in one of the "EXTRA_VALID_EXTENTIONS" are listed, below the
 * folders; "../" goes up.
 */
public class FilePickerActivity extends ListActivity {

    public static final String EXTRA_VALID_EXTENTIONS = "EXTRA_VALID_EXTENTIONS";
    public static final String EXTRA_FILE_PATH = "result_file_path";
    private static final String UP = "../";

    private final File root = Environment.getExternalStorageDirectory();
    private File current = root;
    private String[] extensions;
    /**
     * entries holds, for each row index, the File behind that row, or null for the header row.
     */
    private final List<File> entries = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        extensions = getIntent().getStringArrayExtra(EXTRA_VALID_EXTENTIONS);
        show(root);
    }

    private void show(File folder) {
        current = folder;
        entries.clear();
        List<String> names = new ArrayList<>();
        names.add(folder.getAbsolutePath());
        entries.add(null);
        if (!folder.equals(root)) {
            names.add(UP);
            entries.add(folder.getParentFile());
        }
        // listFiles returns null for a folder it cannot read, and such a folder then shows only
        // the header and "../" rows.
        File[] files = folder.listFiles();
        if (files != null) {
            // Sorting once puts both passes, folders first and then files, in path order.
            Arrays.sort(files);
            for (File f : files) {
                if (f.isDirectory()) {
                    names.add(f.getName() + "/");
                    entries.add(f);
                }
            }
            for (File f : files) {
                if (f.isFile() && hasValidExtension(f.getName())) {
                    names.add(f.getName());
                    entries.add(f);
                }
            }
        }
        setListAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, names));
    }

    private boolean hasValidExtension(String name) {
        // Without the extra, every file is listed. Matching is a case-sensitive suffix test, so
        // "csv" matches "a.csv" but not "A.CSV".
        if (extensions == null) {
            return true;
        }
        for (String extension : extensions) {
            if (name.endsWith(extension)) {
                return true;
            }
        }
        return false;
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        File chosen = entries.get(position);
        if (chosen == null) {
            return;
        }
        if (chosen.isDirectory()) {
            show(chosen);
        } else {
            // The path goes back to the caller under result_file_path. Leaving with Back instead
            // returns the default RESULT_CANCELED.
            setResult(RESULT_OK, new Intent().putExtra(EXTRA_FILE_PATH, chosen.getAbsolutePath()));
            finish();
        }
    }
}
