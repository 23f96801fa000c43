/*
 * Reads a comma-separated file of beacon rows and turns each selected data row into a TagToUpdate
 * holding a combo id, battery level, a parsed CorebluiBeaconCharacteristic, an OTA flag and a
 * path. getList checks the header's column count, then passes each later row and its 1-based line
 * counter to getComboID, checkOta, getOtaPath and parseConfig, and the counter appears in their
 * error messages. Rows of 18 columns are taken only when column 15 reads FAIL, and rows of any
 * other width are always taken. A bad value throws an Exception that ends the whole read, while a
 * missing or unreadable file yields null.
 */
package com.veltafen.beaconmanager.OTA;

import com.veltafen.beaconmanager.Misc.Utils;

import veltafen.SDK.Configuration.CorebluiBeaconCharacteristic;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

/**
 * This class retrieves information of beacons that need to be updated from the specified CSV file. The details of
 * these beacons are added to a Map keyed by their combo id.
 *
 */
public class OtaInfo {

    /**
     * Column positions read by getComboID; parseConfig reads major, minor and uuid from columns 6
     * to 8 instead.
     */
    public static final int MAC_INDEX = 1;
    public static final int UUID_INDEX = 2;
    public static final int MAJOR_INDEX = 3;
    public static final int MINOR_INDEX = 4;

    /**
     * return the beacon list to be updated
     * @param file csv file
     * @return beacons to update keyed by combo id, or null if the file could not be read
     */
    public Map<String[], TagToUpdate> getList(File file) throws Exception {

        BufferedReader br = null;
        Map<String[], TagToUpdate> data = new HashMap<>();
        int i = 1;
        try {

            br = new BufferedReader(new FileReader(file));
            String line;

            /**
             * check the column count of the header line
             */
            while ((line = br.readLine()) != null) {
                if(i==1) {
                    String[] input = line.split(",");
                    try {
                        // Only the header's width is checked; data rows are never compared against
                        // it, so a 15-column header can be followed by 18-column rows.
                        if(input.length != 15 && input.length != 18) throw new Exception("Invalid file selected rows must be 15 or 18");
                    } catch (IndexOutOfBoundsException ex) {
                        throw new Exception("Invalid file selected");
                    }
                }

                /**
                 * read data of beacons from the second line
                 */
                if(i != 1){
                    // Quotes are removed outright rather than parsed, so a quoted field that
                    // itself contains a comma is split into two columns.
                    if (line.contains("\"")){
                        line = line.replaceAll("\"", "");
                    }
                    // split drops trailing empty fields; a row of 18 columns keeps them, so one
                    // ending in blanks still goes through the FAIL filter.
                    String[] input = line.split(",");
                    String[] allColumns = line.split(",", -1);
                    if (allColumns.length == 18) input = allColumns;
                    if(input.length == 18){ //with 18 columns, only rows marked FAIL are taken
                        // Column 15 must equal FAIL exactly; any other value, including lowercase
                        // fail, drops the row without an error.
                        if(input[15].equals("FAIL")){
                            String[] comboID = getComboID(input,i);
                            // Column 5 is parsed without a catch, so a non-numeric or missing
                            // battery level escapes as NumberFormatException or
                            // ArrayIndexOutOfBoundsException and aborts the whole read.
                            int batteryLevel = Integer.parseInt(input[5]);
                            boolean checkOTA= checkOta(input,i);
                            String path = getOtaPath(input,i);
                            TagToUpdate tagToUpdate = new TagToUpdate(comboID,batteryLevel,
                                    parseConfig(input,i),checkOTA,path);
                            data.put(tagToUpdate.getComboID(),tagToUpdate);
                        }
                    }else{
                        // Any width other than 18 lands here, including rows shorter than 15; the
                        // first missing column that is read then throws.
                        String[] comboID = getComboID(input,i);
                        int batteryLevel = Integer.parseInt(input[5]);
                        boolean checkOTA= checkOta(input,i);
                        String path = getOtaPath(input,i);
                        TagToUpdate tagToUpdate = new TagToUpdate(comboID,batteryLevel,
                                parseConfig(input,i),checkOTA,path);
                        data.put(tagToUpdate.getComboID(),tagToUpdate);
                    }

                }

                i++;
            }

        } catch (FileNotFoundException e1) {
            e1.printStackTrace();

            // Only a missing file or a read error returns null; errors from the row helpers
            // propagate as exceptions.
            return null;
        } catch (IOException e2) {
            e2.printStackTrace();

            return null;
        } finally {
            // Runs on success and on every failure path, so the reader is closed before null, the
            // map or an exception leaves; a close error is only printed.
            if (br != null) {
                try {
                    br.close();
                } catch (IOException e3) {
                    e3.printStackTrace();
                }
            }
        }

        return data;

    }

