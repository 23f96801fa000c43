/*
 * Tests the VeltaFen list of BeaconsList both through the running screen and by calling
 * AlliBeacons's static filter, version and sort methods directly. Screen tests call open, which
 * stores the activity and its ListView in shared fields, then advertiseUntil to push raw records
 * until the adapter reaches a row count; rows are read with column and by view id. The unit-style
 * tests build iBeacon objects with tag from the same records, so the majors, minors and RSSI
 * values asserted on screen match those used in filterRules and sortRules.
 */
package com.veltafen.beaconmanager.Fragments;

import static com.veltafen.beaconmanager.AndroidHost.advertise;
import static com.veltafen.beaconmanager.AndroidHost.bytes;
import static com.veltafen.beaconmanager.AndroidHost.column;
import static com.veltafen.beaconmanager.AndroidHost.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.veltafen.beaconmanager.Activities.BeaconsList;
import com.veltafen.beaconmanager.Activities.BeaconsList.Filter;
import com.veltafen.beaconmanager.Activities.BeaconsList.FilterType;
import com.veltafen.beaconmanager.AndroidHost;
import com.veltafen.beaconmanager.Misc.CommonVariables;
import com.veltafen.beaconmanager.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import veltafen.SDK.Beacons.BeaconBuilder;
import veltafen.SDK.Beacons.iBeacon;

/**
 * The VeltaFen list (BeaconsList with Btype=true), fed with iBeacon, cBeacon and Eddystone TLM
 * advertisements through the scan service's own callback.
 */
@RunWith(RobolectricTestRunner.class)
public class AlliBeaconsTest {

    /**
     * UUID1 is carried by the TAG1 and TAG2 records and UUID2 by OTHER and the TLM tag, so a UUID
     * filter tells the two groups apart.
     */
    static final String UUID1 = "E2C56DB5DFFB48D2B060D0F5A71096E0", UUID2 = "11111111222233334444555555555555";
    /**
     * One MAC per advertiser; TAG2 and TLM_TAG send several records each, which end up in one row
     * per MAC.
     */
    static final String TAG1 = "AA:BB:CC:DD:EE:01", TAG2 = "AA:BB:CC:DD:EE:02", OTHER = "AA:BB:CC:DD:EE:03",
            NOT_IBEACON = "AA:BB:CC:DD:EE:04", TLM_TAG = "AA:BB:CC:DD:EE:05";
    /** A VeltaFen iBeacon frame: the 2-byte name's first byte (0xC8) is the battery level. */
    static final byte[] TAG1_IB = bytes("0308C862 1AFF4C000215" + UUID1 + "0001 0002 C5");
    /** cBeacon: SOS and movement flags, 0 dBm / 100 ms, firmware 2.5, hardware 23.0, 3.0 V, 16 h, -23 C. */
    static final byte[] TAG2_CB = bytes("17FF3603 00000000000000 0C 0A 0A 02 05 17 00 02 012C 0010 E9");
    /**
     * The screen asserts give TAG1, TAG2 and OTHER majors 1, 9, 5 and minors 2, 3, 6; the sort and
     * filter tests lean on these values.
     */
    static final byte[] TAG2_IB = bytes("0201061AFF4C000215" + UUID1 + "0009 0003 C5");
    static final byte[] OTHER_IB = bytes("0201061AFF4C000215" + UUID2 + "0005 0006 C5");
    /**
     * NOT_IB carries no iBeacon frame, so its sender never gets a row.
     */
    static final byte[] NOT_IB = bytes("0201060BFF5900 0102030405060708");
    static final byte[] SERVICE = bytes("0201060303F0FF");
    /** Eddystone TLM: 2950 mV, 25 C, 1234 frames, 90061 s. */
    static final byte[] TLM = bytes("0201060303AAFE 1116AAFE 2000 0B86 1900 000004D2 000DBE02");
    static final byte[] TLM_IB = bytes("0201061AFF4C000215" + UUID2 + "0007 0008 C5");

    BeaconsList list;
    ListView rows;

