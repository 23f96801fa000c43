/*
 * Copies a scanned AnyBeacon's RSSI, MAC, scan record, name and type into a subclass that also
 * carries a millisecond time, which stays zero until setTimeStamp is called.
 */
package com.veltafen.beaconmanager.ListAdapters;

import veltafen.SDK.Beacons.AnyBeacon;

public class NewAnyBEacon extends AnyBeacon {

    private long TimeStamp=0;
    public NewAnyBEacon(AnyBeacon beacon){
        super(beacon.getRssi(),beacon.getMacAddress(),beacon.getscanRecord(),beacon.getName(),beacon.getType());
    }
    public void setTimeStamp(long time){
        TimeStamp=time;
    }
    public long getTimeMillis(){
        return TimeStamp;
    }
}