    /**
     * Column 14 is the OTA path; when split has dropped a blank last column of a 15-column row,
     * the index is past the end and null is returned instead of an error.
     */
    private String getOtaPath(String[] input, int i) throws Exception {
        try{
            return input[14];
        }catch (Exception exception){
            exception.printStackTrace();
            return null;
        }
    }


    /**
     * Decides whether the row gets an OTA from column 13, with column 16 overriding it on
     * 18-column rows. Example: 13=TRUE and 16=TRUE returns false; 13=true and 16=FALSE returns
     * true; 13=false returns false without reading 16. Values match only in all-lower or all-upper
     * case, so True throws.
     */
    private boolean checkOta(String[] input, int i) throws Exception{
        try{
            if(input[13] == null) throw new Exception("No value found for OTA  at line "+i);
            if(input[13].equals("true") || input[13].equals("TRUE")){
                if(input.length == 18){
                    if(!(input[16].equals("false") || input[16].equals("FALSE"))){
                        if(input[16].equals("true") || input[16].equals("TRUE"))
                            return false;
                        else throw new Exception("Invalid value found for OTA  at line "+i);
                    }
                    return true;
                }else
                    return true;

            }else if(input[13].equals("false") || input[13].equals("FALSE"))
                return false;
            else
                throw new Exception("Invalid value found for OTA  at line "+i);

        }catch (IndexOutOfBoundsException e){
            // A row too short to reach column 13, or column 16 on the 18-column path, ends here.
            throw new Exception("No / invalid value found for OTA  at line "+i);
        }
    }

    /**
     * get the combo id for a given line.
     *
     * @return combo id holding the mac address; uuid, major and minor are left empty
     */
    private String[] getComboID(String[] inputLine, int i) throws Exception {
        // Slot 0 gets the uppercased MAC, for example aa:bb becoming AA:BB, or an empty string
        // when the column is the text null.
        String[] comboID = new String[4];

        try{
            if(!inputLine[MAC_INDEX].equals("null")){
                comboID[0] = inputLine[MAC_INDEX].toUpperCase();
            }else{
                comboID[0] = "";
            }

        }catch (IndexOutOfBoundsException e){

            throw new Exception("No value found for MAC Address  at line "+i);

        }


        try{
            if(inputLine[UUID_INDEX] != "null"){
                comboID[1] = inputLine[UUID_INDEX];
            }else{

                comboID[1] = "";
            }

            comboID[1] = "";

        }catch (IndexOutOfBoundsException e){

            throw new Exception("No value found for UUID  at line "+i);
        }
        try{

            if(inputLine[MAJOR_INDEX] != "null" ){

                if(inputLine[MAJOR_INDEX] != "-1"){
                    comboID[2] = inputLine[MAJOR_INDEX];
                }else{
                    comboID[2] = "";
                }
            }else{
                comboID[2] = "";
            }
            comboID[2] = "";

        }catch (IndexOutOfBoundsException e){

            throw new Exception("No value found for Major  at line "+i);
        }
        try{

            if(inputLine[MINOR_INDEX] != "null" ){

                if(inputLine[MINOR_INDEX] != "-1"){
                    comboID[3] = inputLine[MINOR_INDEX];
                }else{

                    comboID[3] = "";
                }
            }else{

                comboID[3] = "";

            }

            comboID[3] = "";

        }catch (IndexOutOfBoundsException e){

            throw new Exception("No value found for Minor  at line "+i);

        }

        return comboID;
    }


