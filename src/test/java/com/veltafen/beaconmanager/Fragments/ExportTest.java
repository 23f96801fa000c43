/*
 * Exercises the export screen reached from the VeltaFen list's menu with two tags listed, and
 * supplies helpers that BulkConfigTest also uses: the exports folder, a hex file on storage and a
 * walk through the file picker. exportScreen advertises the tags until both are listed and then
 * opens the export screen, and page picks one of its pager pages by its content. The CSV test
 * checks the file written under the given name and the toast on a second export. The plan test
 * walks each field's validation before writing a plan with OTA, then checks an empty minor. A
 * third test opens the screen with no list.
 */
package com.veltafen.beaconmanager.Fragments;

import static com.veltafen.beaconmanager.AndroidHost.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.veltafen.beaconmanager.Activities.BeaconsList;
import com.veltafen.beaconmanager.Activities.ExportListActivity;
import com.veltafen.beaconmanager.AndroidHost;
import com.veltafen.beaconmanager.FilleExplorer.FilePickerActivity;
import com.veltafen.beaconmanager.Misc.CommonVariables;
import com.veltafen.beaconmanager.R;
import com.veltafen.beaconmanager.RealTabHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

/**
 * Export from the VeltaFen list's menu: the plain CSV and the configuration plan.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {RealTabHost.class, RealTabHost.RealTabSpec.class})
public class ExportTest {

    static File exports() {
        // The folder both export files and the bulk plans are written to.
        return new File(Environment.getExternalStorageDirectory(), "Beacon Manager/Exports");
    }

    /** The VeltaFen list with two tags listed, then menu Export: the export screen. */
    static Activity exportScreen() {
        BeaconsList list = AndroidHost.openTagList(true, false);
        ListView rows = list.findViewById(R.id.scan_result_list);
        // Two tags at different signal levels are advertised until both rows are listed, so the
        // export counts 2.
        waitFor(() -> {
            AndroidHost.advertise(AlliBeaconsTest.TAG1, -50, AlliBeaconsTest.TAG1_IB);
            AndroidHost.advertise(AlliBeaconsTest.OTHER, -60, AlliBeaconsTest.OTHER_IB);
            return rows.getAdapter() != null && rows.getAdapter().getCount() == 2;
        }, 250);
        AndroidHost.clickMenu(list, R.id.toolbar_ExportList);
        Intent intent = shadowOf(list).getNextStartedActivity();
        assertEquals(ExportListActivity.class.getName(), intent.getComponent().getClassName());
        Activity screen = Robolectric.buildActivity(ExportListActivity.class, intent).setup().get();
        waitFor(() -> screen.findViewById(R.id.export) != null, 100);
        return screen;
    }

    /** The page of the pager that is shown now. */
    static View page(Activity screen, int index) {
        ViewPager pager = screen.findViewById(R.id.pager);
        // Switches without smooth scrolling; the empty poll then gives the pager time to lay out
        // the page.
        pager.setCurrentItem(index, false);
        waitFor(() -> true, 100);
        for (int i = 0; i < pager.getChildCount(); i++) {
            View child = pager.getChildAt(i);
            // Page 1, the plan page, is the only one holding a Major field, so a child matches
            // when having that field agrees with index being 1.
            if ((index == 1) == (child.findViewById(R.id.Major) != null)) return child;
        }
        throw new AssertionError("no page " + index);
    }

    @Test
    public void exportsTheListedTagsToANamedCsvOnce() throws Exception {
        Activity screen = exportScreen();
        View csv = page(screen, 0);
        assertEquals("2", ((TextView) csv.findViewById(R.id.entry_count)).getText().toString());
        ((EditText) csv.findViewById(R.id.file_name)).setText("tags");
        csv.findViewById(R.id.export).performClick();
        // The given name gets .csv appended in the exports folder, and file_loc shows its absolute
        // path.
        File file = new File(exports(), "tags.csv");
        assertEquals(file.getAbsolutePath(), ((TextView) csv.findViewById(R.id.file_loc)).getText().toString());
        List<String> rows = Files.readAllLines(file.toPath());
        assertEquals(3, rows.size());
        assertTrue(rows.get(0).startsWith("\"Time\",\"MAC\",\"UUID\",\"Major\",\"Minor\""));
        // Row order is not fixed, so TAG1's row is taken from whichever of the two lines holds its
        // address.
        String tag1 = rows.get(1).contains(AlliBeaconsTest.TAG1) ? rows.get(1) : rows.get(2);
        assertTrue(tag1.contains("\"" + AlliBeaconsTest.TAG1 + "\",\"e2c56db5-dffb-48d2-b060-d0f5a71096e0\",\"1\",\"2\",\"-70\""));
        assertTrue(tag1.endsWith("\"na\",\"0\",\"2.82\",\"false\",\"false\""));

        // Exporting under the same name again writes nothing and only raises a toast.
        csv.findViewById(R.id.export).performClick();
        assertEquals("File alredy exist", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void exportsAConfigurationPlanWithOtaAndRefusesBadValues() throws Exception {
        CommonVariables.BUILD_OTA_ENABLED = true;
        try {
            Activity screen = exportScreen();
            View plan = page(screen, 1);
            EditText uuid = plan.findViewById(R.id.UserSpace), interval = plan.findViewById(R.id.Interval);
            ((EditText) plan.findViewById(R.id.Major)).setText("100");
            ((EditText) plan.findViewById(R.id.Minor)).setText("7");
            // Counting the major up makes each row's major one more than the row before: 100, then
            // 101.
            plan.findViewById(R.id.inc_major).performClick();
            // The last group has 11 digits instead of 12, so the UUID is refused.
            uuid.setText("11111111-2222-3333-4444-55555555555");
            interval.setText("2.5");
            ((EditText) plan.findViewById(R.id.RSSI2)).setText("-59");
            ((EditText) plan.findViewById(R.id.file_name)).setText("plan");
            ((Spinner) plan.findViewById(R.id.txSpinner)).setSelection(4);
            ((Spinner) plan.findViewById(R.id.sp_connectable_time)).setSelection(3);
            plan.findViewById(R.id.export).performClick();
            assertEquals("UUID must be in xxxxxxxx-xxxx-xxxx-xxxx-xxxxxxxxxxxx format", uuid.getError().toString());
            uuid.setText("11111111-2222-3333-4444-555555555555");
            // 11 lies above 10.2, and "." is not a number at all; both get the same range error.
            interval.setText("11");
            plan.findViewById(R.id.export).performClick();
            assertEquals("Value must be between 0.1 to 10.2", interval.getError().toString());
            interval.setText(".");
            plan.findViewById(R.id.export).performClick();
            assertEquals("Value must be between 0.1 to 10.2", interval.getError().toString());
            interval.setText("2.5");
            EditText minor = plan.findViewById(R.id.Minor);
            // Far above 65535, so the minor is refused.
            minor.setText("99999999999");
            plan.findViewById(R.id.export).performClick();
            assertEquals("Value must be between 0 - 65535", minor.getError().toString());
            minor.setText("7");

            // Enabling the update reveals the hex picker, and an export without a hex file is
            // refused with a toast.
            plan.findViewById(R.id.enable_update).performClick();
            assertEquals(View.VISIBLE, plan.findViewById(R.id.update_layout).getVisibility());
            plan.findViewById(R.id.export).performClick();
            assertEquals("Please select HEX file for OTA", ShadowToast.getTextOfLatestToast());
            File hex = hexFile("tag.hex");
            pickFile(screen, plan.findViewById(R.id.select_hex), hex);
            // Only the picked file's name is shown, not its path.
            assertEquals("tag.hex", ((TextView) plan.findViewById(R.id.file_loc_hex)).getText().toString());

            plan.findViewById(R.id.export).performClick();
            File file = new File(((TextView) plan.findViewById(R.id.file_loc)).getText().toString());
            assertTrue(file.getName().endsWith("plan.csv"));
            List<String> rows = Files.readAllLines(file.toPath());
            assertEquals(3, rows.size());
            // The Discovery RSSI column reads -105 for both listed tags. Spinner positions 4 and 3
            // give -12dbm and 1 day, and the OTA columns carry true and the hex file's absolute
            // path.
            assertTrue(rows.get(1).contains("\"-105\",\"100\",\"7\",\"11111111-2222-3333-4444-555555555555\","
                    + "\"-12dbm\",\"2.5\",\"-59\",\"1 day\",\"true\",\"" + hex.getAbsolutePath() + "\""));
            assertTrue(rows.get(2).contains("\"101\",\"7\""));

            // a minor left empty (no change) stays -1 on every row, counted up or not
            minor.setText("");
            plan.findViewById(R.id.inc_minor).performClick();
            plan.findViewById(R.id.export).performClick();
            rows = Files.readAllLines(new File(((TextView) plan.findViewById(R.id.file_loc)).getText().toString()).toPath());
            assertTrue(rows.get(1).contains("\"100\",\"-1\""));
            assertTrue(rows.get(2).contains("\"101\",\"-1\""));
        } finally {
            CommonVariables.BUILD_OTA_ENABLED = false;
        }
    }

    @Test
    public void theScreenWithNoListToExportSaysSoAndCloses() {
        AndroidHost.reset();
        // With no list in tempHolder, the screen shows a toast and finishes itself.
        CommonVariables.tempHolder = null;
        Activity screen = Robolectric.buildActivity(ExportListActivity.class).setup().get();
        waitFor(() -> true, 100);
        assertEquals("List Empty", ShadowToast.getTextOfLatestToast());
        assertTrue(screen.isFinishing());
    }

    /** A hex file on external storage, as a user copies one there. */
    static File hexFile(String name) throws Exception {
        // Writes a two-line hex file into a Firmware folder on external storage so the file picker
        // can reach it.
        File dir = new File(Environment.getExternalStorageDirectory(), "Firmware");
        dir.mkdirs();
        File hex = new File(dir, name);
        Files.write(hex.toPath(), ":020000040000FA\n:00000001FF\n".getBytes());
        return hex;
    }

    /** Taps the button that opens the file picker, walks to the file in it and taps the file. */
    static void pickFile(Activity host, View button, File file) {
        // The click must start the picker for a result; the request is taken from the host's
        // shadow.
        button.performClick();
        Intent request = shadowOf(host).getNextStartedActivityForResult().intent;
        assertEquals(FilePickerActivity.class.getName(), request.getComponent().getClassName());
        Activity picker = Robolectric.buildActivity(FilePickerActivity.class, request).setup().get();
        ListView list = ((android.app.ListActivity) picker).getListView();
        // The file's path relative to external storage, split into folder steps and the file name.
        String[] steps = android.os.Environment.getExternalStorageDirectory().toPath().relativize(file.toPath()).toString().split("/");
        for (int i = 0; i < steps.length; i++) {
            // Folders are listed with a trailing slash, so each folder step adds one; the last
            // step is the bare file name. A name that is not listed runs the search past the
            // adapter's end and throws.
            String step = i < steps.length - 1 ? steps[i] + "/" : steps[i];
            int position = 0;
            while (!list.getAdapter().getItem(position).equals(step)) position++;
            shadowOf(list).performItemClick(position);
        }
        assertTrue(picker.isFinishing());
        // Tapping the file finishes the picker; its result code and intent are then delivered to
        // the host as the reply to the request.
        shadowOf(host).receiveResult(request, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
    }
}
