/*
 * Keeps two maps, both keyed by MAC address and filled by the scan callbacks: one of iBeacons and
 * one of cBeacon telemetry. The callbacks only record a packet and call scheduleUpdate, which
 * batches them into one updateList run per refresh interval. updateList joins telemetry to its
 * beacon, drops what the mode, firmware limit and filters exclude, sorts, and passes the result to
 * the adapter of the current mode. Sort, clear and filter changes rebuild at once through the same
 * method. The RSSI and packet-log screens replace the list and stop the scan, and the old results
 * are cleared when the list returns.
 */
package com.veltafen.beaconmanager.Fragments;

import android.app.FragmentTransaction;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.veltafen.beaconmanager.Activities.BeaconsList;
import com.veltafen.beaconmanager.Activities.BulkConfigActivity;
import com.veltafen.beaconmanager.Activities.ExportListActivity;
import com.veltafen.beaconmanager.Activities.VeltafenConfiguration;
import com.veltafen.beaconmanager.ListAdapters.BeaconHolder;
import com.veltafen.beaconmanager.ListAdapters.SortAdapter;
import com.veltafen.beaconmanager.ListAdapters.TimeStamp;
import com.veltafen.beaconmanager.ListAdapters.allBeaconsListAdapter;
import com.veltafen.beaconmanager.ListAdapters.iBeaconListAdapter;
import com.veltafen.beaconmanager.Misc.BluetoothStateChangeListner;
import com.veltafen.beaconmanager.Misc.CommonVariables;
import com.veltafen.beaconmanager.Misc.ReadWriteLockedArrayList;
import com.veltafen.beaconmanager.Misc.Utils;
import com.veltafen.beaconmanager.R;
import com.veltafen.beaconmanager.basicutils.BlockingHashMap;
import com.veltafen.beaconmanager.basicutils.SimpleAlertDialog;

import veltafen.SDK.Beacons.CBeacon;
import veltafen.SDK.Beacons.iBeacon;
import veltafen.SDK.VeltafenDevice.VeltafenDeviceManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Lists the iBeacons of the VeltaFen scan, in first-seen order unless a sort is chosen. With
 * CommonVariables.showOnlyCbeacon only VeltaFen tags whose cBeacon or TLM telemetry was heard are
 * listed, with that telemetry. Its host is the BeaconsList activity.
 */
public class AlliBeacons extends TagsBaseFragment implements BluetoothStateChangeListner {

    private static final String VELTAFEN_IBEACON = "VeltaFen iBeacon";
    /**
     * The list is rebuilt at most once per interval, and always after the last beacon.
     */
    private final int LIST_REFRESH_INTERVAL_MS = 200;

    private TextView count;
    private SwipeRefreshLayout pullToRefresh;
    private View noDeviceFound;
    private ListView BeaconListView;
    /**
     * Each mode has its own adapter, created and attached by updateList on first use and
     * afterwards just given the new list. onCreateView resets both because each new view brings a
     * new ListView.
     */
    private iBeaconListAdapter mIBeaconListAdapter;
    private allBeaconsListAdapter mAllBeaconsListAdapter;
    private VeltafenDeviceManager mVeltafenDeviceManager;

