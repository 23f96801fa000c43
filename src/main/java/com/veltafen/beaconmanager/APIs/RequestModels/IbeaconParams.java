/*
 * Gives the four iBeacon values their JSON keys: ibeacon_uuid, ibeacon_major, ibeacon_minor and
 * calibrated_rssi. Because every field is a String, a major of 100 is serialized as "100" in
 * quotes, not as a JSON number.
 */
package com.veltafen.beaconmanager.APIs.RequestModels;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * The iBeacon part of IbeaconSettings, all as text.
 */
public class IbeaconParams {

    @SerializedName("ibeacon_uuid")
    @Expose
    private String uuid;

    @SerializedName("ibeacon_major")
    @Expose
    private String major;

    @SerializedName("ibeacon_minor")
    @Expose
    private String minor;

    @SerializedName("calibrated_rssi")
    @Expose
    private String calibratedRssi;

    public IbeaconParams(String uuid, String major, String minor, String calibratedRssi) {
        this.uuid = uuid;
        this.major = major;
        this.minor = minor;
        this.calibratedRssi = calibratedRssi;
    }
}
