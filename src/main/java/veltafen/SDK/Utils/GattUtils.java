package veltafen.SDK.Utils;

import android.bluetooth.BluetoothGattCharacteristic;

public class GattUtils {

    /**
     * Reads a little-endian integer of the given BluetoothGattCharacteristic format (FORMAT_UINT8,
     * FORMAT_SINT16, ...) at offset, as BluetoothGattCharacteristic.getIntValue does. The low
     * nibble of the format is the size in bytes; null when the value is too short.
     */
    public static Integer getIntValue(byte[] value, int formatType, int offset) {
        int size = formatType & 0xF;
        if (value == null || offset < 0 || offset + size > value.length) {
            return null;
        }
        int result = 0;
        for (int i = size - 1; i >= 0; i--) {
            result = (result << 8) | (value[offset + i] & 0xFF);
        }
        switch (formatType) {
            case BluetoothGattCharacteristic.FORMAT_SINT8:
            case BluetoothGattCharacteristic.FORMAT_SINT16:
                int bits = size * 8;
                return (result << (32 - bits)) >> (32 - bits);
            case BluetoothGattCharacteristic.FORMAT_UINT8:
            case BluetoothGattCharacteristic.FORMAT_UINT16:
            case BluetoothGattCharacteristic.FORMAT_UINT32:
            case BluetoothGattCharacteristic.FORMAT_SINT32:
                return result;
            default:
                return null;
        }
    }
}
