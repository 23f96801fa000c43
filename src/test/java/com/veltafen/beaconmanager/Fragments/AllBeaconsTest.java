/*
 * Drives the all-tags screen end to end under Robolectric. Each test opens BeaconsList through
 * AndroidHost, pushes raw advertisements with advertise, and reads the list back through column
 * and views found by id. The list and rows fields are set by open and read by seen and itemTitle,
 * so open comes first in every test but the Bluetooth one, which builds its own activity. seen is
 * the usual way in: it repeats an advertisement until the adapter holds the expected row count and
 * shows that RSSI, so later asserts don't race the scan callback. The covered jobs are the count
 * and empty view, scan stop, pull to refresh, Bluetooth enabling, sorting, MAC and RSSI filters
 * with their chips, the payload and average-RSSI screens, and the packet logger's CSV files.
 */
package com.veltafen.beaconmanager.Fragments;

import static com.veltafen.beaconmanager.AndroidHost.advertise;
import static com.veltafen.beaconmanager.AndroidHost.bytes;
import static com.veltafen.beaconmanager.AndroidHost.column;
import static com.veltafen.beaconmanager.AndroidHost.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Environment;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.veltafen.beaconmanager.Activities.BeaconsList;
import com.veltafen.beaconmanager.AndroidHost;
import com.veltafen.beaconmanager.Misc.Utils;
import com.veltafen.beaconmanager.R;
import com.veltafen.beaconmanager.basicutils.BasicUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

/**
 * The all-tags list (BeaconsList with Btype=false) and the jobs reached from it, fed with
 * advertisements through the scan service's own callback.
 */
@RunWith(RobolectricTestRunner.class)
public class AllBeaconsTest {

    /**
     * MAC3 shares no prefix with the other two, so a MAC filter of aabbcc matches MAC1 and MAC2
     * but never MAC3.
     */
    static final String MAC1 = "AA:BB:CC:DD:EE:01", MAC2 = "AA:BB:CC:DD:EE:02", MAC3 = "11:22:33:44:55:66";
    /**
     * Raw advertisement records handed to advertise; the payload test reads OTHER back byte for
     * byte, and the logger test looks for its hex in the full CSV.
     */
    static final byte[] IBEACON = bytes("0201061AFF4C000215 E2C56DB5DFFB48D2B060D0F5A71096E0 0001 0002 C5");
    static final byte[] OTHER = bytes("0201060BFF5900 0102030405060708");

    BeaconsList list;
    ListView rows;

    /**
     * Opens the list with Btype false; the second argument is the one AlliBeaconsTest passes as
     * cBeaconsOnly.
     */
    void open() {
        list = AndroidHost.openTagList(false, false);
        rows = list.findViewById(R.id.scan_result_list);
    }

    /** The tag advertises, again and again as a tag does, until its row shows. */
    void seen(String mac, int rssi, byte[] record, int count) {
        // The check runs before each advertisement, so nothing more is sent once the row shows; a
        // tag already listed with an older RSSI keeps advertising until the new value appears. The
        // RSSI test is List.contains on the column, so it needs a whole cell equal to that number.
        waitFor(() -> {
            if (rows.getAdapter() != null && rows.getAdapter().getCount() == count
                    && column(rows, R.id.RSSI2).contains("" + rssi)) return true;
            advertise(mac, rssi, record);
            return false;
        }, 250);
    }

