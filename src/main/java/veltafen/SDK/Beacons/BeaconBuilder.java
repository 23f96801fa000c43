/*
 * Turns one scan result into beacon objects. buildBeacon picks the route: a library-parsed IBeacon
 * goes through BuildiBeacon, and otherwise buildCbeacon decodes VeltaFen manufacturer data at
 * fixed offsets from constants.INDEX into a CBeacon. Small lookup helpers turn packed bits and
 * bytes into display text for TX power, interval and colour. getBeaconType classifies a record by
 * its header bytes, and getBatteryVoltage and getDistance derive numbers. Every method is static
 * and the class has no fields, so no state carries between calls.
 */
package veltafen.SDK.Beacons;

import com.google.common.hash.HashCode;
import com.neovisionaries.bluetooth.ble.advertising.IBeacon;

import veltafen.SDK.VeltafenDevice.Region;
import veltafen.SDK.Utils.Logger;
import veltafen.SDK.Utils.Utlis;
import veltafen.SDK.Utils.constants;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.Locale;

public class BeaconBuilder {
	/**
	 * Returns an iBeacon when ib is non-null, else a CBeacon for VeltaFen manufacturer data, else
	 * null. Callers must check the runtime type.
	 */
	public static Object buildBeacon(String macAddress, String name, int rssi, byte[] scanRecord, CBeacon cb, IBeacon ib, Region r,String BeaconType){
		Object result = null;
		// When ib is present the result is an iBeacon even if cb is null; cb is only forwarded,
		// and BuildiBeacon replaces it unless BeaconType is the VeltaFen label.
		if (ib != null)
			result = BuildiBeacon(macAddress, name, rssi, scanRecord, ib, cb,r,BeaconType);
		else{
			// Reaching here means no IBeacon was parsed, so a null from buildCbeacon leaves the
			// result null.
			CBeacon cbeacon = buildCbeacon(macAddress, name, rssi, scanRecord);
			if (cbeacon != null){

				// Logs the raw record with ':' separators and then every decoded field under one
				// tag, between a Start line and an End line.
				Logger.LOG("Cbeacon_debug", "Start");
				Logger.LOG("Cbeacon_debug","Raw:"+Utlis.byteArrayToHex(scanRecord, ":", true));
				Logger.LOG("Cbeacon_debug","getColor:"+cbeacon.getColor());
				Logger.LOG("Cbeacon_debug","getTxPower:"+cbeacon.getTxPower());
				Logger.LOG("Cbeacon_debug","getTxInterval:"+cbeacon.getTxInterval());
				Logger.LOG("Cbeacon_debug","getFirmWareInfo:"+cbeacon.getFirmWareInfo());
				Logger.LOG("Cbeacon_debug","getGetBatteryVoltage:"+cbeacon.getGetBatteryVoltage());
				Logger.LOG("Cbeacon_debug","getGetCoreTemperature:"+cbeacon.getGetCoreTemperature());
				Logger.LOG("Cbeacon_debug","getHardWareInfo:"+cbeacon.getHardWareInfo());
				Logger.LOG("Cbeacon_debug","getMAC:"+cbeacon.getMAC());
				Logger.LOG("Cbeacon_debug","getRemainingLife:"+cbeacon.getRemainingLife());
				Logger.LOG("Cbeacon_debug","getRunHours:"+cbeacon.getRunHours());
				Logger.LOG("Cbeacon_debug","isConnectable:"+cbeacon.isConnectable());
				Logger.LOG("Cbeacon_debug","isMovementDetect:"+cbeacon.isMovementDetect());
				Logger.LOG("Cbeacon_debug","isSOsTriggered:"+cbeacon.isSOsTriggered());
				Logger.LOG("Cbeacon_debug", "End");
				result = cbeacon;
			}
		}
		return result;
	}

