/*
 * Scan service settings that persist as one JSON string in the app's default SharedPreferences.
 * saveServiceState serializes the whole object with Gson, and getServiceState reads it back as a
 * new object each time, so each save replaces the previous snapshot. Callers change fields through
 * setters and must call saveServiceState again for the change to survive.
 */
package veltafen.SDK.Service;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.google.gson.Gson;

import veltafen.SDK.VeltafenDevice.Region;

import java.util.ArrayList;
import java.util.List;

public class ScanServiceState {

    /**
     * Preference key under which the JSON snapshot is stored; changing it orphans state that was
     * already saved.
     */
    private final static String SERVICE_STATE_KEY = "_SERVICE_STATE_KEY";


    private List<Region> regions;
    private boolean scanning;
    private int scanType;
    /**
     * The 30000 default also holds after loading, since Gson builds the object through the
     * no-argument constructor before filling in stored fields.
     */
    private long region_age = 30000;
    private long BatteryMonitoringInterval;
    private boolean BatteryMonitoring;
    private long awokenTime = 0;
    /**
     * Null means no on or off time has been set; Gson leaves null fields out of the JSON by
     * default.
     */
    private Integer onTime = null;
    private Integer offTime = null;
    public static void saveServiceState(ScanServiceState state, Context context) {

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = preferences.edit();

        Gson gson = new Gson();
        // Gson serializes fields by name, so renaming a field drops its value from snapshots
        // already saved.
        String json = gson.toJson(state);

        editor.putString(SERVICE_STATE_KEY, json);
        // apply updates the in-memory preferences at once and writes to disk in the background,
        // reporting no failure.
        editor.apply();
    }

    public static ScanServiceState getServiceState(Context context){

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);

        Gson gson = new Gson();
        String json = preferences.getString(SERVICE_STATE_KEY, "");

        // When no snapshot has been saved, Gson yields null here and the check below substitutes a
        // default object.
        ScanServiceState state =  gson.fromJson(json, ScanServiceState.class);

        if(state == null){
            state = new ScanServiceState();
        }

        return state;
    }

    public ScanServiceState() {

    }
    public ScanServiceState(List<Region> regions, boolean scanning, int scanType, long batteryMonitoringInterval, boolean batteryMonitoring) {
        this.regions = regions;
        this.scanning = scanning;
        this.scanType = scanType;
        this.BatteryMonitoringInterval = batteryMonitoringInterval;
        this.BatteryMonitoring = batteryMonitoring;
    }

    public Integer getOnTime() {
        return onTime;
    }

    public void setOnTime(Integer onTime) {
        this.onTime = onTime;
    }

    public Integer getOffTime() {
        return offTime;
    }

    public void setOffTime(Integer offTime) {
        this.offTime = offTime;
    }

    public long getAwokenTime() {
        return awokenTime;
    }

    public void setAwokenTime(long awokenTime) {
        this.awokenTime = awokenTime;
    }

    public long getRegion_age() {
        return region_age;
    }

    public void setRegion_age(long region_age) {
        this.region_age = region_age;
    }

    public void setRegions(List<Region> regions) {
        this.regions = regions;
    }
    public void setScanning(boolean scanning) {
        this.scanning = scanning;
    }
    public void setScanType(int scanType) {
        this.scanType = scanType;
    }
    public void setBatteryMonitoringInterval(long batteryMonitoringInterval) {
        this.BatteryMonitoringInterval = batteryMonitoringInterval;
    }
    public void setBatteryMonitoring(boolean batteryMonitoring) {
        this.BatteryMonitoring = batteryMonitoring;
    }
    public List<Region> getRegions() {
        // Returns a new empty list when none is set, so items added to it are not kept in this
        // state.
        if (this.regions == null) return new ArrayList<>();
        return regions;
    }

    public boolean isScanning() {
        return scanning;
    }

    public int getScanType() {
        return scanType;
    }
    public long getBatteryMonitoringInterval() {
        return BatteryMonitoringInterval;
    }
    public boolean isBatteryMonitoring() {
        return BatteryMonitoring;
    }

}
