/*
 * Holds one beacon's identifiers and battery voltage as strings, filled either from an iBeacon or
 * through setters. time_stamp is only written by setTimeMS, which derives it from the millisecond
 * time. P_K and timeMS are transient, so Java serialization skips them while the six string fields
 * are kept.
 */
package com.veltafen.beaconmanager.Database;

import veltafen.SDK.Beacons.iBeacon;

import java.sql.Date;
import java.text.SimpleDateFormat;
import java.util.Locale;

public class BeaconBatteryModel {

    private String mac;
    private String uuid;
    private String major;
    private String minor;
    private String voltage;
    private String time_stamp;

    private transient long P_K;
    private transient long timeMS;

    public BeaconBatteryModel(iBeacon beacon){

        // An exception from any beacon getter is logged and swallowed, leaving the later fields
        // unset; for example, if getUUID throws, major and minor keep their values while uuid and
        // mac stay null and timeMS stays 0.
        try {

            major = String.valueOf(beacon.getMajor());
            minor = String.valueOf(beacon.getMinor());
            uuid = beacon.getUUID();
            mac = beacon.getMacAddress();
            // Only timeMS is set here, not time_stamp, so getTime_stamp returns null on an object
            // built this way until setTimeMS is called.
            timeMS = System.currentTimeMillis();

        }catch (Exception e){
            e.printStackTrace();
        }

    }

    public BeaconBatteryModel(){

    }

    public String getTime_stamp() {

        return time_stamp;
    }

    public long getP_K() {
        return P_K;
    }

    public void setP_K(long p_k) {
        P_K = p_k;
    }

    public void setMajor(Integer major) {
        // An Integer argument selects String.valueOf(Object), so a null major is stored as the
        // text "null", not as null; setMinor and setBatteryVoltage behave the same way.
        this.major = String.valueOf(major);
    }

    public void setMinor(Integer minor) {
        this.minor = String.valueOf(minor);
    }

    public void setBatteryVoltage(Double v) {
        this.voltage = String.valueOf(v);
    }

    public void setUUID(String uuid){
        this.uuid = uuid;
    }


    public void setMAC(String mac){
        this.mac = mac;
    }


    public void setTimeMS(long timeMS) {
        this.timeMS = timeMS;
        Date gc = new Date(this.timeMS);
        // No time zone is set on the formatter, so the text uses the default time zone and has no
        // zone suffix; Locale.ENGLISH keeps the digits and month fields in ASCII.
        SimpleDateFormat sdf2 = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.ENGLISH);
        time_stamp = sdf2.format(gc);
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

    public String getUUID(){
        return uuid;
    }

    public String getMAC(){
        return this.mac;
    }


}
