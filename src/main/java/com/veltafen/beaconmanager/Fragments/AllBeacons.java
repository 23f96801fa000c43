/*
 * Shows a live list of every beacon the scanner reports, inside a fragment hosted by the
 * BeaconsList activity. Each sighting from the startScan listener is checked against the applied
 * filters and given a first-seen index in listPosttion. A processBeaconTask then stores it in
 * beaconsMap and, at most once per refresh interval, rebuilds a first-seen-ordered snapshot, sorts
 * it by SORT_TYPE and passes it to updateList on the UI thread. The host activity drives scanning,
 * sorting, clearing and filtering through the overridden callbacks. Opening RssiAverage or
 * PacketLogger stops scanning and sets backfromRssiAvg, so onResume clears the list and restarts
 * the scan.
 */
package com.veltafen.beaconmanager.Fragments;

import android.app.Fragment;
import android.app.FragmentTransaction;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.AsyncTask;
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
import com.veltafen.beaconmanager.Activities.VeltafenConfiguration;
import com.veltafen.beaconmanager.ListAdapters.AnyBeaconAdapter;
import com.veltafen.beaconmanager.ListAdapters.BeaconHolder;
import com.veltafen.beaconmanager.ListAdapters.NewAnyBEacon;
import com.veltafen.beaconmanager.ListAdapters.SortAdapter;
import com.veltafen.beaconmanager.ListAdapters.TimeStamp;
import com.veltafen.beaconmanager.Misc.BluetoothStateChangeListner;
import com.veltafen.beaconmanager.Misc.CommonVariables;
import com.veltafen.beaconmanager.Misc.Logger;
import com.veltafen.beaconmanager.Misc.ReadWriteLockedArrayList;
import com.veltafen.beaconmanager.Misc.ReadWriteLockedMap;
import com.veltafen.beaconmanager.Misc.Utils;
import com.veltafen.beaconmanager.R;
import com.veltafen.beaconmanager.basicutils.BlockingHashMap;
import com.veltafen.beaconmanager.basicutils.SimpleAlertDialog;

import veltafen.SDK.Beacons.AnyBeacon;
import veltafen.SDK.VeltafenDevice.VeltafenDeviceManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

public class AllBeacons extends TagsBaseFragment implements BluetoothStateChangeListner{

    /**
     * Shows "Count = n" for the displayed list, but only in debug builds or when
     * BUILD_COUNT_VISIBLE is set; otherwise it stays GONE.
     */
    private TextView count;
    private SwipeRefreshLayout pullToRefresh;
    /**
     * Latest holder per MAC address; each sighting replaces the entry, and filters or clearing
     * remove it.
     */
    private ReadWriteLockedMap<String, BeaconHolder> beaconsMap = new ReadWriteLockedMap<>();
    /**
     * The list currently shown; updateList replaces it, so context menu row positions index
     * straight into it.
     */
    private ReadWriteLockedArrayList<BeaconHolder> beaconsList = new ReadWriteLockedArrayList<>();
    private View noDeviceFound;
    private ListView BeaconListView;

    private String MacToFilter = "";

    private View StartStopButton;
    private AnyBeaconAdapter mAnyBeaconAdapter;
    private VeltafenDeviceManager mVeltafenDeviceManager;
    /**
     * Wall-clock time of the last list rebuild; with the 200 ms interval, a rebuild at 900 blocks
     * one at 1000 (1000 > 1100 is false) but allows one at 1101.
     */
    private long PREVIOUS_TIME = 0;
    private final int LIST_REFRESH_INTERVAL_MS = 200;
    private boolean filterMac = false;
    private boolean scanning = false;
    private boolean sortByRssi = false;
    private boolean ownTags = false;
    /**
     * Most recent task; while it is RUNNING, new sightings are not queued.
     */
    private processBeaconTask mprocessBeaconTask;
    /**
     * Filters set by the host activity; every sighting is tested against them and
     * onAppliedFiltersUpdated replaces them.
     */
    List<BeaconsList.Filter> Appliedfilters = new ArrayList<>();
    /**
     * Pending callbacks are removed in onStart and onDestroy, so at most one last-seen runnable
     * from this fragment is waiting.
     */
    final Handler lastseenRefresh = new Handler();
    /**
     * NONE keeps first-seen order, RSSI_SORT_DECENDING puts the strongest RSSI on top,
     * RSSI_SORT_ACCENDING puts the weakest on top.
     */
    int SORT_TYPE = SortAdapter.NONE;
    // MAC address -> order in which the beacon was first seen
    private BlockingHashMap<String, Integer> listPosttion = new BlockingHashMap<>();


