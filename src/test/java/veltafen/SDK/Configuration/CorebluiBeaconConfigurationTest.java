/*
 * Each test calls connect(), which clears the AndroidHost state, turns Bluetooth on, registers a
 * tag at MAC, builds the configuration with a fresh Reports and waits for the read-out. Reports
 * turns every callback into a short string in arrival order, so tests compare whole sequences. The
 * tag's writesTo and get show what the SDK wrote to each characteristic. The firmware tests record
 * the update listener's calls through a proxy and drive the DFU service with local broadcasts.
 */
package veltafen.SDK.Configuration;

import static com.veltafen.beaconmanager.AndroidHost.bytes;
import static com.veltafen.beaconmanager.AndroidHost.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.bluetooth.BluetoothAdapter;
import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.veltafen.beaconmanager.AndroidHost;
import com.veltafen.beaconmanager.StartApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import no.nordicsemi.android.dfu.DfuBaseService;
import standins.StandInTag;

/**
 * The SDK's GATT path (CorebluiBeaconConfiguration over VeltafenBeaconService) against the
 * stand-in tag: connect and read, write and verify after the reconnect, LED, buzzer and UART.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = StandInTag.class)
public class CorebluiBeaconConfigurationTest {

    static final String MAC = "C0:FF:EE:00:00:01";
    static final UUID TAG_UUID = UUID.fromString("e2c56db5-dffb-48d2-b060-d0f5a71096e0");

    /** What the SDK reported, in order. */
    public static class Reports implements CorebluiBeaconConfiguration.CallBack {
        /**
         * Strings such as "state=1" or "major=4660,minor=5" are appended in callback order. Tests
         * compare the list with List.of or search it with has.
         */
        public final List<String> events = new ArrayList<>();
        /**
         * Set by onTagInfoReady. connect() waits for it to be non-null as the sign that the
         * initial read-out has finished.
         */
        public CorebluiBeaconConfiguration.TagInfo info;
        /**
         * A value of -1 means no write answer has arrived yet. The write test waits for it to
         * change.
         */
        public int writeResponse = -1;

        void add(String e) {
            events.add(e);
        }

        public boolean has(String e) {
            return events.contains(e);
        }

        @Override public void onCharacteristicsWrite(CharacteristicsResponce r) { writeResponse = r.getWriteResponce(); add("write=" + writeResponse); }
        @Override public void onUuidReady(String uuid) { add("uuid=" + uuid); }
        @Override public void onMajorMinorReady(int major, int minor) { add("major=" + major + ",minor=" + minor); }
        @Override public void onIntervalReady(float interval) { add("interval=" + interval); }
        @Override public void onConnectTimeoutReady(int t) { add("connectable=" + t); }
        @Override public void onTagInfoReady(CorebluiBeaconConfiguration.TagInfo i) { info = i; add("info"); }
        @Override public void onTxPowerReady(int tx) { add("tx=" + tx); }
        @Override public void onRssiReady(int rssi) { add("rssi=" + rssi); }
        @Override public void onError(int error) { add("error=" + error); }
        @Override public void onStateChanged(int state) { add("state=" + state); }
        /**
         * Only the length of UART data is kept. This is enough to show that a 2-byte write went
         * out as 20 bytes and that a 2-byte notification arrived as 2.
         */
        @Override public void onUartRead(byte[] data) { add("uartRead=" + data.length); }
        @Override public void onUartWrite(byte[] data) { add("uartWrite=" + data.length); }
        /**
         * Both strings are dropped; only the fact that the call happened is recorded.
         */
        @Override public void onFirmwareUpdateAvailable(String a, String b) { add("ota"); }
    }

    /** A tag with UUID TAG_UUID, major 4660, minor 5, RSSI -59, interval 1.0 s, TX code 2, connectable 12. */
    public static StandInTag.Tag tag(String mac) {
        // Each set gives the bytes that a read of that characteristic returns. The values in the
        // javadoc are what the SDK reports for these bytes, as the first test asserts.
        return StandInTag.at(mac)
                .set("CONFIG_UUID_CHARACTERISTIC_UUID", bytes("E2C56DB5DFFB48D2B060D0F5A71096E0"))
                .set("CONFIG_MAJOR_MINOR_CHARACTERISTIC_UUID", bytes("1234 0005 C5 0A 02 0C"))
                .set("CONFIG_TAG_INFO_UUID", bytes("02 03 05 0A 03 1E 01"));
    }

    /**
     * JUnit creates a new instance for each test method, so reports starts empty and the tag and
     * config belong to one test only.
     */
    Reports reports = new Reports();
    StandInTag.Tag tag;
    CorebluiBeaconConfiguration config;

    void connect() {
        AndroidHost.reset();
        StartApp.deviceWithBluetooth(true);
        // The tag is registered before config.connect(), since the SDK reads its characteristics
        // during the connection.
        tag = tag(MAC);
        config = CorebluiBeaconConfiguration.getInstance(RuntimeEnvironment.getApplication(),
                BluetoothAdapter.getDefaultAdapter().getRemoteDevice(MAC), reports);
        config.connect();
        // onTagInfoReady is the last callback of the read-out in the order the first test checks,
        // so this wait covers the whole read-out.
        waitFor(() -> reports.info != null, 100);
    }

    @Test
    public void connectsAuthenticatesAndReadsTheTag() {
        connect();
        // Two state changes come before any value. tx=0 is what the SDK reports for the TX code 2
        // that the tag holds.
        assertEquals(List.of("state=1", "state=3", "major=4660,minor=5", "tx=0", "interval=1.0", "connectable=12",
                "rssi=-59", "uuid=" + TAG_UUID, "info"), reports.events);
        assertEquals("3.30", reports.info.getHardwareVersion());
        assertEquals("23.50A", reports.info.getTagVersion());
        // the key is the hidden "YOUR_AUTHENTICATION_KEY", which parses to no byte: zeros are sent
        assertArrayEquals(new byte[4], tag.writesTo("CONFIG_SECURITY_CODE_UUID").get(0));

        // a "dc" broadcast, as a configuration sends when it is destroyed, drops the link
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).sendBroadcast(new Intent("dc"));
        // After the broadcast the SDK reports state 0 through the same callback it uses for
        // connecting.
        waitFor(() -> reports.has("state=0"), 100);
    }

    @Test
    public void writesTheConfigurationAndVerifiesItAfterReconnecting() {
        connect();
        // Clearing the list leaves only the events of the write and of the re-read that follows
        // it.
        reports.events.clear();
        UUID newUuid = UUID.fromString("11111111-2222-3333-4444-555555555555");
        // These values come back after the reconnect as major 100, minor 200, RSSI -60, interval
        // 2.5 and connectable 24, as the sublist below shows.
        config.setiBeaconCharacteristic(new CorebluiBeaconCharacteristic(100, 200, -60, newUuid, 3, 2.5f, 24));
        // the SDK starts its write queue on a thread of its own, which a real radio's answer takes
        // longer to reach than that thread to run: it runs before the main looper does
        AndroidHost.pause();
        waitFor(() -> reports.writeResponse != -1, 500);

        assertEquals(1, reports.writeResponse);
        // The first connection comes from connect() and the second from the reconnect the SDK
        // makes to read back what it wrote.
        assertEquals(2, tag.connections);
        assertArrayEquals(bytes("11111111222233334444555555555555"), tag.get("CONFIG_UUID_CHARACTERISTIC_UUID"));
        assertArrayEquals(bytes("0064 00C8 C4 19 03 18"), tag.get("CONFIG_MAJOR_MINOR_CHARACTERISTIC_UUID"));
        // The sublist starts at "write=1" and takes 7 events from there. State changes or other
        // events around it therefore do not affect the check.
        assertEquals(List.of("write=1", "major=100,minor=200", "tx=-3", "interval=2.5", "connectable=24", "rssi=-60",
                "uuid=" + newUuid), reports.events.subList(reports.events.indexOf("write=1"), reports.events.indexOf("write=1") + 7));
    }

    @Test
    public void ledBuzzerAndUartWriteWhatTheSdkSends() {
        connect();
        config.TurnOnLED();
        waitFor(() -> !tag.writesTo("CONFIG_LED_BUZZER_UUID").isEmpty(), 100);
        // This first write has the LED byte set and the buzzer byte clear. TurnOnBuzzer's write
        // below swaps them.
        assertArrayEquals(new byte[]{1, 0}, tag.writesTo("CONFIG_LED_BUZZER_UUID").get(0));
        // the tag answers each write in real time; the SDK then waits its 2 s before the next one
        AndroidHost.settle();
        // 2100 is 100 more than the SDK's 2 s gap, so the buzzer write is not held back.
        waitFor(() -> true, 2100);
        config.TurnOnBuzzer();
        waitFor(() -> tag.writesTo("CONFIG_LED_BUZZER_UUID").size() == 2, 100);
        assertArrayEquals(new byte[]{0, 1}, tag.writesTo("CONFIG_LED_BUZZER_UUID").get(1));
        AndroidHost.settle();

        config.writeUart(new byte[]{0x0D, 0x00});
        waitFor(() -> reports.has("uartWrite=20"), 100);
        // The SDK pads a UART write with zeros to 20 bytes. Both this array and the "uartWrite=20"
        // event show it.
        byte[] sleep = new byte[20];
        sleep[0] = 0x0D;
        assertArrayEquals(sleep, tag.writesTo("UART_RX_CHARACTERISTIC_UUID").get(0));
        tag.notifyUart(bytes("0D00"));
        waitFor(() -> reports.has("uartRead=2"));
    }

    @Test
    public void firmwareUpdateStartsTheDfuServiceAndHandlesItsError() throws Exception {
        connect();
        List<String> progress = new ArrayList<>();
        CorebluiBeaconConfiguration.FirmwareUpdateProgress listener = progressInto(progress);
        // no update was offered: it is refused
        config.updateFirmware(listener);
        // The proxy records each call as the method name followed by its arguments in brackets. A
        // refused update therefore appears as onError with the MAC and -21.
        assertEquals("onError[" + MAC + ", -21]", progress.remove(0));
        // An empty temporary file is enough, because the test checks only that its path reaches
        // the DFU service intent.
        java.io.File hex = java.io.File.createTempFile("firmware", ".hex");
        config.updateFirmwareLocally(listener, hex);
        waitFor(() -> !tag.writesTo("CONFIG_LED_BUZZER_UUID").isEmpty(), 100);
        // updateFirmwareLocally first writes this command to the LED and buzzer characteristic.
        // Only once the link is dropped does the start of the DFU service show up in
        // AndroidHost.otherStarts.
        assertArrayEquals(bytes("AAAA"), tag.writesTo("CONFIG_LED_BUZZER_UUID").get(0));
        tag.dropLink();
        waitFor(() -> !AndroidHost.otherStarts.isEmpty(), 100);
        assertEquals(hex.getPath(), AndroidHost.otherStarts.get(0).getStringExtra(DfuBaseService.EXTRA_FILE_PATH));

        // This imitates the DFU service reporting a lost connection. The SDK passes it to the
        // listener as -22 and stops its DfuService, as the class name checked below shows.
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).sendBroadcast(
                new Intent(DfuBaseService.BROADCAST_ERROR).putExtra(DfuBaseService.EXTRA_DATA, DfuBaseService.ERROR_DEVICE_DISCONNECTED)
                        .putExtra(DfuBaseService.EXTRA_ERROR_TYPE, DfuBaseService.ERROR_TYPE_OTHER)
                        .putExtra(DfuBaseService.EXTRA_DEVICE_ADDRESS, MAC));
        waitFor(() -> progress.contains("onError[" + MAC + ", -22]") && !AndroidHost.otherStops.isEmpty());
        assertEquals("veltafen.SDK.Service.DfuService", AndroidHost.otherStops.get(0).getComponent().getClassName());

    }

    @Test
    public void aSecondFirmwareUpdateIsHeardLikeTheFirst() throws Exception {
        connect();
        List<String> progress = new ArrayList<>();
        CorebluiBeaconConfiguration.FirmwareUpdateProgress listener = progressInto(progress);
        java.io.File hex = java.io.File.createTempFile("firmware", ".hex");
        // Counts of writes and starts must reach n in round n. Each progress or completion entry
        // is removed once it has been seen, so round two passes only if the SDK reacts to the
        // broadcasts again.
        for (int update = 1; update <= 2; update++) {
            final int n = update;
            config.updateFirmwareLocally(listener, hex);
            waitFor(() -> tag.writesTo("CONFIG_LED_BUZZER_UUID").size() == n, 100);
            tag.dropLink();
            waitFor(() -> AndroidHost.otherStarts.size() == n, 100);
            com.veltafen.beaconmanager.Fragments.BulkConfigTest.dfuBroadcast(MAC, 50);
            // remove returns true only when the entry was present, so the wait ends as soon as the
            // listener has seen it and the list is left clean for the next round. A broadcast of
            // 50 reaches the listener as 51.
            waitFor(() -> progress.remove("onProgressChanged[" + MAC + ", 51, 0.0, 0.0, 0, 0]"));
            com.veltafen.beaconmanager.Fragments.BulkConfigTest.dfuBroadcast(MAC, DfuBaseService.PROGRESS_COMPLETED);
            // the tag restarts and is configured again
            waitFor(() -> progress.removeIf(p -> p.startsWith("onOperationComplete")), 500);
        }
    }

    /** A progress listener that notes each call with its arguments. */
    static CorebluiBeaconConfiguration.FirmwareUpdateProgress progressInto(List<String> progress) {
        // A proxy records every method of the interface without a hand-written override for each
        // one. For a method with no arguments, args is null and only the name is stored.
        return (CorebluiBeaconConfiguration.FirmwareUpdateProgress) java.lang.reflect.Proxy.newProxyInstance(
                CorebluiBeaconConfigurationTest.class.getClassLoader(),
                new Class<?>[]{CorebluiBeaconConfiguration.FirmwareUpdateProgress.class},
                (proxy, method, args) -> progress.add(method.getName() + (args == null ? "" : java.util.Arrays.toString(args))));
    }
}