	public static CBeacon buildCbeacon(String macAddress, String name, int rssi, byte[] scanRecord){

		// A byte 1 of -1 is 0xFF, the Bluetooth AD type for manufacturer-specific data, and both
		// company ID bytes must also match. Every later read uses a fixed index, so the record
		// must be at least as long as the largest index in constants.INDEX.
		if (scanRecord[1] == -1 && (scanRecord[constants.INDEX.COMPANY_ID[0]] == constants.VELTAFEN_COMPANY_ID[0] &&
				scanRecord[constants.INDEX.COMPANY_ID[1]] == constants.VELTAFEN_COMPANY_ID[1])){

			// Masking with 0xff reads the byte as unsigned 0..255, so a stored -12 gives 244
			// months.
			int months_remaining = scanRecord[constants.INDEX.REMAINING_LIFE_ID] & 0xff;
			// The version text is two unsigned bytes joined by a dot: bytes 0x01 and 0x0A give
			// "1.10", not "1.1".
			String FirmWareInfo= (scanRecord[constants.INDEX.FIRMWARE_INFO[0]] & 0xff) + "." +
					(scanRecord[constants.INDEX.FIRMWARE_INFO[1]] & 0xff);
			String HardWareInfo= (scanRecord[constants.INDEX.HARDWARE_INFO[0]] & 0xff) + "." +
					(scanRecord[constants.INDEX.HARDWARE_INFO[1]] & 0xff);

			// This is a big-endian 16-bit value in hundredths of a volt: bytes 0x01 and 0x4A give
			// 256 + 74 = 330, and 330 / 100 is 3.3.
			int BatteryVoltageInt = ((scanRecord[constants.INDEX.VOLTAGE[0]] & 0xff) << 8) +(scanRecord[constants.INDEX.VOLTAGE[1]] & 0xff);
			double BatteryVoltage = Utlis.round((BatteryVoltageInt/100d), 2);
			// Uses the same big-endian unsigned layout as the voltage, with no scaling: bytes 0x02
			// and 0x00 give 512 hours.
			int RunHoursInt = ((scanRecord[constants.INDEX.RUN_HOURS[0]] & 0xff) << 8) +(scanRecord[constants.INDEX.RUN_HOURS[1]] & 0xff);

			// The byte is not masked, so it stays signed and 0xFB reads as -5.0; the value is
			// always a whole number.
			double temperature = (double)scanRecord[constants.INDEX.TEMPERATURE];
			// Color Info 

			String BeaconColor = getColor((scanRecord[constants.INDEX.COLOR] & 0xff));
			// Flagged Status
			byte flag = scanRecord[constants.INDEX.STATUS_BYTE_1];
			// The second status byte packs two 3-bit fields: bits 0 to 2 select the TX power and
			// bits 3 to 5 the advertising interval.
			byte TxInfo = scanRecord[constants.INDEX.STATUS_BYTE_2];
			
			// The result is negated, so the beacon counts as connectable when bit 0 of the first
			// status byte is reported clear.
			boolean isConnectable = !Utlis.isBitSet(flag, 0);
			boolean isMovementDetect =Utlis.isBitSet(flag, 1);
			boolean isRSVD =Utlis.isBitSet(flag, 2);
			boolean isSOsTriggered =Utlis.isBitSet(flag, 3);
			boolean isTemperatureBit =Utlis.isBitSet(flag, 4);
			boolean horizontalOrientation =Utlis.isBitSet(flag, 5);
			boolean verticalOrientation =Utlis.isBitSet(flag, 6);
			
			// The bits are passed low to high, and getTxPower itself reorders them most
			// significant first.
			String TxPower = getTxPower(Utlis.getBit(TxInfo, 0), Utlis.getBit(TxInfo, 1), Utlis.getBit(TxInfo, 2));
			String TxInterval = getTxInterval(Utlis.getBit(TxInfo, 3), Utlis.getBit(TxInfo, 4), Utlis.getBit(TxInfo, 5));
			// Stores the whole record as hex with no separator, kept as the CBeacon's raw data.
			String RAW = Utlis.byteArrayToHex(scanRecord,"",false);

			return new CBeacon(isSOsTriggered,isConnectable,isMovementDetect,
					horizontalOrientation,verticalOrientation,BatteryVoltage,temperature,
					months_remaining,RunHoursInt,macAddress,HardWareInfo,BeaconColor,FirmWareInfo,rssi,RAW,TxPower,TxInterval);

		}
		// A record that is not VeltaFen manufacturer data gives null, which buildBeacon treats as
		// no beacon.
		return null;
	}
	
