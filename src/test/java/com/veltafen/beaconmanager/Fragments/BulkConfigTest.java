/*
 * Drives the bulk configuration screen end to end under Robolectric: a plan CSV is written to the
 * exports folder and picked through the file picker, then a named job is started. Each test then
 * keeps advertising the plan's tags until the start button reads "start" again. Shared helpers
 * build the plan, read the console list, find the saved result CSV and play DFU progress
 * broadcasts, and otaJob and flash chain these for the firmware cases. Outcomes are read from
 * three places: the characteristic values the tags end up holding, the console text, and the last
 * three columns of the result CSV. CommonVariables.BUILD_OTA_ENABLED is static, so the test that
 * sets it resets it in finally.
 */
package com.veltafen.beaconmanager.Fragments;

import static com.veltafen.beaconmanager.AndroidHost.bytes;
import static com.veltafen.beaconmanager.AndroidHost.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.veltafen.beaconmanager.Activities.BeaconsList;
import com.veltafen.beaconmanager.Activities.BulkConfigActivity;
import com.veltafen.beaconmanager.AndroidHost;
import com.veltafen.beaconmanager.Misc.CommonVariables;
import com.veltafen.beaconmanager.OTA.OtaInfo;
import com.veltafen.beaconmanager.OTA.TagToUpdate;
import com.veltafen.beaconmanager.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import no.nordicsemi.android.dfu.DfuBaseService;
import standins.StandInTag;
import veltafen.SDK.Configuration.CorebluiBeaconConfigurationTest;

