/*
 * Holds one beacon's status and telemetry: alarm, movement and orientation flags, battery voltage,
 * temperature, remaining months, run hours, version strings, colour and radio settings.
 * BeaconBuilder fills it either from decoded manufacturer data or with placeholder values for
 * other iBeacons. After construction only the two orientation flags can change, through their
 * setters. It crosses process boundaries as a Parcelable: writeToParcel writes it and the Parcel
 * constructor rebuilds it through CREATOR.
 */
package veltafen.SDK.Beacons;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * Decoded VeltaFen telemetry, or placeholder values for other iBeacons. rssi and rawData are not
 * parceled, so after a Parcel round trip they read 0 and null.
 */
public class CBeacon implements Parcelable {
    /**
     * Beacon Is triggered or not
     */
    private boolean isSOsTriggered = false;
    private boolean isConnectable = false;
    private boolean isMovementDetect = false;
    private boolean horizontalOrientation = false;
    private boolean verticalOrientation = false;

    /**
     * Battery Voltage
     */
    private double BatteryVoltage = 0.0;

    /**
     * Core Temperature
     */
    private double CoreTemperature = 0.0;

    /**
     * Months Remaining
     */
    private int RemainingLife = 0;

    /**
     * Run Hours
     */
    private int RunHours = 0;

    /**
     * MAC Address of the beacon
     */
    private String MAC;

    /**
     * RSSI Number
     */
    private int rssi = 0;
    /**
     * Hex of the whole scan record with no separators, as BeaconBuilder passes it.
     */
    private String rawData;

    /**
     * Color of the beacon
     */
    private String Color= "na";

    /**
     * Hardware version
     */
    private String hardWareInfo;

    /**
     * Firmware version
     */
    private String FirmWareInfo = "na";

    /**
     * Holds a label such as "-12 dBm", "N/A" or "unknown", or "na" for placeholders; TxInterval
     * below follows the same pattern.
     */
    private String TxPower = "na";

    private String TxInterval = "na";


    /**
     * Arguments are positional and include five booleans in a row, so their order must match
     * exactly. Every field is assigned here, so the initial values above are replaced, even by
     * null.
     */
    public CBeacon(boolean isSOsTriggered, boolean isConnectable, boolean isMovementDetect,
			boolean horizontalOrientation, boolean verticalOrientation,
			double batteryVoltage, double coreTemperature, int remainingLife,
			int runHours, String mAC, String hardWareInfo, String color, String firmWareInfo, int rssi, String rawData, String TxPower, String TxInterval) {
		super();
		this.isSOsTriggered = isSOsTriggered;
		this.isConnectable = isConnectable;
		this.isMovementDetect = isMovementDetect;
		this.BatteryVoltage = batteryVoltage;
		this.horizontalOrientation = horizontalOrientation;
		this.verticalOrientation = verticalOrientation;
		this.CoreTemperature = coreTemperature;
		this.rssi = rssi;
		this.rawData = rawData;
		this.TxPower = TxPower;
		this.TxInterval = TxInterval;

		this.RemainingLife = remainingLife;
		this.RunHours = runHours;
		this.MAC = mAC;
		this.hardWareInfo = hardWareInfo;
		this.Color = color;
		this.FirmWareInfo = firmWareInfo;
	}
    public String getRawData() {
		return rawData;
	}

	public boolean isHorizontalOrientation() {
		return horizontalOrientation;
	}
	public void setHorizontalOrientation(boolean horizontalOrientation) {
		this.horizontalOrientation = horizontalOrientation;
	}
	public boolean isVerticalOrientation() {
		return verticalOrientation;
	}
	public void setVerticalOrientation(boolean verticalOrientation) {
		this.verticalOrientation = verticalOrientation;
	}
	public String getTxPower(){
		return TxPower;
	}

	public String getTxInterval(){
		return TxInterval;
	}


	public boolean isSOsTriggered(){
    	return isSOsTriggered;
    }

    public boolean isConnectable(){
    	return isConnectable;
    }

    public boolean isMovementDetect(){
    	return isMovementDetect;
    }

    /**
     * Volts: hundredths divided by 100 for decoded data, or byte 2 scaled into 0 to 3.6 for
     * placeholders.
     */
    public double getGetBatteryVoltage(){
    	return BatteryVoltage;
    }

    /**
     * Taken from one signed byte, so it is a whole number between -128 and 127, or 0 for
     * placeholders.
     */
    public double getGetCoreTemperature(){
    	return CoreTemperature;
    }

    public int getRemainingLife(){
    	return RemainingLife;
    }

    public int getRunHours(){
    	return RunHours;
    }

    public String getMAC(){
    	return MAC;
    }

    public String getHardWareInfo(){
    	return hardWareInfo;
    }

    public int getRssi(){
        return rssi;
    }

    public String getColor(){
    	return Color;
    }

    public String getFirmWareInfo(){
    	return FirmWareInfo;
    }

    /**
     * Returns null when the device has no Bluetooth adapter; getRemoteDevice throws
     * IllegalArgumentException if MAC is not a valid address.
     */
    public BluetoothDevice getDevice(){
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		if (adapter != null){
			return adapter.getRemoteDevice(MAC);
		}
		return null;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Booleans are written as single bytes, 1 or 0, and read back by testing for non-zero.
		dest.writeByte((byte) (isSOsTriggered ? 1 : 0));
		dest.writeByte((byte) (isConnectable ? 1 : 0));
		dest.writeByte((byte) (isMovementDetect ? 1 : 0));
		dest.writeByte((byte) (horizontalOrientation ? 1 : 0));
		dest.writeByte((byte) (verticalOrientation ? 1 : 0));
		dest.writeDouble(BatteryVoltage);
		dest.writeDouble(CoreTemperature);
		dest.writeInt(RemainingLife);
		dest.writeInt(RunHours);
		dest.writeString(MAC);
		dest.writeString(hardWareInfo);
		dest.writeString(Color);
		dest.writeString(FirmWareInfo);
		dest.writeString(TxPower);
		dest.writeString(TxInterval);
	}
	/**
	 * Reads the fields in exactly the order writeToParcel writes them. Adding a field means
	 * writing and reading it at the same position in both, or every later field is read from the
	 * wrong place.
	 */
	public CBeacon(Parcel in) {
		isSOsTriggered = in.readByte() != 0;
		isConnectable = in.readByte() != 0;
		isMovementDetect = in.readByte() != 0;
		horizontalOrientation = in.readByte() != 0;
		verticalOrientation = in.readByte() != 0;
		BatteryVoltage = in.readDouble();
		CoreTemperature = in.readDouble();
		RemainingLife = in.readInt();
		RunHours = in.readInt();
		MAC = in.readString();
		hardWareInfo = in.readString();
		Color = in.readString();
		FirmWareInfo = in.readString();
		TxPower = in.readString();
		TxInterval = in.readString();
	}

	/**
	 * Factory that Android uses to rebuild instances and arrays when reading a CBeacon from a
	 * Parcel.
	 */
	public static final Creator<CBeacon> CREATOR = new Creator<CBeacon>() {
		public CBeacon createFromParcel(Parcel in) {
			return new CBeacon(in);
		}

		public CBeacon[] newArray(int size) {
			return new CBeacon[size];
		}
	};
}