	/**
	 * Builds a key from the three bits, most significant (Bit2) first, and maps it to a label. For
	 * example, Bit0 = 1, Bit1 = 0 and Bit2 = 1 give "1,0,1", which is "-12 dBm". An argument other
	 * than 0 or 1 matches no case and returns "unknown".
	 */
	public static String getTxPower(int Bit0,int Bit1,int Bit2){
		String result = "unknown";
		String bits = Bit2+","+Bit1+","+Bit0;
		switch (bits) {
		case "0,0,0":
			result = "N/A";
			break;
		case "0,0,1":
			result = "4 dBm";
			break;
		case "0,1,0":
			result = "0 dBm";
			break;
		case "0,1,1":
			result = "-3 dBm";
			break;
		case "1,0,0":
			result = "-9 dBm";
			break;
		case "1,0,1":
			result = "-12 dBm";
			break;
		case "1,1,0":
			result = "-15 dBm";
			break;			
		case "1,1,1":
			result = "-18 dBm";
			break;
		default:
			break;
		}
		return result;
	}
	/**
	 * Uses the same key scheme as getTxPower: Bit0 = 0, Bit1 = 1 and Bit2 = 1 give "1,1,0", which
	 * is "1.1s - 2s", and all zeros give "N/A".
	 */
	public static String getTxInterval(int Bit0,int Bit1,int Bit2){
		String result = "unknown";
		String bits = Bit2+","+Bit1+","+Bit0;
		switch (bits) {
		case "0,0,0":
			result = "N/A";
			break;
		case "0,0,1":
			result = "100ms";
			break;
		case "0,1,0":
			result = "200ms";
			break;
		case "0,1,1":
			result = "300ms";
			break;
		case "1,0,0":
			result = "400ms - 500ms";
			break;
		case "1,0,1":
			result = "600ms - 1s";
			break;
		case "1,1,0":
			result = "1.1s - 2s";
			break;			
		case "1,1,1":
			result = "2.1s - 5s";
			break;
		default:
			break;
		}
		return result;
	}

