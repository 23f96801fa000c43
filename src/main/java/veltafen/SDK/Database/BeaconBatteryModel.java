/*
 * Holds one beacon's identity and battery reading as strings, filled either from a scanned iBeacon
 * or field by field from a database row. Java serialization skips the transient key and the
 * millisecond time; the readable time_stamp is derived from the millisecond time only when
 * setTimeMS is called.
 */
package veltafen.SDK.Database;

import veltafen.SDK.Beacons.iBeacon;

import java.sql.Date;
import java.text.SimpleDateFormat;
import java.util.Locale;

public class BeaconBatteryModel {
    private transient long P_K;
    private String major, minor, voltage, time_stamp, uuid, mac;
    private transient long timeMS;

    /**
     * Copies major, minor, UUID and MAC from the beacon and stamps the current time. Voltage and
     * time_stamp stay null. An exception is printed, and the fields after the failing one stay
     * unset.
     */
    public BeaconBatteryModel(iBeacon beacon) {
        try {
            this.major = String.valueOf(beacon.getMajor());
            this.minor = String.valueOf(beacon.getMinor());
            this.uuid = beacon.getUUID();
            this.mac = beacon.getMacAddress();
            this.timeMS = System.currentTimeMillis();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public BeaconBatteryModel() {
    }

    /**
     * Null unless setTimeMS was called, so models built from a beacon have no stamp.
     */
    public String getTime_stamp() {
        return time_stamp;
    }

    public long getP_K() {
        return P_K;
    }

    public void setP_K(long p_K) {
        P_K = p_K;
    }

    /**
     * String.valueOf on a null Integer gives the text "null", not a null field.
     */
    public void setMajor(Integer major) {
        this.major = String.valueOf(major);
    }

    public void setMinor(Integer minor) {
        this.minor = String.valueOf(minor);
    }

    public void setBatteryVoltage(Double voltage) {
        this.voltage = String.valueOf(voltage);
    }

    public void setUUID(String uuid) {
        this.uuid = uuid;
    }

    public void setMAC(String mac) {
        this.mac = mac;
    }


    /**
     * Keeps the raw milliseconds and rebuilds the readable stamp in the device's default time
     * zone; for example, 0 ms in UTC gives 1970-01-01T00:00:00.
     */
    public void setTimeMS(long timeMS) {
        this.timeMS = timeMS;
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.ENGLISH);
        this.time_stamp = sdf.format(new Date(timeMS));

    }

    public long getTimeMS() {
        return timeMS;
    }

    public String getMajor() {
        return major;
    }

    public String getMinor() {
        return minor;
    }

    public String getBatteryVoltage() {
        return voltage;
    }

    public String getUUID() {
        return uuid;
    }

    public String getMAC() {
        return mac;
    }
}
