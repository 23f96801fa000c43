/*
 * Scans are fed by AndroidHost.advertise and the results are read through each API's listener. The
 * covered calls are region monitoring through VeltafenDeviceManager, Decrypt's region-bound code,
 * BeaconBroadcastManager's advertising frame and timed stop, and its HTTPS request. regionThreads
 * finds the scan service's RegionMonitoringThread instances, so tests can check that the threads a
 * scan starts are also ended. Each test begins with AndroidHost.reset and Bluetooth on.
 */
package veltafen.SDK.VeltafenDevice;

import static com.veltafen.beaconmanager.AndroidHost.bytes;
import static com.veltafen.beaconmanager.AndroidHost.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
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
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

import standins.SmsServer;
import veltafen.SDK.Beacons.iBeacon;
import veltafen.SDK.SMS.Decrypt;

/**
 * The SDK's own calls: region monitoring, the location-bound SMS code and the phone as a beacon
 * (advertising, and its SMS request to the stand-in SMS server).
 */
@RunWith(RobolectricTestRunner.class)
public class SdkCallsTest {

    static final String MAC = "AA:BB:CC:DD:EE:77";
    /** An iBeacon of the "Office" region of assets/Regions.json (any major and minor). */
    static final byte[] OFFICE = bytes("0201061AFF4C000215 E2C56DB5DFFB48D2B060D0F5A71096E0 0003 0004 C5");

    /**
     * Each callback appends one line, such as "enter Office" or "in Office 1" (region name and
     * beacon count), so tests can check both order and repeats.
     */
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
        Set<Thread> earlier = regionThreads();
        Events events = new Events();
        Region office = new Region("Office", "e2c56db5-dffb-48d2-b060-d0f5a71096e0", null, null);
        VeltafenDeviceManager.getInstance(RuntimeEnvironment.getApplication()).startiBeaconScan(events, office, 2);
        waitFor(AndroidHost::scanning, 100);
        // The packet is sent inside the condition, so the beacon is advertised on every poll until
        // both callbacks have arrived or the limit of 200 runs out.
        waitFor(() -> {
            AndroidHost.advertise(MAC, -50, OFFICE);
            return events.seen.contains("enter Office") && events.seen.contains("in Office 1");
        }, 200);
        // Once no more packets arrive the beacon is gone and the region is exited. indexOf equal
        // to lastIndexOf shows that the exit was reported only once.
        waitFor(() -> events.seen.contains("exit Office"), 500);
        assertEquals(events.seen.indexOf("exit Office"), events.seen.lastIndexOf("exit Office"));