    // MAC address -> latest iBeacon, in first-seen order
    private BlockingHashMap<String, iBeacon> beaconsMap = new BlockingHashMap<>();
    // MAC address -> latest cBeacon telemetry of that tag
    private BlockingHashMap<String, CBeacon> cBeacons = new BlockingHashMap<>();
    /**
     * Holds the last list updateList built. The context menu looks up the long-pressed position
     * here, and each rebuild swaps in a new object rather than changing this one in place.
     */
    private ReadWriteLockedArrayList<BeaconHolder> beaconsList = new ReadWriteLockedArrayList<>();
    /**
     * Holds the caller's list by reference, since onAppliedFiltersUpdated assigns it without
     * copying. It starts empty, so at first only the firmware limit can hide a beacon.
     */
    private List<BeaconsList.Filter> Appliedfilters = new ArrayList<>();
    /**
     * One of SortAdapter's sort types; NONE keeps first-seen order.
     */
    private int SORT_TYPE = SortAdapter.NONE;
    /**
     * Set by onStartScan and cleared by onStopScan and onDestroy, so repeated start requests
     * register just one scan listener.
     */
    private boolean scanning = false;
    /**
     * Set by showInPlaceOfList so that the next onResume, when the list returns, drops the results
     * gathered before.
     */
    private boolean backFromOtherScreen = false;
    /**
     * True from the moment a rebuild is posted until it runs; scan callbacks arriving meanwhile
     * add no further posts.
     */
    private boolean refreshPending = false;
    private final Handler listRefresh = new Handler();
    private final Runnable refreshList = new Runnable() {
        @Override
        public void run() {
            // Cleared before rebuilding, so a packet arriving after this point schedules another
            // rebuild that shows it.
            refreshPending = false;
            updateList();
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.tag_list_fragment, container, false);

        BeaconListView = (ListView) rootView.findViewById(R.id.scan_result_list);
        count = (TextView) rootView.findViewById(R.id.count_beacon);
        // Shown only in debug or count-visible builds, and updateList checks the same flags before
        // writing the count.
        count.setVisibility(CommonVariables.BUILD_TYPE_DEBUG || CommonVariables.BUILD_COUNT_VISIBLE ? View.VISIBLE : View.GONE);
        registerForContextMenu(BeaconListView);
        ((LinearLayout) getActivity().findViewById(R.id.ListOptions)).setVisibility(View.VISIBLE);
        ((BeaconsList) getActivity()).setCurrentFragment(this);
        pullToRefresh = (SwipeRefreshLayout) rootView.findViewById(R.id.pullToRefresh);
        noDeviceFound = rootView.findViewById(R.id.no_device_layout);
        pullToRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                refreshContent();
            }
        });

        Toolbar mActionBar = (Toolbar) getActivity().findViewById(R.id.app_bar);
        mActionBar.setLogo(R.drawable.all_beacons);
        mActionBar.setTitle(CommonVariables.showOnlyCbeacon ? "VeltaFen cBeacons" : "VeltaFen Tags");
        mActionBar.setVisibility(View.VISIBLE);
        // The ListView was just inflated anew, so the old adapters must not be reused. updateList
        // attaches a fresh one and shows any beacons still held in the maps from before.
        mIBeaconListAdapter = null;
        mAllBeaconsListAdapter = null;
        updateList();
        return rootView;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mVeltafenDeviceManager = VeltafenDeviceManager.getInstance(getActivity().getApplicationContext());
    }

    @Override
    public void onStart() {
        super.onStart();
        Utils.hideKeyboard(getActivity());
        // Starts the scan 200 ms later through the activity, and only if the fragment is still
        // attached then, since getActivity() returns null after detach.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                BeaconsList ma = (BeaconsList) getActivity();
                if (ma != null) {
                    ma.startScanning();
                    ma.showStartStop();
                }
            }
        }, 200);
    }

    @Override
    public void onResume() {
        super.onResume();
        getActivity().findViewById(R.id.app_bar).setVisibility(View.VISIBLE);
        // Back from a screen that replaced this list: the old results are dropped.
        if (backFromOtherScreen) {
            backFromOtherScreen = false;
            onClear();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Clearing the pending flag and every queued message on listRefresh stops a posted rebuild
        // from touching the destroyed views. The scan is stopped on the manager directly.
        scanning = false;
        refreshPending = false;
        listRefresh.removeCallbacksAndMessages(null);
        if (mVeltafenDeviceManager != null) {
            mVeltafenDeviceManager.stopScan();
        }
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        if (v.getId() == R.id.scan_result_list) {
            MenuInflater inflater = getActivity().getMenuInflater();
            inflater.inflate(R.menu.list_context_menu, menu);
            // Entries that do nothing anywhere are removed.
            menu.removeItem(R.id.m_change_key);
            menu.removeItem(R.id.m_more);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The long-pressed position is looked up in beaconsList, the list most recently handed to
        // the adapter.
        int position = ((AdapterView.AdapterContextMenuInfo) item.getMenuInfo()).position;
        iBeacon beacon = beaconsList.get(position).ibeacon;
        BeaconsList ma = (BeaconsList) getActivity();

        switch (item.getItemId()) {
            case R.id.m_average_rssi: {
                // RssiAverage receives the tag's MAC under BLUETOOTH_MAC_KEY and replaces the list
                // on screen.
                Bundle args = new Bundle();
                args.putString(CommonVariables.BLUETOOTH_MAC_KEY, beacon.getMacAddress());
                android.app.Fragment fragment = new RssiAverage();
                fragment.setArguments(args);
                showInPlaceOfList(fragment);
                return true;
            }
            case R.id.m_addto_macfilter:
                // Adds a MAC filter through the activity. Because MAC filters match as prefixes, a
                // full address matches only this tag's address.
                ma.addFilter(new BeaconsList.Filter(BeaconsList.FilterType.MAC, beacon.getMacAddress()));
                return true;
            case R.id.m_addto_uuidfilter:
                ma.addFilter(new BeaconsList.Filter(BeaconsList.FilterType.UUID, beacon.getUUID()));
                return true;
            case R.id.m_payload:
                ShowDialog("Payload", Utils.byteArrayToHex(beacon.getScanRecord()));
                return true;
            case R.id.m_configure: {
                Intent intent = new Intent(getActivity(), VeltafenConfiguration.class);
                intent.putExtra(CommonVariables.BLUETOOTH_DEVICE_KEY, beacon.getDevice());
                // Battery voltage is added only when the beacon carries cBeacon data, while the
                // device itself is always passed.
                if (beacon.getCbeacon() != null) {
                    intent.putExtra(CommonVariables.BATTERY_KEY, beacon.getCbeacon().getGetBatteryVoltage());
                }
                startActivity(intent);
                return true;
            }
            case R.id.m_update_firmware: {
                Intent intent = new Intent(getActivity(), BulkConfigActivity.class);
                // Passes one selection as MAC, UUID, major and minor, all as strings; for example,
                // major 5 becomes "5".
                intent.putExtra("singleSelectionID", new String[]{beacon.getMacAddress(), beacon.getUUID(),
                        beacon.getMajor() + "", beacon.getMinor() + ""});
                startActivity(intent);
                return true;
            }
            default:
                return super.onContextItemSelected(item);
        }
    }

    /**
     * Puts the fragment in place of this list, with a back stack entry, and stops the scan.
     */
    private void showInPlaceOfList(android.app.Fragment fragment) {
        FragmentTransaction transaction = getFragmentManager().beginTransaction();
        transaction.replace(R.id.ListContainer, fragment);
        // On Back the list fragment's view is recreated, onStart asks for the scan again, and
        // onResume clears the old results.
        transaction.addToBackStack(null);
        transaction.commit();
        BeaconsList ma = (BeaconsList) getActivity();
        ma.stopScanning();
        ma.hideStartStop();
        backFromOtherScreen = true;
    }

    @Override
    public void onSettingsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.toolbar_ExportList:
                startActivity(new Intent(getActivity(), ExportListActivity.class));
                break;
            case R.id.toolbar_BulkConfig:
                startActivity(new Intent(getActivity(), BulkConfigActivity.class));
                break;
            case R.id.toolbar_log:
                showInPlaceOfList(new PacketLogger());
                break;
        }
    }

    @Override
    public void onStartScan() {
        // Returns early while scanning, so startiBeaconScan is not called a second time.
        if (scanning) {
            return;
        }
        scanning = true;
        mVeltafenDeviceManager.startiBeaconScan(new VeltafenDeviceManager.iBeaconListener() {
            @Override
            public void onError(int error) {
            }

            @Override
            public void oniBeaconFound(iBeacon iBeacon) {
                // A newer packet from a known MAC replaces the stored one, so each tag has one row
                // holding its latest reading.
                beaconsMap.put(iBeacon.getMacAddress(), iBeacon);
                scheduleUpdate();
            }

            @Override
            public void onCBeaconFound(CBeacon cBeacon) {
                // Telemetry is only stored here. The next updateList attaches it to the iBeacon
                // with the same MAC, even if that iBeacon arrives later.
                cBeacons.put(cBeacon.getMAC(), cBeacon);
                scheduleUpdate();
            }
        });
    }

    @Override
    public void onStopScan() {
        scanning = false;
        mVeltafenDeviceManager.stopScan();
    }

    /**
     * Clears everything and restarts the scan after 500 ms.
     */
    public void refreshContent() {
        // onStopScan also clears the scanning flag that onStartScan checks.
        onStopScan();
        onClear();
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // The spinner stops even if the fragment has detached meanwhile, but the scan
                // restarts only if an activity is still attached.
                pullToRefresh.setRefreshing(false);
                BeaconsList ma = (BeaconsList) getActivity();
                if (ma != null)
                    ma.startScanning();
            }
        }, 500);
    }

    @Override
    public void onSortList(int sortType) {
        SORT_TYPE = sortType;
        updateList();
    }

    @Override
    public void onClear() {
        // Both maps are emptied, so telemetry from before cannot be joined to a beacon heard again
        // later.
        beaconsMap.clear();
        cBeacons.clear();
        updateList();
    }

    @Override
    public void onAppliedFiltersUpdated(List<BeaconsList.Filter> appliedFilters) {
        Appliedfilters = appliedFilters;
        updateList();
    }

    @Override
    public void onBackPressed() {

    }

    @Override
    public void onBluetoothStateChange(int state) {
        ((BeaconsList) getActivity()).handleBleStateOnScanMode(state);
    }

    private void scheduleUpdate() {
        // Example with the 200 ms interval: packets at 0, 50 and 150 ms cause a single post at 0,
        // and the rebuild at 200 ms shows all three. A packet at 210 ms starts the next post.
        if (!refreshPending) {
            refreshPending = true;
            listRefresh.postDelayed(refreshList, LIST_REFRESH_INTERVAL_MS);
        }
    }

    /**
     * Builds the shown list from the latest beacons: the mode, the firmware limit and the applied
     * filters leave beacons out, then the sort orders the rest. The same list is kept for the
     * export and the context menu.
     */
    private void updateList() {
        // Packets and posted refreshes can arrive before the view is created or after the fragment
        // detaches, and then there is nothing to draw into.
        if (getActivity() == null || BeaconListView == null) {
            return;
        }
        // A new list is filled and published only when complete, so the list the adapter and menu
        // hold is not altered during a rebuild.
        ReadWriteLockedArrayList<BeaconHolder> list = new ReadWriteLockedArrayList<>();
        // One clock reading for all rows gives consistent ages: a beacon whose timestamp is now
        // minus 1500 gets TimeStamp(1500).
        long now = System.currentTimeMillis();
        for (iBeacon beacon : beaconsMap.values()) {
            CBeacon cBeacon = cBeacons.get(beacon.getMacAddress());
            if (cBeacon != null) {
                // Without newer telemetry, the beacon keeps whatever cBeacon it already carried,
                // and the filters and adapters below still see it.
                beacon.setCbeacon(cBeacon);
            }
            // For example, a VeltaFen tag heard with TLM but no cBeacon is kept, while a beacon of
            // another type with both packets is skipped.
            if (CommonVariables.showOnlyCbeacon && !(VELTAFEN_IBEACON.equals(beacon.getBeaconType())
                    && (cBeacon != null || beacon.getEddystoneTLM() != null))) {
                continue;
            }
            if (isFilteredOut(Appliedfilters, beacon)) {
                continue;
            }
            list.add(new BeaconHolder(beacon, new TimeStamp(now - beacon.getTimeStamp())));
        }
        sortList(list, SORT_TYPE);

        // beaconsList and CommonVariables.tempHolder are pointed at the same new list the adapter
        // receives.
        beaconsList = list;
        CommonVariables.tempHolder = list;
        if (CommonVariables.BUILD_TYPE_DEBUG || CommonVariables.BUILD_COUNT_VISIBLE)
            count.setText("Count = " + list.size());
        if (CommonVariables.showOnlyCbeacon) {
            if (mAllBeaconsListAdapter == null) {
                mAllBeaconsListAdapter = new allBeaconsListAdapter(getActivity(), list, false);
                BeaconListView.setAdapter(mAllBeaconsListAdapter);
            } else {
                mAllBeaconsListAdapter.UpdateList(list, false);
            }
        } else {
            if (mIBeaconListAdapter == null) {
                mIBeaconListAdapter = new iBeaconListAdapter(getActivity(), list, R.layout.list_ibeacon, false);
                BeaconListView.setAdapter(mIBeaconListAdapter);
            } else {
                mIBeaconListAdapter.UpdateList(list, false);
            }
        }
        // The empty view shows whenever nothing passes, whether nothing was heard or every beacon
        // was filtered out.
        noDeviceFound.setVisibility(list.size() == 0 ? View.VISIBLE : View.GONE);
    }

    /**
     * True when the beacon fails the firmware limit or one of the filters: MAC and UUID match as
     * prefixes, major and minor as "start,end" ranges, RSSI as the weakest kept, firmware as the
     * start of the tag's version; SOS and movement need the tag's cBeacon flags, and service,
     * cBeacon (VeltaFen tags only, as other iBeacons get one made from their record) and
     * Eddystone TLM need that packet heard from the tag.
     */
    static boolean isFilteredOut(List<BeaconsList.Filter> filters, iBeacon beacon) {
        // Reads the cBeacon through the beacon, so it sees the telemetry updateList attaches just
        // before calling here.
        CBeacon cBeacon = beacon.getCbeacon();
        String firmware = cBeacon == null ? null : cBeacon.getFirmWareInfo();
        // The firmware limit comes before any user filter. A tag with no firmware info makes
        // isVersionBelow return false and so passes it.
        if (CommonVariables.BUILD_FILTER_FIRMWARE && isVersionBelow(firmware, CommonVariables.firmwareVersionToFilter)) {
            return true;
        }
        // Filters combine with AND: the first one failed returns true, and an empty list removes
        // nothing.
        for (BeaconsList.Filter filter : filters) {
            switch (filter.type) {
                case MAC:
                    // Colons and letter case are ignored on both sides, so filter "aa:bb" matches
                    // any MAC beginning "AA:BB".
                    if (!beacon.getMacAddress().replace(":", "").toUpperCase()
                            .startsWith(filter.Value.replace(":", "").toUpperCase()))
                        return true;
                    break;
                case UUID:
                    // A beacon without a UUID fails. Otherwise this is a case-insensitive prefix
                    // test, so "ab12" matches "AB12CD34-...".
                    if (beacon.getUUID() == null || !beacon.getUUID().toLowerCase().startsWith(filter.Value.toLowerCase()))
                        return true;
                    break;
                case MAJOR:
                    // With filter "10,20", majors 10 through 20 pass and 21 fails.
                    if (!inRange(beacon.getMajor(), filter.Value))
                        return true;
                    break;
                case MINOR:
                    if (!inRange(beacon.getMinor(), filter.Value))
                        return true;
                    break;
                case RSSI:
                    // The value must be an integer and is the weakest RSSI kept: "-70" keeps -65
                    // and drops -80.
                    if (beacon.getRssi() < Integer.parseInt(filter.Value))
                        return true;
                    break;
                case VELTAFEN:
                    if (!VELTAFEN_IBEACON.equals(beacon.getBeaconType()))
                        return true;
                    break;
                case SERVICE:
                    if (beacon.getServicePacket() == null)
                        return true;
                    break;
                case cBEACON:
                    if (cBeacon == null || !VELTAFEN_IBEACON.equals(beacon.getBeaconType()))
                        return true;
                    break;
                case EDDYSTONE:
                    if (beacon.getEddystoneTLM() == null)
                        return true;
                    break;
                case BUTTON:
                    if (cBeacon == null || !cBeacon.isSOsTriggered())
                        return true;
                    break;
                case MOVEMENT:
                    if (cBeacon == null || !cBeacon.isMovementDetect())
                        return true;
                    break;
                case FIRMWARE:
                    // This is a plain prefix test, so filter "2.1" also matches firmware "2.10".
                    if (firmware == null || !firmware.startsWith(filter.Value))
                        return true;
                    break;
            }
        }
        return false;
    }

    private static boolean inRange(int value, String range) {
        // Expects "start,end" as two integers, both inclusive: "3,7" passes 3 and 7 but not 8. The
        // bounds are not swapped, so "7,3" passes nothing.
        String[] bounds = range.split(",");
        return value >= Integer.parseInt(bounds[0]) && value <= Integer.parseInt(bounds[1]);
    }

    /**
     * Compares "major.minor" versions part by part, so 1.10 is above 1.6. An unknown version is
     * not below.
     */
    static boolean isVersionBelow(String version, String least) {
        try {
            // A null version or least throws inside the try and therefore counts as not below.
            String[] v = version.split("\\."), l = least.split("\\.");
            // Only as many parts as least has are compared, so "1.6.9" against "1.6" is equal and
            // not below.
            for (int i = 0; i < l.length; i++) {
                // Parts missing from version count as 0: "2" against "2.1" ties at 2, then 0 < 1,
                // so it is below.
                int a = i < v.length ? Integer.parseInt(v[i]) : 0, b = Integer.parseInt(l[i]);
                if (a != b)
                    return a < b;
            }
            return false;
        } catch (RuntimeException e) {
            return false;
        }
    }

    /**
     * Sorts in place: RSSI_SORT_DECENDING strongest RSSI first, RSSI_SORT_ACCENDING weakest first,
     * MINOR_SORT_ACCENDING minor ascending, MINOR_SORT_DECENDING minor descending; NONE keeps the
     * order.
     */
    static void sortList(List<BeaconHolder> list, final int sortType) {
        if (sortType == SortAdapter.NONE) {
            return;
        }
        // Collections.sort is stable, so beacons that compare equal keep their first-seen order.
        Collections.sort(list, new Comparator<BeaconHolder>() {
            @Override
            public int compare(BeaconHolder a, BeaconHolder b) {
                switch (sortType) {
                    case SortAdapter.RSSI_SORT_DECENDING:
                        // The arguments are swapped to put the larger value first, for example -50
                        // before -70.
                        return Integer.compare(b.ibeacon.getRssi(), a.ibeacon.getRssi());
                    case SortAdapter.RSSI_SORT_ACCENDING:
                        return Integer.compare(a.ibeacon.getRssi(), b.ibeacon.getRssi());
                    case SortAdapter.MINOR_SORT_ACCENDING:
                        return Integer.compare(a.ibeacon.getMinor(), b.ibeacon.getMinor());
                    // Every other sort type, MINOR_SORT_DECENDING included, orders by minor
                    // descending.
                    default:
                        return Integer.compare(b.ibeacon.getMinor(), a.ibeacon.getMinor());
                }
            }
        });
    }

    private void ShowDialog(String title, String message) {
        // Declared final so the OK button's listener can dismiss this same dialog.
        final SimpleAlertDialog payload = new SimpleAlertDialog(getActivity(), R.layout.dialog_view_payload, Window.FEATURE_NO_TITLE);
        ((TextView) payload.getView(R.id.header_text)).setText(title);
        ((ImageView) payload.getView(R.id.header_image)).setImageResource(R.drawable.ic_comment_white_48dp);
        ((TextView) payload.getView(R.id.msg)).setText(message);
        payload.getView(R.id.ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                payload.dismiss();
            }
        });
        payload.show();
    }
}
