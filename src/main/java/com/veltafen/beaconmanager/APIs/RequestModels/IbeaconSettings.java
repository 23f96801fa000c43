/*
 * Builds the JSON settings block for an iBeacon from a beacon characteristic read through the SDK.
 * The build method converts each numeric field to a string and nests the UUID, major, minor and
 * calibrated RSSI in an IbeaconParams object under ibeacon_params. Every value is stored as a
 * String, so the server receives these numbers as JSON strings.
 */
package com.veltafen.beaconmanager.APIs.RequestModels;

import com.veltafen.beaconmanager.Misc.Utils;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import veltafen.SDK.Configuration.CorebluiBeaconCharacteristic;

public class IbeaconSettings {

    @SerializedName("tx_power")
    @Expose
    private String txPower;


    @SerializedName("interval")
    @Expose
    private String interval;


    @SerializedName("connectable_time")
    @Expose
    private String connectableTime;


    @SerializedName("ibeacon_params")
    @Expose
    private IbeaconParams ibeaconParams;


    public static IbeaconSettings build (CorebluiBeaconCharacteristic characteristic) {
        // Appending an empty string turns each number into its decimal text, so Major 100 becomes
        // "100". mUUID must be non-null, since toString is called on it directly.
        IbeaconParams ibeaconParams = new IbeaconParams(characteristic.mUUID.toString() + "", characteristic.Major + "", characteristic.Minor + "", characteristic.calibratedRSSI + "");
        // Tx power and connect timeout pass through Utils converters first. The timeout
        // converter's result goes straight into a String parameter, with no empty string appended
        // as for the other values.
        return new IbeaconSettings(Utils.inttoDb(characteristic.txPower) + "", characteristic.Interval + "", Utils.intToConnectableTimeout(characteristic.ConnectTimeout), ibeaconParams);
    }


    public String getTxPower() {
        return txPower;
    }

    public IbeaconSettings(String txPower, String interval, String connectableTime, IbeaconParams ibeaconParams) {
        this.txPower = txPower;
        this.interval = interval;
        this.connectableTime = connectableTime;
        this.ibeaconParams = ibeaconParams;
    }

    public void setTxPower(String txPower) {
        this.txPower = txPower;
    }

    public String getInterval() {
        return interval;
    }

    public void setInterval(String interval) {
        this.interval = interval;
    }

    public String getConnectableTime() {
        return connectableTime;
    }

    public void setConnectableTime(String connectableTime) {
        this.connectableTime = connectableTime;
    }

    public IbeaconParams getIbeaconParams() {
        return ibeaconParams;
    }

    public void setIbeaconParams(IbeaconParams ibeaconParams) {
        this.ibeaconParams = ibeaconParams;
    }
}
