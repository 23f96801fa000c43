/*
 * Checks how BeaconBuilder.buildBeacon turns a raw advertising record into a beacon object. An
 * iBeacon record, parsed beforehand with ADPayloadParser, yields an iBeacon with its identity
 * fields and a nested CBeacon. A manufacturer record in the second layout yields a CBeacon with
 * its status fields decoded. A record of neither kind yields null, and getBeaconType then gives a
 * type outside the prefix checked.
 */
package veltafen.SDK.Beacons;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.neovisionaries.bluetooth.ble.advertising.ADPayloadParser;
import com.neovisionaries.bluetooth.ble.advertising.ADStructure;
import com.neovisionaries.bluetooth.ble.advertising.IBeacon;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BeaconBuilderTest {

    /**
     * Spaces only group the fields for reading. They are removed before the hex is converted to
     * bytes.
     */
    static byte[] bytes(String hex) {
        return veltafen.SDK.Utils.UuidUtils.hexStringToByteArray(hex.replace(" ", ""));
    }

    /**
     * Returns the first IBeacon structure the parser finds in the record, or null if there is
     * none. Other structures, such as the flags, are skipped.
     */
    public static IBeacon parseIBeacon(byte[] record) {
        for (ADStructure s : ADPayloadParser.getInstance().parse(record)) {
            if (s instanceof IBeacon) return (IBeacon) s;
        }
        return null;
    }

    @Test
    public void iBeaconRecordGivesIBeaconWithItsFields() {
        byte[] record = bytes("0201061AFF4C000215 E2C56DB5DFFB48D2B060D0F5A71096E0 0102 0304 C5");
        // buildBeacon takes the parsed IBeacon as a separate argument besides the raw bytes, so
        // this test parses the record first.
        Object b = BeaconBuilder.buildBeacon("AA:BB:CC:DD:EE:01", "tag", -60, record, null,
                parseIBeacon(record), null, "Other iBeacon");
        iBeacon ib = (iBeacon) b;
        assertEquals("e2c56db5-dffb-48d2-b060-d0f5a71096e0", ib.getUUID());
        assertEquals(258, ib.getMajor());
        assertEquals(772, ib.getMinor());
        assertEquals(-59, ib.getMeasuredPower());
        assertEquals("Other iBeacon", ib.getBeaconType());
        // byte 2 (0x06) scaled to 3.6 V
        assertEquals(0.08, ib.getCbeacon().getGetBatteryVoltage(), 1e-9);
    }

    @Test
    public void veltafenManufacturerRecordGivesCBeacon() {
        // len, FF, company 36 03, bytes 4..10, months 11, flags 12 (movement+SOS), tx 13
        // (power 0,1,0 / interval 0,0,1), fw 14-15, hw 16-17, colour 18, volts 19-20, hours 21-22, temp 23
        byte[] record = bytes("17FF3603 00000000000000 0C 0A 0A 02 05 01 00 02 012C 0010 E9");
        // No parsed iBeacon is passed here, so buildBeacon has to recognise the CBeacon from the
        // raw record alone.
        Object b = BeaconBuilder.buildBeacon("AA:BB:CC:DD:EE:02", "", -70, record, null, null, null, "Any Beacon");
        CBeacon cb = (CBeacon) b;
        assertEquals(12, cb.getRemainingLife());
        assertTrue(cb.isConnectable());
        assertTrue(cb.isMovementDetect());
        assertTrue(cb.isSOsTriggered());
        assertEquals("0 dBm", cb.getTxPower());
        assertEquals("100ms", cb.getTxInterval());
        assertEquals("2.5", cb.getFirmWareInfo());
        assertEquals("1.0", cb.getHardWareInfo());
        assertEquals("Blue", cb.getColor());
        assertEquals(3.0, cb.getGetBatteryVoltage(), 1e-9);
        assertEquals(16, cb.getRunHours());
        assertEquals(-23.0, cb.getGetCoreTemperature(), 1e-9);
    }

    @Test
    public void recordThatIsNeitherGivesNull() {
        byte[] other = bytes("020106 0BFF 5900 0102030405060708 09 0A0B0C0D0E0F10");
        // Null rather than an exception marks a record that fits neither layout, so callers of
        // buildBeacon have to check for it.
        assertNull(BeaconBuilder.buildBeacon("AA:BB:CC:DD:EE:03", "", -80, other, null, null, null, "Any Beacon"));
        assertFalse(BeaconBuilder.getBeaconType(other, false).startsWith("VeltaFen"));
    }
}