/**
 * Bulk configuration from a plan CSV and the firmware update of one tag, reached from the VeltaFen
 * list's menus, on stand-in tags; the Nordic DFU service is the host's and only its broadcasts are
 * played.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = StandInTag.class)
public class BulkConfigTest {

    /**
     * Two tag addresses used across the tests; in plan(A, B) A takes the first data row and B the
     * second.
     */
    static final String A = "C0:FF:EE:00:00:0A", B = "C0:FF:EE:00:00:0B";
    /**
     * The fifteen plan columns in order. OtaInfo.getList accepts files of 15 columns, or of 18
     * when RESULT, OTA_DONE and CONFIG_DONE follow, as
     * planRowsAreReadAndOnlyFailedRowsOfAResultAreRequeued checks.
     */
    static final String HEADER = "\"Time\",\"MAC\",\"UUID\",\"Major\",\"Minor\",\"Discovery RSSI\",\"MAJOR_TO_WRITE\","
            + "\"MINOR_TO_WRITE\",\"UUID_TO_WRITE\",\"TX_POWER\",\"INTERVAL\",\"CALIB_RSSI\",\"Connection Timeout\",\"OTA\",\"OTA_PATH\"";

    /** A plan as the CSV-with-config export writes it: new major 300 + n, minor 9, UUID, -12 dBm, 2.5 s, -59, 1 day. */
    static File plan(String... macs) throws Exception {
        // The row index sets the major to write, so plan(A, B) gives A 300 and B 301. Every other
        // column is the same on each row, with OTA false and an empty OTA path.
        List<String> lines = new ArrayList<>();
        lines.add(HEADER);
        for (int i = 0; i < macs.length; i++) {
            lines.add("\"2026-12-17T10:00:00\",\"" + macs[i] + "\",\"e2c56db5-dffb-48d2-b060-d0f5a71096e0\",\"4660\",\"5\","
                    + "\"-105\",\"" + (300 + i) + "\",\"9\",\"11111111-2222-3333-4444-555555555555\",\"-12dbm\",\"2.5\","
                    + "\"-59\",\"1 day\",\"false\",\"\"");
        }
        // Uses a fixed name, so each call overwrites the previous plan; mkdirs creates the folder
        // on a fresh storage.
        File file = new File(ExportTest.exports(), "plan.csv");
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), lines);
        return file;
    }

    /** A tag of the plan advertises its iBeacon frame. */
    static byte[] iBeaconOf(String mac) {
        // The mac argument is not used. Every tag advertises the same frame, so tags are told
        // apart only by the address passed to advertise.
        return bytes("0201061AFF4C000215 E2C56DB5DFFB48D2B060D0F5A71096E0 1234 0005 C5");
    }

    static Activity bulkScreen(Intent intent) {
        Activity screen = Robolectric.buildActivity(BulkConfigActivity.class, intent).setup().get();
        // setup has already run create, start and resume; the poll then waits until the start
        // button is in the view tree, because every caller clicks it next.
        waitFor(() -> screen.findViewById(R.id.start_job) != null, 100);
        return screen;
    }

    static String console(Activity screen) {
        ListView console = screen.findViewById(R.id.ConsoleList);
        StringBuilder text = new StringBuilder();
        // Each row view is built from the adapter with no recycled view and its console TextView
        // is read, giving one line per console entry that tests search with contains.
        for (int i = 0; i < console.getAdapter().getCount(); i++) {
            text.append(((TextView) console.getAdapter().getView(i, null, console).findViewById(R.id.console)).getText()).append('\n');
        }
        return text.toString();
    }

    static File resultFile() {
        // Looks only in the OTA Result folder of external storage. It returns the first file
        // listed, or null when the folder does not exist or is empty.
        File[] files = new File(Environment.getExternalStorageDirectory(), "Beacon Manager/OTA Result").listFiles();
        return files == null || files.length == 0 ? null : files[0];
    }

    @Test
    public void configuresEveryTagOfThePlanAndWritesTheResult() throws Exception {
        // The VeltaFen list; its BulkConfig menu item starts the bulk screen, whose intent is
        // taken from the shadow and used to build it.
        BeaconsList list = AndroidHost.openTagList(true, false);
        AndroidHost.clickMenu(list, R.id.toolbar_BulkConfig);
        Activity screen = bulkScreen(shadowOf(list).getNextStartedActivity());
        StandInTag.Tag a = CorebluiBeaconConfigurationTest.tag(A), b = CorebluiBeaconConfigurationTest.tag(B);

        ExportTest.pickFile(screen, screen.findViewById(R.id.btn_import_csv), plan(A, B));
        // The entry count is one per data row; the header is not counted.
        assertEquals("2", ((TextView) screen.findViewById(R.id.entry_count_bc)).getText().toString());
        TextView start = screen.findViewById(R.id.start_job), status = screen.findViewById(R.id.status_text);
        // A first click with an empty job name only sets the status text and starts nothing.
        start.performClick();
        assertEquals("enter job name", status.getText().toString());
        ((EditText) screen.findViewById(R.id.job_name)).setText("job1");
        start.performClick();
        // The button reads stop while the job runs and returns to start when the job ends, which
        // the loop below waits for.
        assertEquals("stop", start.getText().toString());

        // Both tags are advertised on each pass so the job finds whichever one it is looking for.
        // The pause gives its scan and connections a turn before the button is checked again.
        waitFor(() -> {
            AndroidHost.advertise(A, -60, iBeaconOf(A));
            AndroidHost.advertise(B, -61, iBeaconOf(B));
            AndroidHost.pause();
            return start.getText().toString().equals("start");
        }, 250);

        // A, first in the plan, was to get major 300 and B major 301, so the two expected values
        // differ only in their first field. Only B's UUID write is checked.
        assertArrayEquals(bytes("012C 0009 C5 19 05 0C"), a.get("CONFIG_MAJOR_MINOR_CHARACTERISTIC_UUID"));
        assertArrayEquals(bytes("012D 0009 C5 19 05 0C"), b.get("CONFIG_MAJOR_MINOR_CHARACTERISTIC_UUID"));
        assertArrayEquals(bytes("11111111222233334444555555555555"), b.get("CONFIG_UUID_CHARACTERISTIC_UUID"));
        assertTrue(console(screen).contains("config: result=true"));
        File result = resultFile();
        // The result file name ends with the job name followed by Result.csv.
        assertTrue(result.getName().endsWith(" job1 Result.csv"));
        List<String> rows = Files.readAllLines(result.toPath());
        // The file holds the header plus one row per tag. The header gains RESULT, OTA_DONE and
        // CONFIG_DONE, and each row repeats the plan's columns, with the empty OTA path written
        // unquoted, before the three outcome columns.
        assertEquals(3, rows.size());
        assertTrue(rows.get(0).endsWith("\"RESULT\",\"OTA_DONE\",\"CONFIG_DONE\""));
        for (String row : rows.subList(1, 3)) {
            assertTrue(row, row.endsWith("\"-12dbm\",\"2.5\",\"-59\",\"1 day\",\"false\",,\"SUCCESS\",\"true\",\"true\""));
        }
    }

    @Test
    public void stopEndsTheJobAsItsCodeDoes() throws Exception {
        // A fresh host with Bluetooth available, with the bulk screen opened directly rather than
        // from the list.
        AndroidHost.reset();
        com.veltafen.beaconmanager.StartApp.deviceWithBluetooth(true);
        Activity screen = bulkScreen(new Intent(RuntimeEnvironment.getApplication(), BulkConfigActivity.class));
        ExportTest.pickFile(screen, screen.findViewById(R.id.btn_import_csv), plan(A));
        ((EditText) screen.findViewById(R.id.job_name)).setText("job2");
        TextView start = screen.findViewById(R.id.start_job);
        start.performClick();
        // Stop is pressed only once scanning has begun, so it ends a running job and not one that
        // has yet to start.
        waitFor(AndroidHost::scanning, 100);
        start.performClick();
        // The button returns to start at once, while the console still reports that the stop is in
        // progress.
        assertEquals("start", start.getText().toString());
        waitFor(() -> console(screen).contains("Please wait stoppig operation"));

        // the tag found after the stop is left as it is
        StandInTag.Tag a = CorebluiBeaconConfigurationTest.tag(A);
        waitFor(() -> {
            AndroidHost.advertise(A, -60, iBeaconOf(A));
            AndroidHost.pause();
            return console(screen).contains("Job Stopped");
        }, 250);
        // No write reached the tag, even though it was advertised after the stop.
        assertTrue(a.writes.isEmpty());
    }

    @Test
    public void aPlanWithATagToFlashNeedsAHexFileWhereverThatTagIs() throws Exception {
        AndroidHost.reset();
        com.veltafen.beaconmanager.StartApp.deviceWithBluetooth(true);
        Activity screen = bulkScreen(new Intent(RuntimeEnvironment.getApplication(), BulkConfigActivity.class));
        String[] macs = new String[30];
        // Thirty distinct addresses whose last byte counts from 00 to 1D in hex.
        for (int i = 0; i < macs.length; i++) macs[i] = String.format("C0:FF:EE:00:01:%02X", i);
        File file = plan(macs);
        List<String> lines = Files.readAllLines(file.toPath());
        // Only the last row asks for a flash, with a path that does not exist, so the check has to
        // look past the first 29 rows.
        lines.set(lines.size() - 1, lines.get(lines.size() - 1).replace("\"false\",\"\"", "\"true\",\"/no/such.hex\""));
        Files.write(file.toPath(), lines);
        ExportTest.pickFile(screen, screen.findViewById(R.id.btn_import_csv), file);
        screen.findViewById(R.id.start_job).performClick();
        // The job does not start; the status asks for a hex file instead.
        assertEquals("Select hex file", ((TextView) screen.findViewById(R.id.status_text)).getText().toString());
    }

    @Test
    public void planRowsAreReadAndOnlyFailedRowsOfAResultAreRequeued() throws Exception {
        // getList keys its map by String[] comboIDs, which compare by identity, so entries are
        // found by scanning the values rather than by get.
        Map<String[], TagToUpdate> tags = new OtaInfo().getList(plan(A, B));
        assertEquals(2, tags.size());
        TagToUpdate first = tags.values().stream().filter(t -> t.getComboID()[0].equals(A)).findFirst().get();
        // The discovery RSSI column gives -105. Per these asserts, -12dbm is read as tx power 5
        // and "1 day" as connect timeout 12.
        assertEquals(-105, first.getRssi());
        assertEquals(300, (int) first.getConfig().Major);
        assertEquals(5, (int) first.getConfig().txPower);
        assertEquals(12, (int) first.getConfig().ConnectTimeout);
        assertFalse(first.isFirmwareUpdate());

        File result = new File(ExportTest.exports(), "result.csv");
        // An 18-column row: the 15 plan columns with OTA true and a hex path, then RESULT,
        // OTA_DONE and a CONFIG_DONE of false.
        String row = "\"t\",\"%s\",\"\",\"\",\"\",\"-105\",\"1\",\"2\",\"11111111-2222-3333-4444-555555555555\",\"0dbm\",\"1.0\","
                + "\"-59\",\"Always\",\"true\",\"/x.hex\",\"%s\",\"%s\",\"false\"";
        Files.write(result.toPath(), List.of(HEADER + ",\"RESULT\",\"OTA_DONE\",\"CONFIG_DONE\"",
                String.format(row, A, "SUCCESS", "true"), String.format(row, B, "FAIL", "true")));
        Map<String[], TagToUpdate> again = new OtaInfo().getList(result);
        // Only B's FAIL row is requeued; A's SUCCESS row is dropped.
        assertEquals(1, again.size());
        // a passed row whose last columns are empty still has its 18 columns: it is not requeued
        Files.write(result.toPath(), List.of(HEADER + ",\"RESULT\",\"OTA_DONE\",\"CONFIG_DONE\"",
                String.format(row, A, "SUCCESS", "true").replace(",\"true\",\"false\"", ",\"\",\"\""),
                String.format(row, B, "FAIL", "true")));
        again = new OtaInfo().getList(result);
        assertEquals(1, again.size());
        TagToUpdate retry = again.values().iterator().next();
        assertEquals(B, retry.getComboID()[0]);
        // An OTA_DONE of true on the requeued row turns its firmware update off.
        assertFalse("its firmware was done", retry.isFirmwareUpdate());

        Files.write(result.toPath(), List.of("\"a\",\"b\""));
        // A two-column file is neither 15 nor 18 columns wide, so getList throws. The
        // AssertionError after it is an Error, not an Exception, so the catch cannot swallow it.
        try {
            new OtaInfo().getList(result);
            throw new AssertionError("a file of two columns was read");
        } catch (Exception e) {
            assertEquals("Invalid file selected rows must be 15 or 18", e.getMessage());
        }
    }

    @Test
    public void updatesOneTagsFirmwareThroughTheDfuService() throws Exception {
        // The flag is static and outlives the test, so it is set here and reset in finally for the
        // tests that follow.
        CommonVariables.BUILD_OTA_ENABLED = true;
        try {
            BeaconsList list = AndroidHost.openTagList(true, false);
            ListView rows = list.findViewById(R.id.scan_result_list);
            // Advertising repeats until the list shows exactly one row, tag A, which position 0
            // then refers to.
            waitFor(() -> {
                AndroidHost.advertise(A, -60, iBeaconOf(A));
                return rows.getAdapter() != null && rows.getAdapter().getCount() == 1;
            }, 250);
            AndroidHost.contextMenu(rows, 0, "Update firmware");
            Intent intent = shadowOf(list).getNextStartedActivity();
            // The selection carries the MAC, UUID, major and minor of the advertised frame.
            assertArrayEquals(new String[]{A, "e2c56db5-dffb-48d2-b060-d0f5a71096e0", "4660", "5"},
                    intent.getStringArrayExtra("singleSelectionID"));
            Activity screen = bulkScreen(intent);
            StandInTag.Tag tag = CorebluiBeaconConfigurationTest.tag(A);
            // With a single selection the screen holds one entry and disables CSV import.
            assertEquals("1", ((TextView) screen.findViewById(R.id.entry_count_bc)).getText().toString());
            assertFalse(screen.findViewById(R.id.btn_import_csv).isEnabled());
            File hex = ExportTest.hexFile("new.hex");
            ExportTest.pickFile(screen, screen.findViewById(R.id.selectHEX), hex);
            ((EditText) screen.findViewById(R.id.job_name)).setText("fw");
            TextView start = screen.findViewById(R.id.start_job);
            start.performClick();

            // the tag is found, connected, and told to enter its firmware loader
            waitFor(() -> {
                AndroidHost.advertise(A, -60, iBeaconOf(A));
                AndroidHost.pause();
                return tag.writesTo("CONFIG_LED_BUZZER_UUID").size() == 1;
            }, 250);
            assertArrayEquals(bytes("AAAA"), tag.writesTo("CONFIG_LED_BUZZER_UUID").get(0));
            // The DFU service starts after the link drops, and the start is recorded in
            // AndroidHost.otherStarts.
            tag.dropLink();
            waitFor(() -> !AndroidHost.otherStarts.isEmpty(), 100);
            Intent dfu = AndroidHost.otherStarts.get(0);
            // The DFU intent targets the SDK's DfuService with the tag's address, the picked hex
            // path and a fixed device name.
            assertEquals("veltafen.SDK.Service.DfuService", dfu.getComponent().getClassName());
            assertEquals(A, dfu.getStringExtra(DfuBaseService.EXTRA_DEVICE_ADDRESS));
            assertEquals(hex.getPath(), dfu.getStringExtra(DfuBaseService.EXTRA_FILE_PATH));
            assertEquals(4, dfu.getIntExtra(DfuBaseService.EXTRA_FILE_TYPE, 0));
            assertEquals("DFU_CB", dfu.getStringExtra(DfuBaseService.EXTRA_DEVICE_NAME));

            // A broadcast of 50 shows as 51% done, one more than the value sent.
            dfuBroadcast(50);
            waitFor(() -> console(screen).contains("Updating Firmware 51% done"));
            // The completed-progress constant leads to OTA success; the job then saves its result
            // and the button returns to start.
            dfuBroadcast(DfuBaseService.PROGRESS_COMPLETED);
            waitFor(() -> console(screen).contains("OTA success"));
            waitFor(() -> {
                AndroidHost.pause();
                return start.getText().toString().equals("start");
            }, 500);
            assertTrue(console(screen).contains("Result saved to :"));
            // flashed, with no configuration to write: a success
            assertTrue(console(screen).contains("OTA & Config done for comboID=" + A));
        } finally {
            CommonVariables.BUILD_OTA_ENABLED = false;
        }
    }

    @Test
    public void aFlashedTagConfiguredAfterwardsIsASuccess() throws Exception {
        // the plan's configuration is the tag's own, so the write after the flash has nothing to do
        Activity screen = otaJob(A, "\"4660\",\"5\",\"e2c56db5-dffb-48d2-b060-d0f5a71096e0\",\"0dbm\",\"1.0\",\"-59\",\"1 day\"");
        flash(A, CorebluiBeaconConfigurationTest.tag(A));
        waitFor(() -> ((TextView) screen.findViewById(R.id.start_job)).getText().toString().equals("start"), 500);
        assertTrue(console(screen).contains("config: result=true"));
        // The second line of the result file is the tag's row, ending with SUCCESS and both
        // outcome flags true.
        assertTrue(Files.readAllLines(resultFile().toPath()).get(1).endsWith("\"SUCCESS\",\"true\",\"true\""));
    }

    @Test
    public void aFlashedAndConfiguredTagIsASuccessWhateverItsLed() throws Exception {
        // This plan writes new values, so the configuration after the flash changes the tag.
        Activity screen = otaJob(B, "\"300\",\"9\",\"11111111-2222-3333-4444-555555555555\",\"-12dbm\",\"2.5\",\"-59\",\"1 day\"");
        StandInTag.Tag b = CorebluiBeaconConfigurationTest.tag(B);
        flash(B, b);
        waitFor(() -> console(screen).contains("ota:Turning on led"), 500);
        // The LED step comes after the configuration, and by then the new major is already on the
        // tag.
        assertArrayEquals(bytes("012C 0009 C5 19 05 0C"), b.get("CONFIG_MAJOR_MINOR_CHARACTERISTIC_UUID"));
        // the LED command is hidden, so the tag never answers it and the blink fails after 40 s
        waitFor(() -> ((TextView) screen.findViewById(R.id.start_job)).getText().toString().equals("start"), 500);
        // The LED step's false result leaves the row's SUCCESS and both done flags unchanged.
        assertTrue(console(screen).contains("led: result=false"));
        assertTrue(Files.readAllLines(resultFile().toPath()).get(1).endsWith("\"SUCCESS\",\"true\",\"true\""));
    }

    /** A bulk job started on a plan of one tag to flash with new.hex and to configure with config. */
    static Activity otaJob(String mac, String config) throws Exception {
        // Writes a single-row 15-column plan as ota.csv, so plan.csv is left alone, then starts
        // the job at once under the name ota.
        AndroidHost.reset();
        com.veltafen.beaconmanager.StartApp.deviceWithBluetooth(true);
        Activity screen = bulkScreen(new Intent(RuntimeEnvironment.getApplication(), BulkConfigActivity.class));
        File file = new File(ExportTest.exports(), "ota.csv");
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), List.of(HEADER, "\"t\",\"" + mac + "\",\"e2c56db5-dffb-48d2-b060-d0f5a71096e0\",\"4660\",\"5\",\"-105\","
                + config + ",\"true\",\"" + ExportTest.hexFile("new.hex").getPath() + "\""));
        ExportTest.pickFile(screen, screen.findViewById(R.id.btn_import_csv), file);
        ((EditText) screen.findViewById(R.id.job_name)).setText("ota");
        screen.findViewById(R.id.start_job).performClick();
        return screen;
    }

    /** The tag is found and told to enter its firmware loader; it restarts, and the DFU service flashes it. */
    static void flash(String mac, StandInTag.Tag tag) {
        // Called with the job already started. The DFU intent is only awaited here, not checked,
        // before completion is broadcast for mac.
        waitFor(() -> {
            AndroidHost.advertise(mac, -60, iBeaconOf(mac));
            AndroidHost.pause();
            return tag.writesTo("CONFIG_LED_BUZZER_UUID").size() == 1;
        }, 250);
        tag.dropLink();
        waitFor(() -> !AndroidHost.otherStarts.isEmpty(), 100);
        dfuBroadcast(mac, DfuBaseService.PROGRESS_COMPLETED);
    }

    /** What the Nordic DFU service broadcasts about its progress. */
    static void dfuBroadcast(int progress) {
        // Progress for A, the tag of updatesOneTagsFirmwareThroughTheDfuService.
        dfuBroadcast(A, progress);
    }

    public static void dfuBroadcast(String mac, int progress) {
        // Sent on the local broadcast bus that the Nordic DFU service uses, with the progress
        // action, the progress value and the device address.
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).sendBroadcast(
                new Intent(DfuBaseService.BROADCAST_PROGRESS).putExtra(DfuBaseService.EXTRA_DATA, progress)
                        .putExtra(DfuBaseService.EXTRA_DEVICE_ADDRESS, mac));
    }
}
