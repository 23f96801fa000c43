/*
 * Groups beacon settings (major, minor, calibrated RSSI, UUID, transmit power, interval and
 * connect timeout) into one object whose public fields the constructor sets.
 */
package veltafen.SDK.Configuration;

import java.util.UUID;

public class CorebluiBeaconCharacteristic {
     public Integer Major;
     public Integer Minor;
     public Integer calibratedRSSI;
     public UUID mUUID;
     public Integer txPower;
     /**
      * Interval is the only primitive field, so unlike the others it cannot be left null.
      */
     public float Interval;
     public Integer ConnectTimeout;

    public CorebluiBeaconCharacteristic(Integer major, Integer minor, Integer calibratedrssi, UUID uuid, Integer txPowerLevel,
                                        float interval, Integer connectTimeout) {
        super();
        Major =  major;
        Minor = minor ;
        mUUID = uuid;
        txPower = txPowerLevel;
        Interval = interval;
        ConnectTimeout = connectTimeout;
        this.calibratedRSSI = calibratedrssi;
    }
}
