/*
 * Gson model of one registered tag: its MAC address plus its iBeacon UUID, major and minor, all
 * read as strings, with a no-args constructor for deserialization.
 */
package com.veltafen.beaconmanager.APIs.ResponseModels;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class RegisteredTag {


    @SerializedName("ibeacon_uuid")
    @Expose
    private String ibeaconUuid;

    /**
     * Read from the uppercase key MAC, while the request models write a lowercase mac key.
     */
    @SerializedName("MAC")
    @Expose
    private String MAC;

    /**
     * Major and minor arrive as text, so callers comparing them with numeric beacon values must
     * parse them first.
     */
    @SerializedName("ibeacon_major")
    @Expose
    private String ibeaconMajor;

    @SerializedName("ibeacon_minor")
    @Expose
    private String ibeaconMinor;

    /**
     * No args constructor for use in serialization
     */
    public RegisteredTag() {
    }


    public String getMAC() {
        return MAC;
    }

    public void setMAC(String MAC) {
        this.MAC = MAC;
    }

    public String getIbeaconUuid() {
        return ibeaconUuid;
    }

    public void setIbeaconUuid(String ibeaconUuid) {
        this.ibeaconUuid = ibeaconUuid;
    }

    public String getIbeaconMajor() {
        return ibeaconMajor;
    }

    public void setIbeaconMajor(String ibeaconMajor) {
        this.ibeaconMajor = ibeaconMajor;
    }

    public String getIbeaconMinor() {
        return ibeaconMinor;
    }

    public void setIbeaconMinor(String ibeaconMinor) {
        this.ibeaconMinor = ibeaconMinor;
    }

}