        // the scan service stopped by the system ends its region monitoring
        Set<Thread> started = regionThreads();
        // Removing the threads that were alive before the scan leaves only those this scan
        // created.
        started.removeAll(earlier);
        assertFalse(started.isEmpty());
        // Stopping the service here plays the part of the system stopping it. The wait ends only
        // when every thread the scan created has died.
        RuntimeEnvironment.getApplication().stopService(new android.content.Intent(RuntimeEnvironment.getApplication(),
                veltafen.SDK.Service.veltafenScanService.class));
        waitFor(() -> started.stream().noneMatch(Thread::isAlive));
    }

    @Test
    public void regionsMatchOnTheirMajorAndAnAddedRegionIsMonitoredToo() {
        AndroidHost.reset();
        StartApp.deviceWithBluetooth(true);
        Events events = new Events();
        String uuid = "e2c56db5-dffb-48d2-b060-d0f5a71096e0";
        VeltafenDeviceManager manager = VeltafenDeviceManager.getInstance(RuntimeEnvironment.getApplication());
        // The third Region argument is the major, and null there accepts any major, as Site below
        // shows. Office and Lab share the UUID but differ in major.
        manager.startiBeaconScan(events, new ArrayList<>(Arrays.asList(new Region("Office", uuid, 3, null), new Region("Lab", uuid, 9, null))));
        waitFor(AndroidHost::scanning, 100);
        waitFor(() -> {
            AndroidHost.advertise(MAC, -50, OFFICE);
            return events.seen.contains("enter Office");
        }, 200);
        // Site is added while the scan runs, so the running scan must start matching it without
        // being restarted.
        manager.addRegion(new Region("Site", uuid, null, 4));
        waitFor(() -> {
            AndroidHost.advertise(MAC, -50, OFFICE);
            return events.seen.contains("enter Site");
        }, 200);
        // The tag's major is Office's, so it must not have entered Lab. The message shows every
        // event if it did.
        assertFalse(events.seen.toString(), events.seen.contains("enter Lab"));
        // Site takes any major: a tag of major 9 enters Lab beside it, and the scan goes on
        waitFor(() -> {
            AndroidHost.advertise("AA:BB:CC:DD:EE:78", -50, bytes("0201061AFF4C000215 E2C56DB5DFFB48D2B060D0F5A71096E0 0009 0006 C5"));
            return events.seen.contains("enter Lab");
        }, 200);
        // The scan is still running after regions were entered and a region was added.
        waitFor(AndroidHost::scanning, 100);
    }

    @Test
    public void smsCodeIsDecryptedOnlyInsideARegionOfRegionsJson() {
        AndroidHost.reset();
        StartApp.deviceWithBluetooth(true);
        List<String> results = new ArrayList<>();
        Decrypt.DecryptListener listener = new Decrypt.DecryptListener() {
            @Override public void onDecryptionDone(int verificationCode) { results.add("" + verificationCode); }
            @Override public void onDecryptError(int errorCode, String message) { results.add(errorCode + " " + message); }
        };
        Set<Thread> earlier = regionThreads();
        // The first request sees only a beacon whose UUID belongs to no region of Regions.json, so
        // the error below is expected.
        new Decrypt(RuntimeEnvironment.getApplication()).lbaDecrypt("1234", "user0042", 7, listener);
        waitFor(AndroidHost::scanning, 100);
        waitFor(() -> {
            AndroidHost.advertise(MAC, -50, bytes("0201061AFF4C000215 11111111222233334444555555555555 0003 0004 C5"));
            return !results.isEmpty();
        }, 2000);
        assertEquals(Decrypt.ERROR_NOT_IN_AUTHORIZE_ZONE + " Un Authorize region", results.remove(0));
        // first holds the threads started for the first request. They are checked below to have
        // ended.
        Set<Thread> first = regionThreads();
        first.removeAll(earlier);

        // a user's retry comes at once; the stopped scan's region thread wakes up to a second later
        // and must leave the new scan's regions alone
        Decrypt decrypt = new Decrypt(RuntimeEnvironment.getApplication());
        decrypt.lbaDecrypt("1234", "user0042", 7, listener);
        waitFor(AndroidHost::scanning, 100);
        // The beacon is sent only after the first request's region thread has ended. The answer
        // that follows therefore shows that the old thread left the new scan's regions in place.
        waitFor(() -> first.stream().noneMatch(Thread::isAlive));
        waitFor(() -> {
            AndroidHost.advertise(MAC, -50, OFFICE);
            return !results.isEmpty();
        }, 200);
        int day = Calendar.getInstance().get(Calendar.DAY_OF_MONTH);
        // Worked example: 0x96E0 is 38624, so on the 15th of a month the expected code is 1234 +
        // 38624 + 42 + 7 + 15 = 39922.
        assertEquals("" + (1234 + 0x96E0 + 42 + 7 + day), results.remove(0));

        // the same request again, outside any region, gets its error too
        decrypt.lbaDecrypt("1234", "user0042", 7, listener);
        waitFor(AndroidHost::scanning, 100);
        waitFor(() -> {
            AndroidHost.advertise(MAC, -50, bytes("0201061AFF4C000215 11111111222233334444555555555555 0003 0004 C5"));
            return !results.isEmpty();
        }, 2000);
        // The two earlier answers were removed, so index 0 holds this third answer.
        assertEquals(Decrypt.ERROR_NOT_IN_AUTHORIZE_ZONE + " Un Authorize region", results.get(0));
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
        // The argument sets how long the phone advertises before it stops by itself, and the later
        // wait for "stop" relies on it.
        phone.startAdvertising(3);
        waitFor(() -> events.contains("start"));
        AdvertiseData data = shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeAdvertiser()).getLastAdvertisingData();
        byte[] frame = data.getManufacturerSpecificData().get(76);
        assertArrayEquals(bytes("0215"), Arrays.copyOfRange(frame, 0, 2));
        // Bytes 2 to 17 of the frame carry the 16 bytes that the lines below read as 32 hex
        // digits. Bytes 18 to 22 hold the fixed tail checked here.
        assertArrayEquals(bytes("AAAAAAAAB5"), Arrays.copyOfRange(frame, 18, 23));
        // identity (10 hex digits) and company (2) sit between two single random digits
        String hex = veltafen.SDK.Utils.Utlis.byteArrayToHex(Arrays.copyOfRange(frame, 2, 18), "", false).replace(" ", "").toLowerCase();
        assertEquals(Long.toHexString(123456789L), hex.substring(1, 11).replaceFirst("^0+", ""));
        assertEquals("42", hex.substring(12, 14));
        int sms = Integer.parseInt(hex.substring(14, 18), 16);
        assertEquals(Decrypt.code, "" + sms);
        // Calendar.DATE is the same field as DAY_OF_MONTH. The last six digits hold the sum that
        // the assertion spells out, including today's day.
        int day = Calendar.getInstance().get(Calendar.DATE);
        assertEquals(sms + 0x96E0 + 6789 + 0x42 + day, Integer.parseInt(hex.substring(18, 24), 16));

        waitFor(() -> events.contains("stop"), 1000);
        assertTrue(events.indexOf("stop") > events.indexOf("start"));

        // a company code below 0x10 still fills its two digits
        phone = new BeaconBroadcastManager("5073920418", 0x09, site, RuntimeEnvironment.getApplication());
        phone.startAdvertising(2);
        frame = shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeAdvertiser()).getLastAdvertisingData().getManufacturerSpecificData().get(76);
        hex = veltafen.SDK.Utils.Utlis.byteArrayToHex(Arrays.copyOfRange(frame, 2, 18), "", false).replace(" ", "").toLowerCase();
        assertEquals(Long.toHexString(5073920418L), hex.substring(1, 11).replaceFirst("^0+", ""));
        // 0x09 appears as "09", a leading zero followed by the digit, which keeps the SMS code
        // starting at digit 14.
        assertEquals("09", hex.substring(12, 14));
        // with no listener set it still stops after its time
        waitFor(() -> shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeAdvertiser()).getAdvertisementRequestCount() == 0, 1000);

        // a company code over one byte does not fit the frame's two digits
        try {
            new BeaconBroadcastManager("5073920418", 0x1000, site, RuntimeEnvironment.getApplication());
            // AssertionError is an Error, not a RuntimeException, so this catch does not swallow
            // it when the constructor accepts 0x1000.
            throw new AssertionError("company 0x1000 was taken");
        } catch (RuntimeException e) {
            assertEquals("companyId must be 0 - 255", e.getMessage());
        }
    }

    @Test
    public void phoneSendsItsCodeToTheSmsServerWhichChecksItsSite() throws Exception {
        AndroidHost.reset();
        // Setting the proxy properties sends the SDK's HTTPS connection to this local server. The
        // server's socket factory lets the handshake succeed.
        SmsServer server = new SmsServer("lcs.vendor.example", "e2c56db5-dffb-48d2-b060-d0f5a71096e0");
        System.setProperty("https.proxyHost", "127.0.0.1");
        System.setProperty("https.proxyPort", "" + server.port());
        // The previous factory is saved so that finally can restore it and clear the properties,
        // even if an assertion fails. Later tests then run on default networking.
        SSLSocketFactory trusted = HttpsURLConnection.getDefaultSSLSocketFactory();
        HttpsURLConnection.setDefaultSSLSocketFactory(server.sslContext().getSocketFactory());
        try {
            List<String> answers = new ArrayList<>();
            BeaconBroadcastManager.HttpRequestListener listener = new BeaconBroadcastManager.HttpRequestListener() {
                @Override public void onSuccess() { answers.add("sent"); }
                @Override public void onError(int code, String msg) { answers.add(code + " " + msg); }
            };
            new BeaconBroadcastManager("123456789", 0x42, new Region("Office", "e2c56db5-dffb-48d2-b060-d0f5a71096e0", null, null),
                    RuntimeEnvironment.getApplication()).sendOverInternet(listener);
            waitFor(() -> answers.size() == 1);
            new BeaconBroadcastManager("123456789", 0x42, new Region("Elsewhere", "11111111-2222-3333-4444-555555555555", null, null),
                    RuntimeEnvironment.getApplication()).sendOverInternet(listener);
            waitFor(() -> answers.size() == 2);
            // The first request, from the region whose UUID the server was given, is sent. The
            // second, from another UUID, is answered with code 7.
            assertEquals(Arrays.asList("sent", "7 Error:7"), answers);
        } finally {
            System.clearProperty("https.proxyHost");
            System.clearProperty("https.proxyPort");
            HttpsURLConnection.setDefaultSSLSocketFactory(trusted);
            server.stop();
        }
    }

    /** The scan service's region monitoring threads that are alive now. */
    static Set<Thread> regionThreads() {
        // getAllStackTraces gives a snapshot of the threads alive now. Filtering by simple class
        // name avoids referring to the thread class itself.
        Set<Thread> threads = new HashSet<>(Thread.getAllStackTraces().keySet());
        threads.removeIf(t -> !t.getClass().getSimpleName().equals("RegionMonitoringThread"));
        return threads;
    }
}
