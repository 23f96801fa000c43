/*
 * Beacon subtype whose constructor forwards every argument, with echoCalibrate stored as Beacon's
 * measured power.
 */
package veltafen.SDK.Beacons;

public class BaseiBeacon extends Beacon {

	public BaseiBeacon(String uuid, String name, String macAddress,
			int major, int minor, int echoCalibrate, int rssi,String beaconType) {
		super(uuid, name, macAddress, major, minor, echoCalibrate, rssi,beaconType);
	}
}
