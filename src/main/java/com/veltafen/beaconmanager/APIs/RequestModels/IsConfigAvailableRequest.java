/*
 * Request body pairing an API key and a device MAC with whether beacons are enabled and a nested
 * IbeaconSettings block, serialized by Gson under api_key, mac, beacons_enabled and settings. Its
 * fields and JSON keys are the same as SyncTagConfigRequest's, so both classes produce the same
 * JSON shape.
 */
package com.veltafen.beaconmanager.APIs.RequestModels;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class IsConfigAvailableRequest {

    @SerializedName("api_key")
    @Expose
    private String apiKey;
    @SerializedName("mac")
    @Expose
    private String mac;
    /**
     * Held as a String rather than a boolean, so whatever text the caller supplies is sent
     * unchanged.
     */
    @SerializedName("beacons_enabled")
    @Expose
    private String beaconsEnabled;
    @SerializedName("settings")
    @Expose
    private IbeaconSettings settings;

    public IsConfigAvailableRequest(String apiKey, String mac, String beaconsEnabled, IbeaconSettings settings) {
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