    /**
     * cBeaconsOnly limits the list to tags that send telemetry.
     */
    void open(boolean cBeaconsOnly) {
        list = AndroidHost.openTagList(true, cBeaconsOnly);
        rows = list.findViewById(R.id.scan_result_list);
    }

    /** The tags advertise, again and again as tags do, until count rows show. */
    void advertiseUntil(int count, Object... macAndRecord) {
        // Each round sends every MAC and record pair in argument order at -50, -52, -54 and so on
        // (i steps by two), settling after each send so a tag's records are handled in the order
        // given.
        waitFor(() -> {
            if (rows.getAdapter() != null && rows.getAdapter().getCount() == count) return true;
            for (int i = 0; i < macAndRecord.length; i += 2) {
                advertise((String) macAndRecord[i], -50 - i, (byte[]) macAndRecord[i + 1]);
                AndroidHost.settle();
            }
            return false;
        }, 250);
    }

    @Test
    public void listsIBeaconsWithTypeIdsAndBatteryButNoOtherAdvertisers() {
        open(false);
        // Five advertisers give three rows: TAG2's cBeacon and iBeacon records share one row and
        // NOT_IBEACON is left out.
        advertiseUntil(3, TAG1, TAG1_IB, TAG2, TAG2_CB, TAG2, TAG2_IB, OTHER, OTHER_IB, NOT_IBEACON, NOT_IB);
        assertEquals(Arrays.asList(TAG1, TAG2, OTHER), column(rows, R.id.MAC));
        assertEquals(Arrays.asList("VeltaFen iBeacon", "VeltaFen iBeacon", "Other iBeacon"), column(rows, R.id.TextView02));
        // textView12 shows the major and textView3 the minor, in arrival order.
        assertEquals(Arrays.asList("1", "9", "5"), column(rows, R.id.textView12));
        assertEquals(Arrays.asList("2", "3", "6"), column(rows, R.id.textView3));
        // The UUID is shown lower-case-free as given, grouped 8-4-4-4-12 with dashes.
        assertEquals("11111111-2222-3333-4444-555555555555", column(rows, R.id.TextView05).get(2));
        // TAG1's voltage comes from its battery byte, TAG2's from the cBeacon record (3.0 V), and
        // OTHER has neither, so n/a.
        assertEquals(Arrays.asList("2.82V", "3.0V", "n/a"), column(rows, R.id.voltage_txtview));
        assertEquals("Count = 3", ((TextView) list.findViewById(R.id.count_beacon)).getText().toString());
        // the row of the tag without cBeacon data, reused for the tag with it, shows the motion icon
        View reused = rows.getAdapter().getView(1, rows.getAdapter().getView(0, null, rows), rows);
        assertEquals(View.VISIBLE, reused.findViewById(R.id.iv_motion).getVisibility());
    }

