package com.veltafen.beaconmanager.FileUtils;

import android.os.Environment;

import com.veltafen.beaconmanager.basicutils.BasicUtils;
import com.opencsv.CSVWriter;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.LinkedList;

/**
 * Class to write CSV to file
 */
public class CsvWriter {
    // Default directory for CSV files
    private String path = Environment.getExternalStorageDirectory().getAbsolutePath()
            + "/Beacon Manager/Debug";

    private File csvFile;
    private boolean timestamp = false;

    public CsvWriter(File csvFile) {
        this.csvFile = csvFile;
    }

    public CsvWriter(String name) {
        File f = new File(path, name + ".csv");
        // An existing file is reused as it is, and its contents are replaced on the next write.
        if (f.exists()) {
            csvFile = f;
        } else {
            try {
                // create the directory if it doesn't exist
                File pathFile = new File(path);
                if (!pathFile.exists()) {
                    pathFile.mkdirs();
                }

                // If this throws, the file is still set, and a write reports its IOException.
                csvFile = f;
                f.createNewFile(); // IOException
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Write to CSV. Method will write given data and header into CSV
     * Header should be present for legibility
     *
     * @param data   data to be written into CSV
     * @param header header for CSV
     */
    public void write(LinkedList<String[]> data, String[] header) {
        // add header to first row
        data.addFirst(header);

        // check if user wants timestamp on CSV or not
        if (!timestamp) {
            // write into CSV
            writeCSV(data);
        }
        // write into CSV with timestamp to end of each line
        else {
            // The caller's list now starts with the header, so the header row also gets a time
            // column.
            writeCSVwithTimeStamp(data);
        }
    }

    /**
     * Write to CSV without adding a header
     *
     * @param data data to be written into CSV
     */
    public void write(LinkedList<String[]> data) {
        // check if user wants timestamp on CSV or not
        if (!timestamp) {
            // write into CSV
            writeCSV(data);
        }
        // write into CSV with timestamp to end of each line
        else {
            writeCSVwithTimeStamp(data);
        }
    }

    public File getFile() {
        return csvFile;
    }

    /**
     * Add timestamp into CSV before writing into CSV
     *
     * @param add True if user wants timestamp on CSV, false otherwise
     */
    public void addTimeStamp(boolean add) {
        // Applies only to later write calls.
        this.timestamp = add;
    }

    private void writeCSV(LinkedList<String[]> data) {
        try {
            // FileWriter opens without append, so each write replaces the whole file rather than
            // adding rows to it.
            CSVWriter writer = new CSVWriter(new FileWriter(csvFile));

            writer.writeAll(data);

            writer.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private void writeCSVwithTimeStamp(LinkedList<String[]> data) {
        // Taken once, so every row of one write, the header included, carries the same time.
        String time = BasicUtils.getSimpleDateTime();

        /**
         * Add time at the last index
         */
        LinkedList<String[]> list = new LinkedList<>();
        for (String[] strings : data) {
            // Each row is copied into an array one longer, which leaves the caller's arrays
            // unchanged; a row of 3 fields becomes 4, with the time last.
            String[] newStrings = new String[strings.length + 1];
            System.arraycopy(strings, 0, newStrings, 0, strings.length);
            newStrings[newStrings.length - 1] = time;
            list.add(newStrings);
        }

        try {
            CSVWriter writer = new CSVWriter(new FileWriter(csvFile));

            writer.writeAll(list);

            writer.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
