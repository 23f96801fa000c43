/*
 * Request body with the same four fields and JSON keys as IsConfigAvailableRequest: an API key, a
 * MAC, the beacons_enabled flag as text and a nested IbeaconSettings object.
 */
package com.veltafen.beaconmanager.APIs.RequestModels;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class SyncTagConfigRequest {

    @SerializedName("api_key")
    @Expose
    private String apiKey;
    @SerializedName("mac")
    @Expose
    private String mac;
    @SerializedName("beacons_enabled")
    @Expose
    private String beaconsEnabled;
    /**
     * Gson writes this as a nested object, so its own tx_power, interval, connectable_time and
     * ibeacon_params keys appear inside settings. Under Gson's default settings a null value is
     * left out of the JSON.
     */
    @SerializedName("settings")
    @Expose
    private IbeaconSettings settings;

    public SyncTagConfigRequest(String apiKey, String mac, String beaconsEnabled, IbeaconSettings settings) {
        super();
        this.apiKey = apiKey;
        this.mac = mac;
        this.beaconsEnabled = beaconsEnabled;
        this.settings = settings;
    }


    public String getApiKey() {
        return apiKey;
    }

    public void setApiKey(String apiKey) {
        this.apiKey = apiKey;
    }

    public String getMac() {
        return mac;
    }

    public void setMac(String mac) {
        this.mac = mac;
    }

    public String getBeaconsEnabled() {
        return beaconsEnabled;
    }

    public void setBeaconsEnabled(String beaconsEnabled) {
        this.beaconsEnabled = beaconsEnabled;
    }

    public IbeaconSettings getSettings() {
        return settings;
    }

    public void setSettings(IbeaconSettings settings) {
        this.settings = settings;
    }

}