    private View enableBleView, scanButtons;

    /**
     * Set when this fragment is replaced by RssiAverage or PacketLogger; onResume then clears the
     * list and restarts scanning, and the delayed runnable resets it.
     */
    private boolean backfromRssiAvg = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.tag_list_fragment, container, false);

        BeaconListView = (ListView) rootView.findViewById(R.id.scan_result_list);
        count = (TextView) rootView.findViewById(R.id.count_beacon);
        // The count label follows the same build flags that updateList checks before writing to
        // it.
        if(CommonVariables.BUILD_TYPE_DEBUG || CommonVariables.BUILD_COUNT_VISIBLE){
            count.setVisibility(View.VISIBLE);
        }else{
            count.setVisibility(View.GONE);
        }
        // Without this registration, long-pressing a row would not open the menu built in
        // onCreateContextMenu, and onContextItemSelected would never run.
        registerForContextMenu(BeaconListView);
        showOptionsBar();
        ((BeaconsList)getActivity()).setCurrentFragment(this);
        pullToRefresh = (SwipeRefreshLayout) rootView.findViewById(R.id.pullToRefresh);
        noDeviceFound = rootView.findViewById(R.id.no_device_layout);

        // Pull-to-refresh empties the list and restarts scanning through refreshContent.
        pullToRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                refreshContent();
            }
        });
        Toolbar mActionBar =  (Toolbar) getActivity().findViewById(R.id.app_bar);

        mActionBar.setLogo(R.drawable.all_beacons);
        mActionBar.setTitle("All Beacons");
        mActionBar.setVisibility(View.VISIBLE);
        return rootView;
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The manager is obtained with the application context, not the activity.
        mVeltafenDeviceManager = VeltafenDeviceManager.getInstance(getActivity().getApplicationContext());

        // These views come from the activity's layout, not the fragment's, because onCreate runs
        // before onCreateView inflates anything.
        scanButtons = getActivity().findViewById(R.id.ListOptions);
        enableBleView = getActivity().findViewById(R.id.enable_ble_view);
        StartStopButton = getActivity().findViewById(R.id.startscan);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Clears anything left from an earlier start, so restarting the fragment does not stack a
        // second last-seen runnable.
        lastseenRefresh.removeCallbacksAndMessages(null);
        Utils.hideKeyboard(getActivity());

        final Handler handler = new Handler();
        // Scanning is started through the host activity after 200 ms rather than directly here.
        handler.postDelayed(new Runnable() {

            @Override
            public void run() {
                BeaconsList ma = (BeaconsList) getActivity();
                ma.startScanning();
                ma.showStartStop();
            }
        }, 200);

        // Runs once, 10 s after onStart. It walks first-seen indices 0 to size-1 and replaces each
        // map entry with a holder carrying its elapsed time since the beacon's timestamp.
        lastseenRefresh.postDelayed(new Runnable() {

            @Override
            public void run() {
                ReadWriteLockedArrayList<BeaconHolder> tempList = new ReadWriteLockedArrayList<>();
                for (int i = 0; i < listPosttion.size(); i++) {
                    // getKeyFromValue scans the whole map for each index, so this loop grows with
                    // the square of the number of beacons.
                    String key = (String) getKeyFromValue(listPosttion, i);
                    BeaconHolder mAnyBeaconHolder = beaconsMap.get(key);
                    if (mAnyBeaconHolder != null) {
                        // Elapsed milliseconds since the beacon's stored time; for example, now
                        // 50000 and beacon time 47000 gives a TimeStamp of 3000.
                        TimeStamp lastseen = new TimeStamp(System.currentTimeMillis() - mAnyBeaconHolder.anybeacon.getTimeMillis());
                        beaconsMap.put(mAnyBeaconHolder.anybeacon.getMacAddress(), new BeaconHolder(mAnyBeaconHolder.anybeacon, lastseen));
                        tempList.add(mAnyBeaconHolder);
                    }
                }
            }
        }, 10000);


    }

    @Override
    public void onResume(){
        super.onResume();
        getActivity().findViewById(R.id.app_bar).setVisibility(View.VISIBLE);

        // On return from RssiAverage or PacketLogger, the old entries are dropped and the empty
        // state is shown before scanning restarts 200 ms later.
        if(backfromRssiAvg){
            beaconsMap.clear();
            beaconsList.clear();
            updateList(beaconsList);

            final Handler refreshDelay = new Handler();
            refreshDelay.postDelayed(new Runnable() {
                @Override
                public void run() {
                    BeaconsList ma = (BeaconsList) getActivity();
                    ma.startScanning();
                    ma.showStartStop();
                    backfromRssiAvg = false;
                }
            }, 200);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stops the scan and drops the pending last-seen runnable, so nothing touches this
        // fragment after it is destroyed.
        scanning = false;

        if (mVeltafenDeviceManager != null) {
            mVeltafenDeviceManager.stopScan();
        }
        lastseenRefresh.removeCallbacksAndMessages(null);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        // The shared list menu is trimmed of items this fragment's switch does not handle.
        if (v.getId() == R.id.scan_result_list) {
            MenuInflater inflater = getActivity().getMenuInflater();
            inflater.inflate(R.menu.list_context_menu, menu);
            menu.removeItem(R.id.m_change_key);
            menu.removeItem(R.id.m_addto_uuidfilter);
            menu.removeItem(R.id.m_update_firmware);
            menu.removeItem(R.id.m_more);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The row position indexes beaconsList, which is the same list last handed to the adapter
        // in updateList.
        int position = ((AdapterView.AdapterContextMenuInfo) item.getMenuInfo()).position;
        AnyBeacon anybeacon = beaconsList.get(position).anybeacon;

        switch (item.getItemId()) {

            // Passes the MAC under "MAC_KEY" to RssiAverage, stops scanning and hides start/stop.
            // The flag makes onResume clear and restart when the user navigates back.
            case R.id.m_average_rssi: {
                Bundle args = new Bundle();
                args.putString("MAC_KEY", anybeacon.getMacAddress());
                android.app.Fragment fragment = new RssiAverage();
                fragment.setArguments(args);

                // Replace whatever is in the fragment_container view with this fragment,
                // and add the transaction to the back stack so the user can navigate back
                FragmentTransaction transaction = getFragmentManager().beginTransaction();
                transaction.replace(R.id.ListContainer, fragment);
                transaction.addToBackStack(null);
                // Commit the transaction
                transaction.commit();

                BeaconsList ma = (BeaconsList) getActivity();
                ma.stopScanning();
                ma.hideStartStop();

                backfromRssiAvg = true;
                return true;
            }

            // Adds an exact-MAC filter through the host activity; applyFilters treats it as a
            // prefix after colons are stripped.
            case R.id.m_addto_macfilter:
                ((BeaconsList) getActivity()).addFilter(new BeaconsList.Filter(BeaconsList.FilterType.MAC, anybeacon.getMacAddress()));
                return true;

            case R.id.m_payload:

                // Shows the beacon's raw scan record as hex in a dialog.
                ShowDialog("Payload", Utils.byteArrayToHex(anybeacon.getscanRecord()));
                return true;


            case R.id.m_configure:
                Intent intent = new Intent(getActivity(), VeltafenConfiguration.class);
                // Builds a BluetoothDevice from the MAC and passes it as the "BD_KEY" extra to the
                // configuration screen.
                BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(anybeacon.getMacAddress());
                intent.putExtra("BD_KEY", device);
                startActivity(intent);
                return true;

            default:
                return super.onContextItemSelected(item);
        }
    }

    @Override
    public void onStartScan() {
        // Prevents registering a second scan listener while one is active.
        if (scanning){
            return;
        }
        scanning = true;
        startScan();
    }

    @Override
    public void onStopScan() {
        scanning = false;
        stopScan();
    }

    @Override
    public void onSortList(int sort_type) {
        // Stores the sort type, re-sorts the current list in place and redraws it; later rebuilds
        // in processBeacon use the same type.
        SORT_TYPE = sort_type;
        sortList(beaconsList);
        updateList(beaconsList);
    }

    @Override
    public void onClear() {
        // listPosttion is kept, so a beacon that reappears after clearing keeps its original
        // first-seen index.
        beaconsMap.clear();
        beaconsList.clear();
        updateList(beaconsList);
    }

    @Override
    public void onSettingsItemSelected(MenuItem item) {
        // Opens PacketLogger the same way as the RSSI average screen, and also sets
        // backfromRssiAvg so the list is cleared on return.
        if(item.getItemId() == R.id.toolbar_log) {
            BeaconsList ma = (BeaconsList) getActivity();

            // Replace whatever is in the fragment_container view with this fragment,
            // and add the transaction to the back stack so the user can navigate back
            FragmentTransaction transaction = getFragmentManager().beginTransaction();
            transaction.replace(R.id.ListContainer, new PacketLogger());
            transaction.addToBackStack(null);
            // Commit the transaction
            transaction.commit();
            ma.stopScanning();
            ma.hideStartStop();

            backfromRssiAvg = true;
        }
    }

    /**
     * Back presses are not handled by this fragment.
     */
    @Override
    public void onBackPressed() {

    }

    /**
     * Bluetooth state changes are handled by the host activity.
     */
    @Override
    public void onBluetoothStateChange(int state) {
        ((BeaconsList)getActivity()).handleBleStateOnScanMode(state);
    }

    /**
     * Stops scanning, empties the list and shows the empty state. After 500 ms it hides the
     * spinner and restarts scanning, but only if the fragment still has an activity.
     */
    private void refreshContent(){
        stopScan();
        beaconsList.clear();
        beaconsMap.clear();
        updateList(beaconsList);
        final Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                pullToRefresh.setRefreshing(false);
                BeaconsList ma = (BeaconsList) getActivity();
                if (ma != null)
                ma.startScanning();
            }
        }, 500);

    }


    private void stopScan() {
        // Only the manager's scan is stopped; resetting scanning lets a later onStartScan start
        // again.
        mVeltafenDeviceManager.stopScan();
        scanning = false;

    }

    /**
     * Returns the first key whose value equals the given one, or null. Because listPosttion values
     * are distinct indices, at most one key matches.
     */
    private Object getKeyFromValue(Map hm, Object value) {
        for (Object o : hm.keySet()) {
            if (hm.get(o).equals(value)) {
                return o;
            }
        }
        return null;
    }

    private void startScan() {
        mVeltafenDeviceManager.startAllBeaconScan(new VeltafenDeviceManager.AnyBeaconListener() {

            @Override
            public void onError(int errorCode) {
            }

            @Override
            public void onAnyBeaconFound(AnyBeacon mAnyBeacon) {

                // chkOnly is true here, so a filtered-out beacon is only skipped: it never gets an
                // index and never reaches the map.
                if (applyFilters(Appliedfilters, mAnyBeacon, true)) return;

                // A new MAC gets the current size as its index, so the third distinct MAC gets 2
                // and indices stay 0 to n-1 without gaps.
                if (listPosttion.get(mAnyBeacon.getMacAddress()) == null) {
                    listPosttion.put(mAnyBeacon.getMacAddress(), listPosttion.size());
                }

                // Beacons found while a task is still running are dropped
                if ((mprocessBeaconTask == null || !mprocessBeaconTask.getStatus().equals(AsyncTask.Status.RUNNING))) {
                    // Wraps the sighting with the current time as its timestamp and a zero
                    // last-seen TimeStamp.
                    NewAnyBEacon mNewAnyBEacon = new NewAnyBEacon(mAnyBeacon);
                    mNewAnyBEacon.setTimeStamp(System.currentTimeMillis());
                    BeaconHolder mAnyBeaconHolder = new BeaconHolder(mNewAnyBEacon, new TimeStamp(0));

                    mprocessBeaconTask = new processBeaconTask(mAnyBeaconHolder);
                    mprocessBeaconTask.execute();
                }
            }
        });
    }

    /**
     * Handles one sighting. doInBackground writes the map and may build a snapshot; onPostExecute
     * then applies that snapshot on the UI thread.
     */
    class processBeaconTask extends AsyncTask<Void, Void, Void>{
        private BeaconHolder mAnyBeacon;
        private ReadWriteLockedArrayList<BeaconHolder> tempList;
        private boolean update = false;

        processBeaconTask(BeaconHolder mAnyBeacon){
            this.mAnyBeacon = mAnyBeacon;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Each task starts with its own empty snapshot, so a rebuild never appends to an
            // earlier one.
            tempList = new ReadWriteLockedArrayList<>();
        }

        @Override
        protected Void doInBackground(Void... params) {
            processBeacon();
            return null;
        }
        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            // update is set only when processBeacon rebuilt the snapshot; throttled sightings
            // update the map without a redraw.
            if(update == true) {
                updateList(tempList);
                update = false;
            }
        }

        private void processBeacon(){
            synchronized (this) {
                beaconsMap.put(mAnyBeacon.anybeacon.getMacAddress(), mAnyBeacon);
                // Rebuilds only when more than LIST_REFRESH_INTERVAL_MS has passed since
                // PREVIOUS_TIME; the snapshot follows first-seen index order.
                if (System.currentTimeMillis() > PREVIOUS_TIME + LIST_REFRESH_INTERVAL_MS) {
                    for (int i = 0; i < listPosttion.size(); i++) {
                        String key = (String) getKeyFromValue(listPosttion, i);
                        BeaconHolder mAnyBeaconHolder = beaconsMap.get(key);
                        if (mAnyBeaconHolder != null) {
                            tempList.add(mAnyBeaconHolder);
                        }
                    }

                    // With NONE the snapshot keeps first-seen order; any other type sorts it by
                    // RSSI.
                    if (SORT_TYPE != SortAdapter.NONE) {
                        tempList = sortList(tempList);
                    }

                    PREVIOUS_TIME = System.currentTimeMillis();
                    update = true;
                    Logger.LOG("List", "updated");
                }
            }
        }

    }

    /**
     * Updates the count, reuses the adapter if the list view still has one, or else creates and
     * attaches a new one. It then stores the list and toggles the empty view.
     */
    private void updateList(final ReadWriteLockedArrayList<BeaconHolder> beaconsLst) {
        if(CommonVariables.BUILD_TYPE_DEBUG || CommonVariables.BUILD_COUNT_VISIBLE)
            count.setText("Count = "+ beaconsLst.size());

        if (mAnyBeaconAdapter != null && BeaconListView.getAdapter() != null) {
            mAnyBeaconAdapter.UpdateList(beaconsLst);

        } else {
            mAnyBeaconAdapter = new AnyBeaconAdapter(getActivity(), beaconsLst, R.layout.list_all_beacons);
            BeaconListView.setAdapter(mAnyBeaconAdapter);

        }
        // Storing the displayed list keeps context menu positions aligned with the adapter's rows.
        beaconsList = beaconsLst;
        if (beaconsLst.size() == 0) {
            noDeviceFound.setVisibility(View.VISIBLE);
        } else {
            noDeviceFound.setVisibility(View.GONE);
        }
    }

    /**
     * Sorts in place and returns the same list. RSSI -40, -70, -55 gives -40, -55, -70 for
     * RSSI_SORT_DECENDING and -70, -55, -40 for RSSI_SORT_ACCENDING. Any other type but NONE is
     * sorted strongest first.
     */
    private ReadWriteLockedArrayList<BeaconHolder> sortList(ReadWriteLockedArrayList<BeaconHolder> beaconsList){

        //without sorting
        if(SORT_TYPE == SortAdapter.NONE){
            return beaconsList;
        }

        //Sorting based on RSSI
        Collections.sort(beaconsList, new Comparator<BeaconHolder>() {
            @Override
            public int compare(BeaconHolder a1, BeaconHolder a2) {

                // Comparing a2 to a1 reverses natural order, so higher RSSI (for example -40
                // before -55) comes first.
                return Integer.valueOf(a2.anybeacon.getRssi()).compareTo(a1.anybeacon.getRssi()); // Strongest first

            }});


        //Sorting based on RSSI (strongest on top)
        if(SORT_TYPE == SortAdapter.RSSI_SORT_DECENDING){
            return beaconsList;
        }


        //Sorting based on RSSI (Weakest on top)
        if(SORT_TYPE == SortAdapter.RSSI_SORT_ACCENDING){
            // Reversing the strongest-first order gives weakest first; beacons with equal RSSI
            // also swap order.
            Collections.reverse(beaconsList);
        }

        return beaconsList;
    }

    private void ShowDialog(String title, String message) {
        // Builds a titled message dialog from the payload layout; its OK view dismisses it.
        final SimpleAlertDialog payload = new SimpleAlertDialog(getActivity(), R.layout.dialog_view_payload, Window.FEATURE_NO_TITLE);
        TextView headerText = (TextView) payload.getView(R.id.header_text);
        headerText.setText(title);
        ImageView headerImage = (ImageView) payload.getView(R.id.header_image);
        headerImage.setImageResource(R.drawable.ic_comment_white_48dp);
        TextView messageText = (TextView) payload.getView(R.id.msg);
        messageText.setText(message);

        ((TextView) payload.getView(R.id.ok)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                payload.dismiss();

            }
        });
        payload.show();
    }

    private void showOptionsBar() {
        // The options bar belongs to the activity layout and is made visible whenever this
        // fragment's view is created.
        LinearLayout buttonBar = (LinearLayout) getActivity().findViewById(R.id.ListOptions);
        buttonBar.setVisibility(View.VISIBLE);
    }

    @Override
    public void onAppliedFiltersUpdated(List<BeaconsList.Filter> Appfilter) {
        // Filters are stored first so later sightings in onAnyBeaconFound use the new set even if
        // the list is not rebuilt here.
        this.Appliedfilters = Appfilter;

        boolean updateList = false;
        for (BeaconHolder mAnyBeaconHolder : beaconsMap.values()) {
            // chkOnly is false, so each beacon that fails a filter is removed from beaconsMap;
            // updateList becomes true if any removal happened.
            updateList = applyFilters(Appfilter, mAnyBeaconHolder.anybeacon, false) || updateList;
        }

        if (updateList) {
            // The rebuilt list follows the map's iteration order, not listPosttion order.
            ReadWriteLockedArrayList<BeaconHolder> tempList = new ReadWriteLockedArrayList<>();
            for (BeaconHolder mAnyBeaconHolder : beaconsMap.values()) {
                tempList.add(mAnyBeaconHolder);
            }
            beaconsList = tempList;
            if (sortByRssi) {
                sortList(beaconsList);
            }
            updateList(beaconsList);
        }
    }

    // Returns true if the beacon is filtered out; unless chkOnly, it is also removed from beaconsMap
    private boolean applyFilters(List<BeaconsList.Filter> Appfilter, AnyBeacon mAnyBeacon, boolean chkOnly){
        // A beacon must pass every filter; the first one it fails returns true.
        for (BeaconsList.Filter mfilter : Appfilter) {
            switch (mfilter.type) {
                case MAC:
                    // MAC filters match as a case-insensitive prefix with colons removed: "aa:bb"
                    // keeps "AA:BB:CC:DD:EE:FF" but drops "AA:BC:11:22:33:44".
                    if (!mAnyBeacon.getMacAddress()
                            .toUpperCase().replaceAll(":", "").startsWith(mfilter.Value.replaceAll(":", "").toUpperCase())) {
                        if(chkOnly){
                            return true;
                        }
                        beaconsMap.remove(mAnyBeacon.getMacAddress());
                        return true;
                    }
                    break;
                case RSSI:
                    // RSSI filters keep beacons at or above the threshold: "-70" keeps -70 and -60
                    // and drops -80. A non-numeric value makes Integer.parseInt throw
                    // NumberFormatException.
                    if (mAnyBeacon.getRssi() < Integer.parseInt(mfilter.Value)) {
                        if(chkOnly){
                            return true;
                        }
                        beaconsMap.remove(mAnyBeacon.getMacAddress());
                        return true;
                    }
                    break;
                case VELTAFEN:
                    if (mAnyBeacon.getType()  != "VeltaFen iBeacon") {
                        if(chkOnly){
                            return true;
                        }
                        beaconsMap.remove(mAnyBeacon.getMacAddress());
                        return true;
                    }

                    break;
            }
        }
        return false;
    }
}
