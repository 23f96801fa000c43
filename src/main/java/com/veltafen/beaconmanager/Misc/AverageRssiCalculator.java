package com.veltafen.beaconmanager.Misc;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Keeps up to MAX_SAMPLES recent RSSI values per MAC address in a ring and returns their integer
 * average. The map is shared by all calls and is not synchronized.
 */
public class AverageRssiCalculator {

    private class RssiValues{
        public ArrayList<Integer> rssiValues = new ArrayList<>();
        public int currentIndex = 0;
    };
    private int MAX_SAMPLES = 10;
    private boolean waitForMinSamples = false;
    private Map<String, RssiValues> map = new HashMap<>();

    public int getMAX_SAMPLES() {
        return MAX_SAMPLES;
    }

    public void setMAX_SAMPLES(int MAX_SAMPLES) {
        this.MAX_SAMPLES = MAX_SAMPLES;
    }

    public int getAverageRssi(String beaconMacAddress, int currentValue){

        RssiValues values = map.get(beaconMacAddress);

        // If no record exists for this beacon create a new record and return.
        if(values == null){
            RssiValues rssiValues = new RssiValues();
            ArrayList<Integer> list = new ArrayList<>();
            list.add(currentValue);
            rssiValues.rssiValues = list;
            rssiValues.currentIndex = 0;

            map.put(beaconMacAddress, rssiValues);
            return currentValue;
        }

        // Get the list of recent rssi values.
        ArrayList<Integer> recentRssiValues = values.rssiValues;

        // The write index wraps after MAX_SAMPLES - 1; with 10 samples it runs 0..9, then 0. The
        // first value sits at 0, so the second goes to 1.
        if(values.currentIndex >= MAX_SAMPLES - 1) {
            // Update the index to start of list
            values.currentIndex = 0;
        }else{
            // Increment the current index.
            values.currentIndex++;
        }

        // While the list is still filling, set fails at the new index. The value is then appended,
        // which lands at that same index.
        try {
            // Update the list with the current value.
            recentRssiValues.set(values.currentIndex, currentValue);
        }catch (IndexOutOfBoundsException e){
            // If the value cannot be updated in the current index the add it to the end.
            recentRssiValues.add(currentValue);
        }

        map.put(beaconMacAddress, values);

        // If the waitForMinSamples is true then return 0 if minimum number of samples are not present.
        if(waitForMinSamples){
            // Lowering MAX_SAMPLES later does not shrink existing lists, so their extra entries
            // still count in the average.
            if(recentRssiValues.size() == MAX_SAMPLES){
                return calculateAverage(recentRssiValues);
            }else{
                return 0;
            }
        }else {
            return calculateAverage(recentRssiValues);
        }
    }

    /**
     * Returns the average of past rssi values of a device
     */
    private int calculateAverage(ArrayList<Integer> listofRssi){
        Integer sum = 0;
        if(!listofRssi.isEmpty()) {
            for (Integer rssi : listofRssi) {
                sum += rssi;
            }
            // Integer division truncates toward zero. For example, -70 and -71 give -141 / 2 =
            // -70.
            return sum / listofRssi.size();
        }
        return sum;
    }
}
