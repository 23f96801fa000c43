package veltafen.SDK.VeltafenDevice;

import static com.veltafen.beaconmanager.AndroidHost.bytes;
import static com.veltafen.beaconmanager.AndroidHost.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.AdvertiseData;

import com.veltafen.beaconmanager.AndroidHost;
import com.veltafen.beaconmanager.StartApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.List;

import veltafen.SDK.Beacons.iBeacon;
import veltafen.SDK.SMS.Decrypt;

/**
 * The SDK's own calls: region monitoring, the location-bound SMS code and the phone as a beacon.
 */
@RunWith(RobolectricTestRunner.class)
public class SdkCallsTest {

    static final String MAC = "AA:BB:CC:DD:EE:77";
    /** An iBeacon of the "Office" region of assets/Regions.json (any major and minor). */
    static final byte[] OFFICE = bytes("0201061AFF4C000215 E2C56DB5DFFB48D2B060D0F5A71096E0 0003 0004 C5");

    static class Events implements VeltafenDeviceManager.IBeaconsInRegionListener {
        final List<String> seen = new ArrayList<>();

        @Override public void onError(int error) { seen.add("error " + error); }
        @Override public void IBeaconsInRegion(Collection<iBeacon> beacons, Region region) { seen.add("in " + region.getName() + " " + beacons.size()); }
        @Override public void didExitRegion(Region region) { seen.add("exit " + region.getName()); }
        @Override public void didEnterRegion(Region region) { seen.add("enter " + region.getName()); }
    }

    @Test
    public void regionMonitoringReportsEnterInRegionAndExit() {
        AndroidHost.reset();
        StartApp.deviceWithBluetooth(true);
        Events events = new Events();
        Region office = new Region("Office", "e2c56db5-dffb-48d2-b060-d0f5a71096e0", null, null);
        VeltafenDeviceManager.getInstance(RuntimeEnvironment.getApplication()).startiBeaconScan(events, office, 2);
        waitFor(AndroidHost::scanning, 100);
        waitFor(() -> {
            AndroidHost.advertise(MAC, -50, OFFICE);
            return events.seen.contains("enter Office") && events.seen.contains("in Office 1");
        }, 200);
        waitFor(() -> events.seen.contains("exit Office"), 500);
        assertEquals(events.seen.indexOf("exit Office"), events.seen.lastIndexOf("exit Office"));
    }

    @Test
    public void smsCodeIsDecryptedInsideARegionOfRegionsJson() {
        AndroidHost.reset();
        StartApp.deviceWithBluetooth(true);
        int[] code = {0};
        new Decrypt(RuntimeEnvironment.getApplication()).lbaDecrypt("1234", "user0042", 7, new Decrypt.DecryptListener() {
            @Override public void onDecryptionDone(int verificationCode) { code[0] = verificationCode; }
            @Override public void onDecryptError(int errorCode, String message) { code[0] = -1; }
        });
        waitFor(AndroidHost::scanning, 100);
        waitFor(() -> {
            AndroidHost.advertise(MAC, -50, OFFICE);
            return code[0] != 0;
        }, 200);
        int day = Calendar.getInstance().get(Calendar.DAY_OF_MONTH);
        assertEquals(1234 + 0x96E0 + 42 + 7 + day, code[0]);
    }

    @Test
    public void phoneAdvertisesItsCodeAsABeaconAndStopsAfterItsTime() {
        AndroidHost.reset();
        StartApp.deviceWithBluetooth(true);
        Region site = new Region("Office", "e2c56db5-dffb-48d2-b060-d0f5a71096e0", null, null);
        BeaconBroadcastManager phone = new BeaconBroadcastManager("123456789", 0x42, site, RuntimeEnvironment.getApplication());
        List<String> events = new ArrayList<>();
        phone.setAdvertiseListener(new BeaconBroadcastManager.AdvertiseListener() {
            @Override public void onAdvertiseStart() { events.add("start"); }
            @Override public void onAdvertiseStop() { events.add("stop"); }
            @Override public void onError(int error, String msg) { events.add(msg); }
        });
        phone.startAdvertising(3);
        waitFor(() -> events.contains("start"));
        AdvertiseData data = shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeAdvertiser()).getLastAdvertisingData();
        byte[] frame = data.getManufacturerSpecificData().get(76);
        assertArrayEquals(bytes("0215"), Arrays.copyOfRange(frame, 0, 2));
        assertArrayEquals(bytes("AAAAAAAAB5"), Arrays.copyOfRange(frame, 18, 23));
        // identity (10 hex digits) and company (2) sit between two single random digits
        String hex = veltafen.SDK.Utils.Utlis.byteArrayToHex(Arrays.copyOfRange(frame, 2, 18), "", false).replace(" ", "").toLowerCase();
        assertEquals(Long.toHexString(123456789L), hex.substring(1, 11).replaceFirst("^0+", ""));
        assertEquals("42", hex.substring(12, 14));
        int sms = Integer.parseInt(hex.substring(14, 18), 16);
        assertEquals(Decrypt.code, "" + sms);
        int day = Calendar.getInstance().get(Calendar.DATE);
        assertEquals(sms + 0x96E0 + 6789 + 0x42 + day, Integer.parseInt(hex.substring(18, 24), 16));

        waitFor(() -> events.contains("stop"), 1000);
        assertTrue(events.indexOf("stop") > events.indexOf("start"));
    }
}