    @Test
    public void cBeaconModeListsOnlyTagsWithTelemetryAndShowsIt() {
        open(true);
        // TAG1 sends only an iBeacon and is left out; TLM_TAG's service, TLM and iBeacon records
        // together make one telemetry row.
        advertiseUntil(2, TAG1, TAG1_IB, TAG2, TAG2_CB, TAG2, TAG2_IB, TLM_TAG, SERVICE, TLM_TAG, TLM, TLM_TAG, TLM_IB);
        assertEquals(Arrays.asList(TAG2, TLM_TAG), column(rows, R.id.MAC));
        View cBeaconRow = rows.getAdapter().getView(0, null, rows), tlmRow = rows.getAdapter().getView(1, null, rows);
        assertEquals(View.VISIBLE, cBeaconRow.findViewById(R.id.cBeaconLayout).getVisibility());
        assertEquals("0 dBm", text(cBeaconRow, R.id.cTxPower));
        assertEquals("100ms", text(cBeaconRow, R.id.cTxInterval));
        assertEquals("12 months", text(cBeaconRow, R.id.cRemainingLife));
        assertEquals("0 days 16 hours ", text(cBeaconRow, R.id.cTimePowerUp));
        assertEquals(View.VISIBLE, cBeaconRow.findViewById(R.id.movementLayout).getVisibility());
        assertEquals(View.VISIBLE, tlmRow.findViewById(R.id.eddyStoneLayout).getVisibility());
        // The TLM record's 2950 mV shows as 2.95V.
        assertEquals("2.95V", text(tlmRow, R.id.eVoltage_txtview));
        assertEquals("1234", text(tlmRow, R.id.ePduCount));
        assertEquals("01 Days 01:01:01.400", text(tlmRow, R.id.eTimePowerUp));
        // the cBeacon tag's row, reused for the TLM tag, keeps none of the cBeacon's values
        View reused = rows.getAdapter().getView(1, cBeaconRow, rows);
        assertEquals("", text(reused, R.id.voltage_txtview));
        assertEquals(View.GONE, reused.findViewById(R.id.cBeaconLayout).getVisibility());

        // the dialog's Eddystone TLM box keeps the tag whose TLM was heard
        list.findViewById(R.id.open_filters).performClick();
        Dialog dialog = AndroidHost.latestDialog();
        // The Eddystone TLM box is visible in this mode; once ticked, TAG2 drops out and only
        // TLM_TAG stays.
        android.widget.CheckBox tlmOnly = dialog.findViewById(R.id.filter_Eddy);
        assertEquals(View.VISIBLE, tlmOnly.getVisibility());
        tlmOnly.setChecked(true);
        dialog.findViewById(R.id.apply_filters).performClick();
        // The tags advertise again after the filter is applied until the list is down to one row.
        advertiseUntil(1, TAG2, TAG2_CB, TAG2, TAG2_IB, TLM_TAG, TLM, TLM_TAG, TLM_IB);
        assertEquals(Collections.singletonList(TLM_TAG), column(rows, R.id.MAC));
    }

    static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void sortsByMinorBothWays() {
        open(false);
        // Sort positions 3 and 4 order by minor, ascending (2, 3, 6) then descending; sortRules
        // checks the same positions without the screen.
        advertiseUntil(3, OTHER, OTHER_IB, TAG1, TAG1_IB, TAG2, TAG2_IB);
        Spinner sort = list.findViewById(R.id.nice_spinner);
        sort.setSelection(3, false);
        waitFor(() -> true, 300);
        assertEquals(Arrays.asList("2", "3", "6"), column(rows, R.id.textView3));
        sort.setSelection(4, false);
        waitFor(() -> true, 300);
        assertEquals(Arrays.asList("6", "3", "2"), column(rows, R.id.textView3));
    }

