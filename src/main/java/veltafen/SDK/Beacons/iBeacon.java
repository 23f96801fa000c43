/*
 * Holds one scanned beacon reading (raw scan record, UUID, major, minor, measured power, RSSI,
 * timestamp and region) and passes it between Android components as a Parcelable. The full
 * constructor fills the fields from a scan. The Parcel constructor and writeToParcel must read and
 * write the same fields in the same order, and CREATOR ties the two together. The own-tag flag,
 * Eddystone telemetry and service packet are set afterwards through setters and are not written to
 * the parcel, so a copy rebuilt from a parcel has them at their defaults. matches() tests the
 * beacon against a region filter in which null parts act as wildcards.
 */
package veltafen.SDK.Beacons;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.os.Parcel;
import android.os.Parcelable;

import com.neovisionaries.bluetooth.ble.advertising.EddystoneTLM;

import veltafen.SDK.VeltafenDevice.Region;

public class iBeacon implements Parcelable  {

	private static final long serialVersionUID = 1L;

	public iBeacon(byte[] scanRecord, CBeacon cbeacon, String mUUID, String name, String macAddress, int major, int minor,
			int measuredPower, int rssi,long time, Region region, String type) {

		this.scanRecord =scanRecord;
		this.cbeacon = cbeacon;
		this.mUUID = mUUID;
		this.name = name;
		this.macAddress = macAddress;
		this.major = major;
		this.minor = minor;
		this.measuredPower = measuredPower;
		this.rssi = rssi;
		this.timeStamp = time;
		this.type = type;
		// A null region keeps the "Default" region from the field initializer, because field
		// initializers run before this constructor body.
		if (region != null) {
			this.region = region;
		}
	}

    public iBeacon(Parcel in) {

    	// Reads must mirror writeToParcel field for field; moving or adding a field on one side
    	// only shifts every later value.
    	cbeacon = in.readParcelable(CBeacon.class.getClassLoader());
		scanRecord = in.createByteArray();
    	mUUID = in.readString();
    	name = in.readString();
    	macAddress = in.readString();
    	major = in.readInt();
    	minor = in.readInt();
    	measuredPower = in.readInt();
    	rssi = in.readInt();
    	timeStamp = in.readLong();
    	type = in.readString();
    	region = in.readParcelable(Region.class.getClassLoader());

	}

	private CBeacon cbeacon;
    private byte[] scanRecord;
	private String mUUID = null;
	private String name;
	private String macAddress;
	private int major = -99;
	private int minor = -99;
	private int measuredPower = -99;
	private long timeStamp = 0;
	private int rssi;
	private String type;
	private Region region = new Region("Default", null, null, null);
	private boolean isOwnTag = false;
	private EddystoneTLM eddystoneTLM;
	private byte[] servicePacket;
	
	public boolean isOwnTag() {
		return isOwnTag;
	}

	public void setOwnTag(boolean isOwnTag) {
		this.isOwnTag = isOwnTag;
	}

	public byte[] getServicePacket() {
		return servicePacket;
	}

	public void setServicePacket(byte[] servicePacket) {
		this.servicePacket = servicePacket;
	}

	public EddystoneTLM getEddystoneTLM() {
		return eddystoneTLM;
	}

	public void setEddystoneTLM(EddystoneTLM eddystoneTLM) {
		this.eddystoneTLM = eddystoneTLM;
	}

	public CBeacon getCbeacon() {
		return cbeacon;
	}

	public void setCbeacon(CBeacon cbeacon) {
		this.cbeacon = cbeacon;
	}

	public byte[] getScanRecord() {
        return scanRecord;
    }

    public String getUUID() {
		return mUUID;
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

	public String getBeaconType() {
		return type;
	}

	public long getTimeStamp(){ return timeStamp; }

	public Region getRegion() {
		return region;
	}

	/**
	 * Looks up the device by the stored MAC address through the default adapter, and returns null
	 * when the phone has no Bluetooth adapter.
	 */
	public BluetoothDevice getDevice() {
		BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		if (mBluetoothAdapter != null) {
			return BluetoothAdapter.getDefaultAdapter().getRemoteDevice(getMacAddress());
		} else {
			return null;
		}
	}

	/**
	 * A null UUID, major or minor in the region matches anything. The region UUID is lowercased
	 * but this beacon's UUID is compared as stored, so it must already be lowercase. For example,
	 * a region with UUID "AB12...", major 3 and a null minor matches a beacon with UUID "ab12...",
	 * major 3 and any minor.
	 */
	public boolean matches(Region region) {
		String uuid = region.getUuid();
		Integer major = region.getMajor();
		Integer minor = region.getMinor();

		if((uuid == null || getUUID().equals(region.getUuid().toLowerCase())) &&
				(major == null || getMajor() == region.getMajor()) &&
				(minor == null || getMinor() == region.getMinor())
			) {
			return true;
		}else {
			return false;
		}
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {

		// This order is the wire format that iBeacon(Parcel) reads back.
		out.writeParcelable(cbeacon,flags);
		out.writeByteArray(scanRecord);
		out.writeString(mUUID);
		out.writeString(name);
		out.writeString(macAddress);
		out.writeInt(major);
		out.writeInt(minor);
		out.writeInt(measuredPower);
		out.writeInt(rssi);
		out.writeLong(timeStamp);
		out.writeString(type);
		out.writeParcelable(region,flags);
	
	}

	@Override
	public int describeContents() {
		return 0;
	}

	public static final Parcelable.Creator<iBeacon> CREATOR = new Parcelable.Creator<iBeacon>() {

		@Override
		public iBeacon createFromParcel(Parcel in) {

			return new iBeacon(in);
		}

		@Override
		public iBeacon[] newArray(int size) {

			return new iBeacon[size];
		}
	};
}
