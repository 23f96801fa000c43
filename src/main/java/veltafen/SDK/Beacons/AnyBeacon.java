/*
 * Holds one raw advertisement as received: signal strength, device address, the unparsed record
 * bytes, a name and a type label. BeaconBuilder.BuildAnyBeacon creates it, and the values are read
 * back through the getters.
 */
package veltafen.SDK.Beacons;

import android.os.Parcel;
import android.os.Parcelable;

public class AnyBeacon implements Parcelable {
    /**
     * MAC Address of the remote device
     */
    private String macAddress;

    /**
     * RSSI value of the advertisement message measured at the moment the advertisement message was received
     */
    private int rssi;

    private byte[] scanRecord;
    private String Name;

    private String Type;

    /**
     * Takes rssi first and name after scanRecord, which is a different order from Beacon's
     * constructor.
     */
    public AnyBeacon(int rssi, String macAddress, byte[] scanRecord, String name, String Type) {
        this.macAddress = macAddress;
        this.rssi = rssi;
        this.scanRecord = scanRecord;
        this.Name = name;
        this.Type = Type;
    }

    public int getRssi() {
        return rssi;
    }

    public String getType() {
        return Type;
    }

    public String getName() {
        return Name;
    }

    public String getMacAddress() {
        return macAddress;
    }

    /**
     * Returns the same array that was passed to the constructor, so changes a caller makes to it
     * change this object's record.
     */
    public byte[] getscanRecord() {
        return scanRecord;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {

    }
}