    @Test
    public void filtersByUuidMajorAndMinorAndRefusesBadValues() {
        open(false);
        advertiseUntil(3, TAG1, TAG1_IB, TAG2, TAG2_IB, OTHER, OTHER_IB);

        list.findViewById(R.id.open_filters).performClick();
        Dialog dialog = AndroidHost.latestDialog();
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.uuidFilterView).getVisibility());
        EditText majorStart = dialog.findViewById(R.id.filter_major_start), uuid = dialog.findViewById(R.id.filter_uuid_value);
        // 70000 is above 65535, so apply is refused with an error on the field and the dialog
        // stays open.
        majorStart.setText("70000");
        dialog.findViewById(R.id.apply_filters).performClick();
        assertTrue(dialog.isShowing());
        assertEquals("Value must be between 0 - 65535", majorStart.getError().toString());
        majorStart.setText("0");
        // A UUID with a colon in place of a dash is refused the same way, with an error on the
        // UUID field.
        uuid.setText("e2c56db5:dffb-48d2-b060-d0f5a71096e0");
        dialog.findViewById(R.id.apply_filters).performClick();
        assertTrue(dialog.isShowing());
        assertNotNull(uuid.getError());

        // Valid values now: UUID prefix e2c56db5, major 0 to 5, minor from 2; TAG1 (major 1, minor
        // 2) passes, TAG2's major 9 is too high and OTHER has the other UUID.
        uuid.setText("e2c56db5");
        ((EditText) dialog.findViewById(R.id.filter_major_end)).setText("5");
        ((EditText) dialog.findViewById(R.id.filter_minor_start)).setText("2");
        dialog.findViewById(R.id.apply_filters).performClick();
        waitFor(() -> true, 300);
        assertFalse(dialog.isShowing());
        assertEquals(Collections.singletonList(TAG1), column(rows, R.id.MAC));

        // The context menu action stores row 0's full UUID, lower case with dashes, as the UUID
        // filter value in the applied-filter adapter's map.
        AndroidHost.contextMenu(rows, 0, "Add to UUID filter");
        assertEquals("e2c56db5-dffb-48d2-b060-d0f5a71096e0", adapterOf(list).getMap().get(FilterType.UUID).Value);
    }

    /**
     * TwoWayGridView keeps its adapter in a private field named adapter, read by reflection; a
     * reflection failure becomes an IllegalStateException.
     */
    static com.veltafen.beaconmanager.ListAdapters.AppliedFilterAdapter adapterOf(BeaconsList list) {
        com.jess.ui.TwoWayGridView chips = list.findViewById(R.id.applied_filter_view);
        try {
            java.lang.reflect.Field f = com.jess.ui.TwoWayGridView.class.getDeclaredField("adapter");
            f.setAccessible(true);
            return (com.veltafen.beaconmanager.ListAdapters.AppliedFilterAdapter) f.get(chips);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Builds an Other iBeacon from the parsed record, attaching the cBeacon only when one is
     * given, so filter and sort rules run without the screen.
     */
    static iBeacon tag(String mac, int rssi, byte[] cBeacon, byte[] iBeaconRecord) {
        iBeacon b = (iBeacon) BeaconBuilder.buildBeacon(mac, "", rssi, iBeaconRecord, null,
                veltafen.SDK.Beacons.BeaconBuilderTest.parseIBeacon(iBeaconRecord), null, "Other iBeacon");
        if (cBeacon != null) b.setCbeacon(BeaconBuilder.buildCbeacon(mac, "", rssi, cBeacon));
        return b;
    }

    /**
     * Runs isFilteredOut with a one-filter list; true means the tag is hidden.
     */
    static boolean out(iBeacon b, FilterType type, String value) {
        return AlliBeacons.isFilteredOut(Collections.singletonList(new Filter(type, value)), b);
    }

    @Test
    public void filterRules() {
        iBeacon withFlags = tag(TAG2, -70, TAG2_CB, TAG2_IB), plain = tag(OTHER, -71, null, OTHER_IB);
        // A lower-case MAC prefix matches TAG2; the full MAC of TAG2 hides OTHER.
        assertFalse(out(withFlags, FilterType.MAC, "aa:bb:cc"));
        assertTrue(out(plain, FilterType.MAC, "AA:BB:CC:DD:EE:02"));
        assertFalse(out(withFlags, FilterType.UUID, "E2C56DB5-DFFB"));
        assertTrue(out(plain, FilterType.UUID, "e2c56db5"));
        // MAJOR and MINOR take an inclusive "start,end" range: 9,9 keeps major 9 and 10,20 drops
        // it; 1,3 keeps minor 3 and 4,65535 drops it.
        assertFalse(out(withFlags, FilterType.MAJOR, "9,9"));
        assertTrue(out(withFlags, FilterType.MAJOR, "10,20"));
        assertFalse(out(withFlags, FilterType.MINOR, "1,3"));
        assertTrue(out(withFlags, FilterType.MINOR, "4,65535"));
        // RSSI keeps tags at or above the limit: -70 passes a tag at -70 but drops one at -71.
        assertFalse(out(withFlags, FilterType.RSSI, "-70"));
        assertTrue(out(plain, FilterType.RSSI, "-70"));
        // BUTTON and MOVEMENT keep TAG2, whose cBeacon sets those flags, and drop plain, which has
        // no cBeacon.
        assertFalse(out(withFlags, FilterType.BUTTON, ""));
        assertTrue(out(plain, FilterType.BUTTON, ""));
        assertFalse(out(withFlags, FilterType.MOVEMENT, ""));
        assertTrue(out(plain, FilterType.MOVEMENT, ""));
        // The firmware filter keeps TAG2 (firmware 2.5) for 2 and drops it for 1.6.
        assertFalse(out(withFlags, FilterType.FIRMWARE, "2"));
        assertTrue(out(withFlags, FilterType.FIRMWARE, "1.6"));
        // plain was built as an Other iBeacon, so the VELTAFEN filter drops it.
        assertTrue(out(plain, FilterType.VELTAFEN, ""));
        // cBeacon data counts on VeltaFen tags; other iBeacons get one made from their record
        iBeacon veltaFenTag = (iBeacon) BeaconBuilder.buildBeacon(TAG2, "", -70, TAG2_IB, BeaconBuilder.buildCbeacon(TAG2, "", -70, TAG2_CB),
                veltafen.SDK.Beacons.BeaconBuilderTest.parseIBeacon(TAG2_IB), null, "VeltaFen iBeacon");
        assertFalse(out(veltaFenTag, FilterType.cBEACON, ""));
        assertTrue(out(withFlags, FilterType.cBEACON, ""));
        assertTrue(out(plain, FilterType.SERVICE, ""));
        assertTrue(out(plain, FilterType.EDDYSTONE, ""));
        // Once given a service packet, plain passes the SERVICE filter it failed before.
        plain.setServicePacket(SERVICE);
        assertFalse(out(plain, FilterType.SERVICE, ""));

        // the firmware limit: versions compare part by part; an unknown version is kept
        assertTrue(AlliBeacons.isVersionBelow("1.5", CommonVariables.firmwareVersionToFilter));
        // 1.10 is not below 1.6: the parts compare as numbers, 10 against 6, not as text.
        assertFalse(AlliBeacons.isVersionBelow("1.10", "1.6"));
        assertFalse(AlliBeacons.isVersionBelow("na", "1.6"));
        // A cBeacon record one byte apart from TAG2_CB is dropped even with no filters, while
        // plain, with no cBeacon, is kept.
        iBeacon old = tag(TAG2, -70, bytes("17FF3603 00000000000000 0C 0A 0A 01 05 17 00 02 012C 0010 E9"), TAG2_IB);
        assertTrue(AlliBeacons.isFilteredOut(Collections.emptyList(), old));
        assertFalse(AlliBeacons.isFilteredOut(Collections.emptyList(), plain));
    }

    @Test
    public void sortRules() {
        // Three holders at RSSI -60, -40, -80 with minors 2, 3, 6, each stamped TimeStamp(0).
        List<com.veltafen.beaconmanager.ListAdapters.BeaconHolder> holders = new java.util.ArrayList<>();
        for (iBeacon b : new iBeacon[]{tag(TAG1, -60, null, TAG1_IB), tag(TAG2, -40, null, TAG2_IB), tag(OTHER, -80, null, OTHER_IB)}) {
            holders.add(new com.veltafen.beaconmanager.ListAdapters.BeaconHolder(b, new com.veltafen.beaconmanager.ListAdapters.TimeStamp(0)));
        }
        // Per sort type: 0 keeps input order, 1 strongest RSSI first, 2 weakest first, 3 minor
        // ascending (2, 3, 6 gives -60, -40, -80), 4 minor descending (6, 3, 2 gives -80, -40,
        // -60).
        int[][] expectedRssi = {{-60, -40, -80}, {-40, -60, -80}, {-80, -60, -40}, {-60, -40, -80}, {-80, -40, -60}};
        for (int type = 0; type <= 4; type++) {
            // Each type sorts a fresh copy, so every run starts from the input order.
            List<com.veltafen.beaconmanager.ListAdapters.BeaconHolder> copy = new java.util.ArrayList<>(holders);
            AlliBeacons.sortList(copy, type);
            for (int i = 0; i < 3; i++) assertEquals(expectedRssi[type][i], copy.get(i).ibeacon.getRssi());
        }
    }
}
