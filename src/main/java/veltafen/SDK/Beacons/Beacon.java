package veltafen.SDK.Beacons;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;

import java.util.Date;

public class Beacon{

	/**
	 * getBeaconType returns these same texts as literals, and BuildiBeacon compares against
	 * BEACON_TYPE_VELTAFEN_IBEACON by value, so a change here must be made there too.
	 */
	public static final String BEACON_TYPE_OTHER_IBEACON = "Other iBeacon";
	public static final String BEACON_TYPE_VELTAFEN_IBEACON = "VeltaFen iBeacon";
	public static final String BEACON_TYPE_AnyBeacon = "Any Beacon";

	/**
	 * UUID of the beacon
	 */
	private String mUUID = null;

	/**
	 * Name of the beacon
	 */
	private final String name;

	/**
	 * MAC Address of the beacon
	 */
	private final String macAddress;

	/**
	 * Major value of the beacon
	 */
	private int major = -99;

	/**
	 * Minor value of the beacon
	 */
	private int minor = -99;

	/**
	 * Measured power value of the beacon
	 */
	private int measuredPower = -99;

	/**
	 * RSSI value of the advertisement message measured at the moment the advertisement message was received
	 */
	private int rssi;

	/**
	 * Set once in the constructor from System.currentTimeMillis(), so it is the time this object
	 * was built, not when the radio received the packet.
	 */
	private long timeStamp = 0;

	private String beaconType;


	public long getTimeMillis(){
		return timeStamp;
	}
	public Date getDate(){
		return new Date(timeStamp);
	}

	public String getType(){
		return beaconType;
	}

	/**
	 * The only constructor overwrites every field, including the -99 defaults, so those defaults
	 * are never observable.
	 */
	public Beacon(String mUUID, String name, String macAddress, int major,
                  int minor, int measuredPower, int rssi, String BeaconType) {
		super();
		this.mUUID = mUUID;
		this.name = name;
		this.macAddress = macAddress;
		this.major = major;
		this.minor = minor;
		this.measuredPower = measuredPower;
		this.rssi = rssi;
		this.beaconType = BeaconType;
		this.timeStamp = System.currentTimeMillis();
	}

	public String getUUID() {
		return mUUID;
	}

	/**
	 * Returns null when the device has no Bluetooth adapter. getRemoteDevice throws
	 * IllegalArgumentException if macAddress is not a valid address string.
	 */
	public BluetoothDevice getDevice(){
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		if (adapter != null){
			return adapter.getRemoteDevice(macAddress);
		}
		return null;
	}

	public String getName() {
		return name;
	}

	public String getMacAddress() {
		return macAddress;
	}

	public int getMajor() {
		return major;
	}

	public int getMinor() {
		return minor;
	}

	public int getMeasuredPower() {
		return measuredPower;
	}

	public int getRssi() {
		return rssi;
	}

}