    @Test
    public void listsAdvertisersWithCountScanStopAndPullToRefresh() throws Exception {
        open();
        // Before any advertisement the empty-state layout is visible; it is GONE once rows exist,
        // as checked after two tags.
        assertEquals(View.VISIBLE, list.findViewById(R.id.no_device_layout).getVisibility());
        seen(MAC1, -50, IBEACON, 1);
        seen(MAC2, -80, OTHER, 2);
        // With no sort chosen, rows keep arrival order: MAC1 first, then MAC2.
        assertEquals(Arrays.asList(MAC1, MAC2), column(rows, R.id.MAC));
        assertEquals(Arrays.asList("-50", "-80"), column(rows, R.id.RSSI2));
        assertEquals("Count = 2", ((TextView) list.findViewById(R.id.count_beacon)).getText().toString());
        assertEquals(View.GONE, list.findViewById(R.id.no_device_layout).getVisibility());
        // getView is called directly for row 1 (MAC2 at -80) because the drawable chosen for its
        // RSSI is kept as the view's tag under the iv_signal id, which is compared with signal2.
        View row = rows.getAdapter().getView(1, null, rows);
        assertEquals(R.drawable.signal2, row.findViewById(R.id.iv_signal).getTag(R.id.iv_signal));

        // The first click on the toolbar scan item stops scanning and retitles it Scan; the second
        // starts it again and retitles it Stop.
        AndroidHost.clickMenu(list, R.id.toolbar_scan);
        waitFor(() -> !AndroidHost.scanning());
        assertEquals("Scan", itemTitle(R.id.toolbar_scan));
        AndroidHost.clickMenu(list, R.id.toolbar_scan);
        waitFor(AndroidHost::scanning, 100);
        assertEquals("Stop", itemTitle(R.id.toolbar_scan));

        SwipeRefreshLayout pull = list.findViewById(R.id.pullToRefresh);
        // SwipeRefreshLayout keeps its refresh listener in the private mListener field, so
        // reflection fetches it and calls onRefresh directly instead of a pull gesture.
        java.lang.reflect.Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(pull)).onRefresh();
        // A refresh leaves the adapter empty and scanning restarts; MAC2 then comes back alone,
        // giving a count of 1.
        assertEquals(0, rows.getAdapter().getCount());
        waitFor(AndroidHost::scanning, 100);
        seen(MAC2, -70, OTHER, 1);
    }

    /**
     * Reads a toolbar menu item's title, used for the scan item's Stop and Scan labels.
     */
    String itemTitle(int id) {
        return ((androidx.appcompat.widget.Toolbar) list.findViewById(R.id.app_bar)).getMenu().findItem(id).getTitle().toString();
    }

    @Test
    public void withBluetoothOffTheEnableViewShowsUntilTheAdapterIsOn() {
        // Clears AndroidHost's shared state before declaring a device with Bluetooth off, because
        // this test builds BeaconsList itself instead of calling open.
        AndroidHost.reset();
        com.veltafen.beaconmanager.StartApp.deviceWithBluetooth(false);
        list = org.robolectric.Robolectric.buildActivity(BeaconsList.class,
                new android.content.Intent().putExtra("Btype", false)).setup().get();
        waitFor(() -> true, 300);
        assertEquals("Please enable bluetooth", org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, list.findViewById(R.id.enable_ble_view).getVisibility());
        // Clicking the enable button turns the adapter on, but the screen is checked only after
        // the state broadcast below.
        list.findViewById(R.id.enable_ble).performClick();
        assertTrue(android.bluetooth.BluetoothAdapter.getDefaultAdapter().isEnabled());
        // the system announces the adapter's new state
        list.sendBroadcast(new android.content.Intent(android.bluetooth.BluetoothAdapter.ACTION_STATE_CHANGED)
                .putExtra(android.bluetooth.BluetoothAdapter.EXTRA_STATE, android.bluetooth.BluetoothAdapter.STATE_ON));
        // ListOptions becoming visible marks the switch from the enable view to the list.
        waitFor(() -> list.findViewById(R.id.ListOptions).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, list.findViewById(R.id.enable_ble_view).getVisibility());
    }

    @Test
    public void sortsByRssiBothWays() {
        open();
        // Three tags at -70, -40 and -90 arrive in that order, so each sort visibly reorders them.
        seen(MAC1, -70, IBEACON, 1);
        seen(MAC2, -40, OTHER, 2);
        seen(MAC3, -90, OTHER, 3);
        Spinner sort = list.findViewById(R.id.nice_spinner);
        // Spinner position 1 orders strongest first (-40, -70, -90) and position 2 weakest first;
        // the false argument asks for no animation.
        sort.setSelection(1, false);
        // With its condition already true, waitFor serves only as a pause before the order is
        // read.
        waitFor(() -> true, 100);
        assertEquals(Arrays.asList("-40", "-70", "-90"), column(rows, R.id.RSSI2));
        sort.setSelection(2, false);
        waitFor(() -> true, 100);
        assertEquals(Arrays.asList("-90", "-70", "-40"), column(rows, R.id.RSSI2));
        // the phone turns: the screen is made again with its sort chosen
        list.recreate();
        waitFor(() -> true, 100);
    }

    @Test
    public void filtersByMacAndRssiThroughTheDialogAndItsChips() {
        open();
        seen(MAC1, -50, IBEACON, 1);
        seen(MAC2, -85, OTHER, 2);
        seen(MAC3, -60, OTHER, 3);

        // The MAC field takes a fragment without colons, aabbcc, matching MAC1 and MAC2; seek bar
        // progress 60 then drops MAC2 at -85, and MAC3 at -60 is dropped by the MAC filter,
        // leaving MAC1 alone.
        list.findViewById(R.id.open_filters).performClick();
        Dialog dialog = AndroidHost.latestDialog();
        ((EditText) dialog.findViewById(R.id.filter_mc_value)).setText("aabbcc");
        ((SeekBar) dialog.findViewById(R.id.seekBar_rssi)).setProgress(60);
        dialog.findViewById(R.id.apply_filters).performClick();
        waitFor(() -> true, 100);
        assertFalse(dialog.isShowing());
        assertEquals(Arrays.asList(MAC1), column(rows, R.id.MAC));
        // Each applied filter shows as a chip in applied_filter_view, RSSI first then MAC, and the
        // hint text is hidden while chips exist.
        ViewGroupTexts chips = new ViewGroupTexts(list.findViewById(R.id.applied_filter_view));
        assertEquals(Arrays.asList("RSSI", "MAC"), chips.texts(R.id.fltr_itm_txt));
        assertEquals(View.GONE, list.findViewById(R.id.filter_hint).getVisibility());

        // Removing chip 1, the MAC filter, leaves only RSSI, so MAC3 at -60 passes the progress-60
        // limit and joins MAC1, while MAC2 at -85 stays out.
        chips.child(1).findViewById(R.id.fltr_itm_crx).performClick();
        waitFor(() -> chips.texts(R.id.fltr_itm_txt).size() == 1, 100);
        seen(MAC3, -60, OTHER, 2);
        assertEquals(Arrays.asList(MAC1, MAC3), column(rows, R.id.MAC));

        // a MAC filter whose field is cleared in the dialog goes
        list.findViewById(R.id.open_filters).performClick();
        // Applying aabbcc again brings the MAC chip back, so there are two chips before the field
        // is emptied.
        dialog = AndroidHost.latestDialog();
        ((EditText) dialog.findViewById(R.id.filter_mc_value)).setText("aabbcc");
        dialog.findViewById(R.id.apply_filters).performClick();
        waitFor(() -> chips.texts(R.id.fltr_itm_txt).size() == 2, 100);
        list.findViewById(R.id.open_filters).performClick();
        dialog = AndroidHost.latestDialog();
        ((EditText) dialog.findViewById(R.id.filter_mc_value)).setText("");
        dialog.findViewById(R.id.apply_filters).performClick();
        waitFor(() -> true, 100);
        // Only the MAC chip goes; the RSSI chip set earlier is untouched by the empty field.
        assertEquals(Arrays.asList("RSSI"), chips.texts(R.id.fltr_itm_txt));

        // two chips removed one after the other, before the first has shrunk away
        list.findViewById(R.id.open_filters).performClick();
        dialog = AndroidHost.latestDialog();
        ((EditText) dialog.findViewById(R.id.filter_mc_value)).setText("aabbcc");
        dialog.findViewById(R.id.apply_filters).performClick();
        waitFor(() -> chips.texts(R.id.fltr_itm_txt).size() == 2, 100);
        chips.child(0).findViewById(R.id.fltr_itm_crx).performClick();
        chips.child(1).findViewById(R.id.fltr_itm_crx).performClick();
        waitFor(() -> chips.texts(R.id.fltr_itm_txt).isEmpty(), 100);
        // With both filters gone, the tags that were hidden are listed again as they advertise.
        seen(MAC2, -85, OTHER, 2);
        seen(MAC3, -60, OTHER, 3);
    }

    /** The texts of view id in each child of a chip row. */
    static class ViewGroupTexts {
        final android.view.ViewGroup group;

        ViewGroupTexts(android.view.ViewGroup group) {
            this.group = group;
        }

        View child(int i) {
            return group.getChildAt(i);
        }

        /**
         * Each child must hold a TextView with the given id; texts come back in child order.
         */
        List<String> texts(int id) {
            List<String> texts = new java.util.ArrayList<>();
            for (int i = 0; i < group.getChildCount(); i++) {
                texts.add(((TextView) group.getChildAt(i).findViewById(id)).getText().toString());
            }
            return texts;
        }
    }

    @Test
    public void payloadShowsTheHexOfThatAdvertisement() {
        open();
        seen(MAC1, -50, IBEACON, 1);
        seen(MAC2, -60, OTHER, 2);
        // Opens row 1's context menu, which is MAC2 sent with OTHER, so the dialog shows OTHER's
        // bytes as 0x-prefixed upper-case pairs, each followed by a space, the last one included.
        AndroidHost.contextMenu(rows, 1, "Payload");
        Dialog payload = AndroidHost.latestDialog();
        assertEquals("Payload", ((TextView) payload.findViewById(R.id.header_text)).getText().toString());
        assertEquals("0x02 0x01 0x06 0x0B 0xFF 0x59 0x00 0x01 0x02 0x03 0x04 0x05 0x06 0x07 0x08 ",
                ((TextView) payload.findViewById(R.id.msg)).getText().toString());
    }

    @Test
    public void averageRssiCountsThatMacOnlyAndBackReturnsToTheList() {
        // Average RSSI takes over the same activity: ListOptions is hidden and the screen is found
        // from rssi_view's root view.
        open();
        seen(MAC1, -50, IBEACON, 1);
        AndroidHost.contextMenu(rows, 0, "Average RSSI");
        View screen = list.findViewById(R.id.rssi_view).getRootView();
        TextView samples = screen.findViewById(R.id.Samples), mean = screen.findViewById(R.id.rssiAvg);
        assertEquals(View.GONE, list.findViewById(R.id.ListOptions).getVisibility());

        screen.findViewById(R.id.startnstop).performClick();
        waitFor(AndroidHost::scanning, 100);
        // Each round sends one MAC1 packet and one MAC2 packet at -30; the sample count rises by
        // one per round (1, 2, 3), so MAC2's packets are not counted.
        for (int rssi : new int[]{-60, -63, -64}) {
            advertise(MAC1, rssi, IBEACON);
            advertise(MAC2, -30, OTHER);
            waitFor(() -> samples.getText().toString().equals("" + (rssi == -60 ? 1 : rssi == -63 ? 2 : 3)));
        }
        // The mean of -60, -63 and -64 is -187 / 3, about -62.3, shown as -62.
        assertEquals("-62", mean.getText().toString());
        waitFor(() -> true, 2000);
        assertEquals("2sec", ((TextView) screen.findViewById(R.id.avg_duration)).getText().toString());
        // Stopping retitles the button Start; clear_results then resets the sample count to 0.
        screen.findViewById(R.id.startnstop).performClick();
        assertEquals("Start", ((TextView) screen.findViewById(R.id.startnstop)).getText().toString());
        screen.findViewById(R.id.clear_results).performClick();
        waitFor(() -> samples.getText().toString().equals("0"));

        // Back leaves the average screen for the list, and scanning runs again there.
        list.onBackPressed();
        waitFor(AndroidHost::scanning, 100);
        assertTrue(list.findViewById(R.id.scan_result_list).isShown());
    }

    @Test
    public void packetLoggerSavesTheReceivedPacketsInTwoCsvFiles() throws Exception {
        open();
        // The logger screen reuses rssi_view; its Samples field counts packets and rssiAvg counts
        // distinct MACs, as the asserts after stopping show.
        AndroidHost.clickMenu(list, R.id.toolbar_log);
        View screen = list.findViewById(R.id.rssi_view).getRootView();
        screen.findViewById(R.id.startnstop).performClick();
        Dialog settings = AndroidHost.latestDialog();
        assertEquals("Log Settings", ((TextView) settings.findViewById(R.id.header_text)).getText().toString());
        // Start with an empty tester name is refused and the settings dialog stays open.
        settings.findViewById(R.id.start).performClick();
        assertTrue("an empty name is refused", settings.isShowing());
        ((EditText) settings.findViewById(R.id.et_Tester_Name)).setText("Ann");
        ((EditText) settings.findViewById(R.id.et_location)).setText("lab 2");
        settings.findViewById(R.id.cb_interval).performClick();
        settings.findViewById(R.id.start).performClick();
        assertFalse(settings.isShowing());
        waitFor(AndroidHost::scanning, 100);

        // Three packets from two MACs, MAC1 sending twice: packets reads 3 and unique reads 2.
        advertise(MAC1, -51, IBEACON);
        advertise(MAC2, -52, OTHER);
        advertise(MAC1, -53, IBEACON);
        TextView packets = screen.findViewById(R.id.Samples), unique = screen.findViewById(R.id.rssiAvg);
        // Settled before the stop so the counts read below include all three packets.
        AndroidHost.settle();
        screen.findViewById(R.id.startnstop).performClick();
        assertEquals("3", packets.getText().toString());
        assertEquals("2", unique.getText().toString());

        // Stopping opens a save dialog whose custom view is the file-name EditText; run1 becomes
        // the end of both CSV names.
        AlertDialog save = (AlertDialog) AndroidHost.latestDialog();
        EditText name = (EditText) shadowOf(save).getView();
        name.setText("run1");
        save.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Both files land under Beacon Manager/Debug in the external storage directory.
        File dir = new File(Environment.getExternalStorageDirectory(), "Beacon Manager/Debug");
        File[] written = new File[2];
        // the files are written on a thread of the logger's own: wait until both hold every row
        waitFor(() -> {
            File[] files = dir.listFiles();
            if (files == null || files.length != 2) return false;
            // Sorting is expected to put the full file first: where the two names differ only
            // after run1, '.' sorts before '_'.
            Arrays.sort(files);
            written[0] = files[0];
            written[1] = files[1];
            // Four lines each: a header and one row per packet.
            return lines(files[0]).size() == 4 && lines(files[1]).size() == 4;
        });
        assertTrue(written[0].getName().endsWith(" run1.csv"));
        assertTrue(written[1].getName().endsWith(" run1_upload.csv"));
        List<String> full = lines(written[0]), upload = lines(written[1]);
        assertEquals("\"MacId\",\"DateTime(YYYY-MM-DD HH:MM:SS)\",\"RSSI\"", upload.get(0));
        // each packet is parsed on a thread of its own, so the rows may come in any order
        List<String> packetRows = new java.util.ArrayList<>();
        for (String row : upload.subList(1, 4)) {
            // Each upload row is cut to its unquoted MAC plus the text from the last comma, e.g.
            // AA:BB:CC:DD:EE:01,"-51", dropping the date column between them.
            packetRows.add(row.substring(1, row.indexOf('"', 1)) + row.substring(row.lastIndexOf(',')));
        }
        java.util.Collections.sort(packetRows);
        assertEquals(Arrays.asList(MAC1 + ",\"-51\"", MAC1 + ",\"-53\"", MAC2 + ",\"-52\""), packetRows);
        // The full file carries each packet's raw bytes as hex; OTHER was sent once, so exactly
        // one row holds it.
        assertEquals(1, full.stream().filter(row -> row.contains("\"" + Utils.byteArrayToHex(OTHER) + "\"")).count());

        // a run that waits for its first packet counts its time from that packet, not from an
        // earlier start (the logger reads the wall clock)
        Thread.sleep(2100);
        screen.findViewById(R.id.startnstop).performClick();
        settings = AndroidHost.latestDialog();
        ((EditText) settings.findViewById(R.id.et_Tester_Name)).setText("Ann");
        ((EditText) settings.findViewById(R.id.et_location)).setText("lab 2");
        settings.findViewById(R.id.cb_interval).performClick();
        settings.findViewById(R.id.cb_first_callback).performClick();
        settings.findViewById(R.id.start).performClick();
        waitFor(AndroidHost::scanning, 100);
        advertise(MAC1, -51, IBEACON);
        AndroidHost.settle();
        screen.findViewById(R.id.startnstop).performClick();
        assertEquals("1", packets.getText().toString());
        String duration = ((TextView) screen.findViewById(R.id.avg_duration)).getText().toString();
        // A single packet then a stop gives 0s or 1 sec , depending on where the clock's second
        // boundary falls.
        assertTrue(duration, duration.equals("0s") || duration.equals("1 sec "));
    }

    /**
     * Wraps the checked IOException so lines can be called inside waitFor's lambda.
     */
    static List<String> lines(File file) {
        try {
            return Files.readAllLines(file.toPath());
        } catch (java.io.IOException e) {
            throw new IllegalStateException(e);
        }
    }
}