    /**
     * Turns columns 6 to 12 into a CorebluiBeaconCharacteristic, leaving a field null when its
     * column is the text null, and for major and minor also when it is -1. Each present value is
     * range-checked, and a failure throws an Exception naming the field and the line counter.
     */
    private CorebluiBeaconCharacteristic parseConfig(String[] inputlines,int i) throws Exception {

        Integer major=null;
        Integer minor=null;
        UUID uuid = null;
        Integer txPow = null;
        Float txInterval= null;
        Integer rssi = null;
        Integer connectionTimeOut = null;

        try{

            if(!(inputlines[6].equals("null")) && !(inputlines[6].equals("-1"))){
                major = Integer.parseInt(inputlines[6]);
                // Major and minor are each limited to 0..65535; for example 70000 throws while 0
                // and 65535 pass.
                if(major < 0 || major > 65535)
                    throw new Exception("Invalid major value at line "+i);

            }

        }catch (NumberFormatException e){
            throw new Exception("Invalid najor value at line "+i);
        }catch (IndexOutOfBoundsException e){
            throw new Exception("No value found for major  at line "+i);
        }

        try{
            if(!(inputlines[7].equals("null")) && !(inputlines[7].equals("-1"))) {
                minor = Integer.parseInt(inputlines[7]);

                if(minor < 0 || minor > 65535)
                    throw new Exception("Invalid minor value at line "+i);

            }

        }catch (NumberFormatException e){
            throw new Exception("Invalid minor value at line "+i);
        }catch (IndexOutOfBoundsException e){
            throw new Exception("No value found for minor  at line "+i);
        }

        try{
            if(!(inputlines[8].equals("null"))) {
                // UUID.fromString rejects malformed text with IllegalArgumentException, which
                // becomes the invalid uuid message.
                uuid = UUID.fromString(inputlines[8]);

            }

        }catch (IllegalArgumentException u){
            throw new Exception("Invalid uuid value at line "+i);
        }catch (IndexOutOfBoundsException e){
            throw new Exception("No value found for uuid  at line "+i);
        }

        try{
            if(!(inputlines[9].equals("null"))) {
                // Both dbm and dBm suffixes are stripped before parsing, so -4dBm and -4 both
                // parse to -4 before Utils.dbtoINT is applied; a result of -1 is treated as
                // rejection.
                txPow = Integer.parseInt(inputlines[9].replaceAll("dbm","").replaceAll("dBm","").trim());
                txPow = Utils.dbtoINT(txPow);
                if(txPow == -1){
                    throw new Exception("Invalid tx power value at line "+i);
                }
            }

        }catch (NumberFormatException u){
            throw new Exception("Invalid tx power value at line "+i);
        }catch (IndexOutOfBoundsException e){
            throw new Exception("No value found for tx power  at line "+i);
        }

        try{
            if(!(inputlines[10].equals("null"))) {
                txInterval = Float.parseFloat(inputlines[10]);
                // The parsed float is compared against double literals: 10.2f widens to about
                // 10.1999998 and 0.1f to about 0.1000000015, so inputs of exactly 10.2 and 0.1
                // both pass.
                if(txInterval > 10.2 || txInterval < 0.1){
                    throw new Exception("Invalid interval value at line "+i);
                }
            }

        }catch (NumberFormatException u){
            throw new Exception("Invalid interval value at line "+i);
        }catch (IndexOutOfBoundsException e){
            throw new Exception("No value found for interval  at line "+i);
        }


        try{
            if(!(inputlines[11].equals("null"))) {
                rssi = Integer.parseInt(inputlines[11]);
                // Calibrated RSSI must lie within -128..0 inclusive.
                if(rssi < -128 || rssi > 0){
                    throw new Exception("Invalid calibirated rssi value at line "+i);
                }

            }

        }catch (NumberFormatException u){
            throw new Exception("Invalid calibirated rssi value at line "+i);
        }catch (IndexOutOfBoundsException e){
            throw new Exception("No value found for calibarated rssi  at line "+i);
        }

        try{
            if(!(inputlines[12].equals("null"))) {
                // The timeout column holds a label, not a number; getTimeOut returns its code, or
                // -1 when no label matches.
                connectionTimeOut = getTimeOut(inputlines[12]);
                if (connectionTimeOut == -1)
                    throw new Exception("Invalid connection timeout value at line "+i);
            }

        }catch (NumberFormatException u){
            throw new Exception("Invalid connection timeout value at line "+i);
        }catch (IndexOutOfBoundsException e){
            throw new Exception("No value found for connectTimeout  at line "+i);
        }

        CorebluiBeaconCharacteristic config = new CorebluiBeaconCharacteristic(major,minor,rssi,uuid,txPow,txInterval,connectionTimeOut);
        return config;
    }

    /**
     * Maps a trimmed timeout label to its code by a linear search over the table; matching is
     * exact and case-sensitive, so " 1 day " gives 12 while "1 Day" gives -1.
     */
    private int getTimeOut(String s) {

        LinkedHashMap<Integer, String> timeOut = new LinkedHashMap<>();

        timeOut.put(0, "2 mins");
        timeOut.put(1, "2 hrs");
        timeOut.put(3, "6 hrs");
        timeOut.put(12, "1 day");
        timeOut.put(84, "1 week");
        timeOut.put(168, "2 weeks");
        timeOut.put(254, "3 weeks");
        timeOut.put(255, "Always");

        for (int key : timeOut.keySet()) {
            if(timeOut.get(key).equals(s.trim()))
                return key;
        }
        return -1;
    }


}