	/**
	 * Prints the stack trace and returns null if construction throws, so callers must handle null.
	 */
	public static AnyBeacon BuildAnyBeacon(String macAddress, String name, int rssi, byte[] scanRecord,String BeaconType) {
		try {
			return new AnyBeacon(rssi, macAddress, scanRecord, name, BeaconType);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}


	/**
	 * For the VeltaFen type the given CBeacon is kept and may be null. Otherwise the type is
	 * recomputed from the record and a placeholder CBeacon is built with zeros, "na" and a voltage
	 * from byte 2. BeaconType and ib must be non-null.
	 */
	public static veltafen.SDK.Beacons.iBeacon BuildiBeacon(String macAddress, String name, int rssi, byte[] scanRecord,IBeacon ib,CBeacon cBeacon, Region region,String BeaconType) {
		CBeacon cBeaconR = cBeacon;
		String beacon_type = BeaconType;
		if (BeaconType.equals(Beacon.BEACON_TYPE_VELTAFEN_IBEACON)){
			cBeaconR = cBeacon;
		} else {
            // Passing true means a record that fails the VeltaFen test is labelled "Other iBeacon"
            // and never "Any Beacon".
            beacon_type = getBeaconType(scanRecord, true);
			cBeaconR = new CBeacon(false,
					false,
					false,
					false,
					false,
					getBatteryVoltage(scanRecord),//BatteryVoltage
					0,
					0,
					0,
					macAddress,
					"na", 
					"na",
					"na",
					rssi,
					Utlis.byteArrayToHex(scanRecord,"",false),//RAW
					"na","na");
		}

		// UUID, major, minor and power come from the library-parsed IBeacon rather than the raw
		// bytes, and the time stamp is taken at this call.
		return new iBeacon(scanRecord, cBeaconR, ib.getUUID().toString(), name, macAddress,ib.getMajor(), ib.getMinor(), ib.getPower(), rssi, System.currentTimeMillis(),region, beacon_type);
	}

	private static double getBatteryVoltage(byte[] scanRecord) {
		// Byte 2 is read unsigned and scaled linearly, so 0 maps to 0 V and 255 to 3.6 V. For
		// example, 128 gives 128 × 3.6 / 255 = 1.807..., which is formatted as "1.81" and parsed
		// back to 1.81.
		double VolLevel = (double) (scanRecord[2] & 0xff);
		// English symbols keep '.' as the decimal separator; a comma from another locale would
		// make Double.valueOf throw NumberFormatException.
		DecimalFormat df = (DecimalFormat) NumberFormat.getNumberInstance(Locale.ENGLISH);
		df.applyPattern("###.##");
		double BatteryVol = VolLevel * 3.6 / 255.0;
		BatteryVol = Double.valueOf(df.format(BatteryVol));
		return BatteryVol;
	}

	/**
	 * VeltaFen needs an iBeacon marker plus bytes 0 and 1 equal to 0x03,0x08 and byte 3 in {0x62,
	 * 0x42, 0x63, 0x43}. Both branches return the same text.
	 */
	public static String getBeaconType(byte[] scanRecord,boolean includeOtherBeacons){
		if (isIbeacon(scanRecord) && scanRecord[0] == 0x03 && scanRecord[1] == 0x8 && (scanRecord[3] == 0x62 || scanRecord[3] == 0x42))
			return "VeltaFen iBeacon";
		else if (isIbeacon(scanRecord) && scanRecord[0] == 0x03 && scanRecord[1] == 0x8 && (scanRecord[3] == 0x63 || scanRecord[3] == 0x43))
			return "VeltaFen iBeacon";
		else{
			// Any record that misses the VeltaFen test, whether it is an iBeacon or not, falls
			// through to here, so with true even a non-iBeacon is called "Other iBeacon".
			if (includeOtherBeacons)
				return "Other iBeacon";
			else{
				return "Any Beacon";
			}
		}
	}

	/**
	 * Computes 10^((txPower - rssi) / 20). Equal values give 1, and each 20 dB weaker rssi
	 * multiplies the result by 10. For example, txPower -59 and rssi -79 give 10^1 = 10.
	 */
	static double getDistance(int rssi, int txPower) {
		return Math.pow(10d, ((double) txPower - rssi) / (10 * 2));
	}

	/**
	 * Looks for the bytes 0x02, 0x15 at any offset. The loop stops 15 bytes short of the end, so a
	 * record of 15 bytes or fewer always gives false.
	 */
	private static boolean isIbeacon(byte[] scanRecord) {
		int startByte = 0;
		boolean patternFound = false;
		while (startByte < scanRecord.length - 15) {

			if (((int) scanRecord[startByte + 0] & 0xff) == 0x02 && // 
					((int) scanRecord[startByte + 1] & 0xff) == 0x15) {
				// yes! This is an iBeacon
				patternFound = true;
				break;
			}
			startByte++;
		}
		return patternFound;
	}

	private static BaseiBeacon BuildBaseiBeacon(String macAddress, String name, int rssi, byte[] scanRecord,String BeaconType) {
		int startByte = 0;
		boolean patternFound = false;

		while (startByte < scanRecord.length - 9) {
			// Matches an AD structure of length 26 (0x1A) at startByte + 3, followed by type 0xFF,
			// the bytes 0x4C 0x00, and then 0x02 0x15.
			if (scanRecord[startByte + 3] == (byte)26 &&
					((scanRecord[startByte + 4] & 0xff) == 0xff) &&
					((scanRecord[startByte + 5] & 0xff) == 0x4c) &&
					((scanRecord[startByte + 6] & 0xff) == 0x00) &&
					((scanRecord[startByte + 7] & 0xff) == 0x02) &&
					((scanRecord[startByte + 8] & 0xff) == 0x15)) {
				// yes! This is an iBeacon
				patternFound = true;
				break;
			}
			startByte++;
		}

		// If this is not an iBeacon, return "null" and get out.
		if (!patternFound) {
			return null;
		}

		// HashCode.toString gives two lowercase hex digits per byte, so byte i starts at character
		// 2i. start therefore points at the 16-byte UUID that follows 0x02 0x15 at +7 and +8, and
		// the 32 digits are split 8-4-4-4-12.
		String hex = (HashCode.fromBytes(scanRecord).toString());
		int start = (startByte + 9) * 2;
		String hexString = hex.substring(start, start + 8) + "-"
				+ hex.substring(start + 8, start + 12) + "-"
				+ hex.substring(start + 12, start + 16) + "-"
				+ hex.substring(start + 16, start + 20) + "-"
				+ hex.substring(start + 20, start + 32);

		// The UUID fills +9 to +24, so major is bytes +25 and +26 read big-endian: 0x01, 0x02
		// gives 1 × 256 + 2 = 258.
		int major = Utlis.unsignedByteToInt(scanRecord[startByte + 25]) * 256 + Utlis.unsignedByteToInt(scanRecord[startByte + 26]); // major is the 2 byte number right before the 2-byte minor
		int minor = Utlis.unsignedByteToInt(scanRecord[startByte + 27]) * 256 + Utlis.unsignedByteToInt(scanRecord[startByte + 28]); // minor is the 2 byte number right before the iBeacon data ends

		byte calibratedTx = scanRecord[startByte + 29]; // warning: this is signed byte, so its value must be between
		// +127 and -128 units.

		return new BaseiBeacon(hexString, name, macAddress, major, minor, calibratedTx, rssi,BeaconType);
	}

	/**
	 * Only inputs 0 to 3 have their own colour. Every other value, including the 4 to 255 that
	 * buildCbeacon can pass, gives "Orange".
	 */
	public static String getColor(int Input){
		String result = "Orange";
		switch (Input) {
		case 0:
			result = "Black";
			break;
		case 1:
			result = "White";
			break;
		case 2:
			result = "Blue";
			break;
		case 3:
			result = "Green";
			break;
		default:
			result = "Orange";
			break;
		}
		return result;
	}
}
