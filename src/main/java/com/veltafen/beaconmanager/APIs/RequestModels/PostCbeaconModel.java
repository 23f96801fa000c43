/*
 * Maps one heard cBeacon packet to the JSON keys the server expects, with a getter and setter per
 * field. MAC, time, uuid and raw are strings, while major and minor are ints. An unset major or
 * minor is therefore sent as 0, whereas an unset string is simply left out.
 */
package com.veltafen.beaconmanager.APIs.RequestModels;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * One cBeacon record of PostCbeaconRequest's rawData; P_K is the local database key and is not
 * sent.
 */
public class PostCbeaconModel {

    @SerializedName("MAC")
    @Expose
    private String MAC;

    @SerializedName("date_time")
    @Expose
    private String dateTime;

    @SerializedName("time_stamp")
    @Expose
    private String timeStamp;

    @SerializedName("major")
    @Expose
    private int major;

    @SerializedName("minor")
    @Expose
    private int minor;

    @SerializedName("uuid")
    @Expose
    private String uuid;

    @SerializedName("raw")
    @Expose
    private String raw;

    /**
     * Default Gson skips transient fields both ways, so this local key never appears in the JSON
     * and is not filled from a reply.
     */
    private transient long P_K;

    public String getMAC() {
        return MAC;
    }

    public void setMAC(String MAC) {
        this.MAC = MAC;
    }

    public String getDateTime() {
        return dateTime;
    }

    public void setDateTime(String dateTime) {
        this.dateTime = dateTime;
    }

    public String getTimeStamp() {
        return timeStamp;
    }

    public void setTimeStamp(String timeStamp) {
        this.timeStamp = timeStamp;
    }

    public int getMajor() {
        return major;
    }

    public void setMajor(int major) {
        this.major = major;
    }

    public int getMinor() {
        return minor;
    }

    public void setMinor(int minor) {
        this.minor = minor;
    }

    public String getUuid() {
        return uuid;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public String getRaw() {
        return raw;
    }

    public void setRaw(String raw) {
        this.raw = raw;
    }

    public void setP_K(long p_K) {
        P_K = p_K;
    }
}
