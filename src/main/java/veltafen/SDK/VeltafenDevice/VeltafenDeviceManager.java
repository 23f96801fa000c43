/*
 * Turns scan requests into intents for veltafenScanService and turns the service's local
 * broadcasts back into listener callbacks. Each start method stores its listener, refuses to run
 * next to another mode, checks Bluetooth through canStartScan, and then sends a start intent.
 * stopScan nulls every listener and sends a stop intent. The shared regions list rides on every
 * startService intent, so any region change is pushed with ACTION_UPDATE_REGIONS.
 */
package veltafen.SDK.VeltafenDevice;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Parcelable;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import veltafen.SDK.Beacons.AnyBeacon;
import veltafen.SDK.Beacons.CBeacon;
import veltafen.SDK.Beacons.iBeacon;
import veltafen.SDK.Service.veltafenScanService;
import veltafen.SDK.Utils.Logger;

import java.util.ArrayList;
import java.util.Collection;

/**
 * Singleton that starts veltafenScanService with intents and relays the service's local broadcasts
 * to the one listener set by the current scan mode. Only one of the three scan modes may be active
 * until stopScan clears it.
 */
public class VeltafenDeviceManager {

    //region Inner Classes
    public interface iBeaconListener {
        /**
         * Receives ERROR_BLE_NOT_AVAILABLE or ERROR_BLUETOOTH_DISABLED from canStartScan.
         */
        public void onError(int error);
        public void oniBeaconFound(iBeacon iBeacon);
        /**
         * Called for CBeacon devices in a single-device DEVICE_DISCOVERED broadcast.
         */
        public void onCBeaconFound(CBeacon cBeacon);

    }
    //endregion

    public final static int ERROR_BLUETOOTH_DISABLED = -7;
    /**
     * Negative codes passed to a listener's onError when canStartScan refuses a scan.
     */
    public final static int ERROR_BLE_NOT_AVAILABLE = -8;

    private static int ONN_TIME_ALWAYS = -1;
    private iBeaconListener miBeaconListener;
    private AnyBeaconListener mAllTagsListner;
    /**
     * At most one of these three listeners should be non-null. Which one is set decides the active
     * scan mode and where broadcasts and errors go.
     */
    private IBeaconsInRegionListener mIBeaconsInRegionListnerr;

    private BroadcastReceiver mServiceBroadcastReceiver;
    private Context mContext;
    /**
     * Sent to the service with every startService intent; addRegion(ArrayList) replaces it as a
     * whole.
     */
    private ArrayList<Region> regions ;
    /**
     * Messages for the IllegalStateException thrown when another scan mode is still active.
     */
    private final String STOP_ALL_TAG_SCAN = "stop all tag scan first";
    private final String STOP_IBEACON_SCAN = "stop ibeacon scan first";
    private final String STOP_IBEACON_INREGION = "stop Ibeacon in region scan first";

    private String API_KEY = null;
    private boolean isBackgroundHealthMonitoring = false;

    /**
     * Mode codes sent to the service under SCAN_TYPE_KEY; stopScan sends 0 instead.
     */
    private final int SCAN_ALL_BEACONS = 100;
    private final int SCAN_I_BEACONS = 101;
    private final int SCAN_I_BEACON_LIST = 102;
    private final String SCAN_TYPE_KEY = "sTYPE";

    private Integer onTime = null;
    private Integer offTime = null;

    private static VeltafenDeviceManager mVeltafenDeviceManager;

    /**
     * The application context of the first call is kept, so an activity passed here is not held.
     * Later calls return the same instance and ignore the context they pass.
     */
    public static VeltafenDeviceManager getInstance(Context context) {

        if(mVeltafenDeviceManager==null){
            mVeltafenDeviceManager = new VeltafenDeviceManager(context.getApplicationContext());
        }
        return mVeltafenDeviceManager;
    }

    //region Methods

    private VeltafenDeviceManager(Context context) {
        // The receiver is registered during construction, so broadcasts reach this instance from
        // the moment it exists.
        mContext = context;
        registerBroadcastReciver();
        regions = new ArrayList<>();
    }

    private void registerBroadcastReciver() {

        mServiceBroadcastReceiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                Logger.LOG("RegionDebug", "action=" + action);

                // With no listener set, a stop intent is sent, but the broadcast is still handled
                // below and finds no listener to call.
                if(mIBeaconsInRegionListnerr==null && mAllTagsListner==null && miBeaconListener==null)
                {
                    stopScan();
                }

                if ("gistic.veltafen.SDK.ACTION_DEVICE_DISCOVERED".equals(action)) {
                    //Extract region list here

                    int listCount = intent.getIntExtra("veltafen.SDK.EXTRA_LIST_COUNT", 0);
                    // A positive count marks a delivery grouped by region. The lists sit under
                    // ACTION_EXTRA_LIST1 through ACTION_EXTRA_LISTn, so a count of 2 reads the
                    // keys ending in 1 and 2.
                    if(listCount>0){

                        for (int i = 1; i<listCount+1; i++) {
                            // Each list needs at least one beacon, because the first beacon's
                            // region names the region for the whole list.
                            ArrayList<iBeacon> beacons = intent.getParcelableArrayListExtra("veltafen.SDK.ACTION_EXTRA_LIST" + "" + i);
                            Logger.LOG("list","Size ="+beacons.size()+"  Region = "+beacons.get(0).getRegion().getName());
                            if(mIBeaconsInRegionListnerr!=null){
                                if(mIBeaconsInRegionListnerr!=null){
                                    mIBeaconsInRegionListnerr.IBeaconsInRegion(beacons,beacons.get(0).getRegion());
                                }
                            }
                        }
                        return; // Region List so no other data
                    }

                    // A single-device delivery comes under the dev extra.
                    Parcelable device = intent.getParcelableExtra("dev");
                    if (device != null) {
                        // Exceptions from a cast or from listener code are printed and dropped, so
                        // one bad callback does not escape onReceive.
                        try {


                            // AnyBeacon is tested first, so an object that also matches iBeacon or
                            // CBeacon goes only to the all-tags listener.
                            if (device instanceof  AnyBeacon) {
                                AnyBeacon beacon = (AnyBeacon) device;

                                if(mAllTagsListner!=null && beacon!=null){
                                    mAllTagsListner.onAnyBeaconFound(beacon);
                                }
                            }

                            else if (device instanceof  iBeacon) {
                                iBeacon beacon = (iBeacon) device;

                                if(miBeaconListener!=null && beacon!=null){
                                    miBeaconListener.oniBeaconFound(beacon);
                                }
                            }
                            else if (device instanceof CBeacon) {
                                miBeaconListener.onCBeaconFound((CBeacon) device);
                            }
                        }
                        catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                } else if ("gistic.veltafen.SDK.ACTION_MONITORING_UPDATE".equals(action)) {
                    // A region monitoring result: exits are delivered before entries, with one
                    // callback per list entry.
                    Logger.LOG("RegionDebug","Region Update Rcvd");
                    Bundle bundle = intent.getExtras();
                    // Both lists are optional; a missing key gives null and skips that half.
                    ArrayList<Region> removeRegionList = (ArrayList<Region>) bundle.getSerializable("veltafen.SDK.ACTION_EXTRA_LIST_NOTIFY_REMOVE");
                    if(removeRegionList!=null){

                        for(Region region: removeRegionList){
                            Logger.LOG("RegionDebug","Exit Region:"+region.getName());
                            if(mIBeaconsInRegionListnerr!=null){
                                mIBeaconsInRegionListnerr.didExitRegion(region);
                            }
                        }


                    }
                    ArrayList<Region> AddRegionList = (ArrayList<Region>) bundle.getSerializable("veltafen.SDK.ACTION_EXTRA_LIST_NOTIFY_ADD");
                    Logger.LOG("RegionDebug","Enter size:"+(AddRegionList== null? "null": ""+AddRegionList.size()));
                    if(AddRegionList!=null){
                        for(Region region: AddRegionList){
                            Logger.LOG("RegionDebug","Enter Region:"+region.getName());
                            if(mIBeaconsInRegionListnerr!=null){
                                mIBeaconsInRegionListnerr.didEnterRegion(region);
                            }
                        }
                        }



                    return;
                }
            }
        };

        // Only these two actions reach the receiver. Because it is registered with
        // LocalBroadcastManager, only broadcasts sent through the same process's local manager
        // arrive.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("gistic.veltafen.SDK.ACTION_DEVICE_DISCOVERED");
        intentFilter.addAction("gistic.veltafen.SDK.ACTION_MONITORING_UPDATE");

        LocalBroadcastManager.getInstance(mContext).registerReceiver(mServiceBroadcastReceiver, intentFilter);
    }

    /**
     * Builds the intent shared by all scan actions. It always carries the action, the scan type
     * and the current regions list, and adds the region age extra only when the last argument is
     * nonzero.
     */
    private void startService(int scanType, String action,long seconds){
        Intent intent = new Intent(mContext, veltafenScanService.class);
        if(seconds!=0){
            // Stored as a long. startRegionService passes timer seconds times 1000, so a 5 second
            // timer stores 5000.
            intent.putExtra("veltafen.SDK.EXTRA_REGION_AGE_KEY",seconds);
        }
        intent.setAction(action);
        intent.putExtra(SCAN_TYPE_KEY,scanType);
        // Every action, including stop and region updates, carries the full regions list.
        Bundle bundle = new Bundle();
        bundle.putSerializable("veltafen.SDK.EXTRA_REGION_KEY",regions);
        intent.putExtras(bundle);
        mContext.startService(intent);
    }

    /**
     * Sends a prebuilt intent as it is; the health monitoring methods use it.
     */
    private void startService(Intent intent){


        mContext.startService(intent);
    }


    /**
     * Stops the service itself, whereas stopScan only sends a stop action to it.
     */
    private void stopService(){
        Intent intent = new Intent(mContext, veltafenScanService.class);
        mContext.stopService(intent);
    }

    /**
     * regions.remove matches with equals, which Region does not override, so only the same
     * instance that was added gets removed. The service hears about the new list only when
     * something was removed.
     */
    public void removeRegion(Region region)
    {
        if(regions.remove(region))
        {
            startService(SCAN_I_BEACON_LIST, "gistic.veltafen.SDK.ACTION_UPDATE_REGIONS",0);
        }
    }

    public void addRegion(Region region)
    {

        boolean isRegionFound = false;
        for(Region item : regions)
        {
            // A region counts as a duplicate only when uuid, major, minor and name all match, with
            // two nulls counting as equal; a duplicate is not added again.
            if((item.getUuid()==null ? region.getUuid()==null : item.getUuid().equals(region.getUuid())) &&
                    (item.getMajor()==null ? region.getMajor()==null : item.getMajor().equals(region.getMajor())) &&
                            (item.getMinor()==null ? region.getMinor()==null : item.getMinor().equals(region.getMinor())) &&
                            (item.getName()==null ? region.getName()==null : item.getName().equals(region.getName()))
                    )
            {
                isRegionFound = true;
                break;
            }
        }

        if(!isRegionFound)
        {
            regions.add(region);
        }
        // The update intent goes out even when nothing was added, so the service always gets the
        // current list.
        startService(SCAN_I_BEACON_LIST, "gistic.veltafen.SDK.ACTION_UPDATE_REGIONS",0);
    }

    /**
     * Replaces the stored list with the caller's list object itself, so later changes the caller
     * makes show up here. A null argument keeps the current list but still sends the update.
     */
    public void addRegion(ArrayList<Region> regionList){
        if(regionList!=null && regionList!=null){
            regions = regionList;
        }
        startService(SCAN_I_BEACON_LIST, "gistic.veltafen.SDK.ACTION_UPDATE_REGIONS",0);
    }


    /**
     * The listener is stored before the checks. canStartScan reports to the first non-null
     * listener in the order iBeacon, in-region, all-tags, and the conflict checks ensure the other
     * two are null when it runs.
     */
    public void startAllBeaconScan(AnyBeaconListener allTagsListner)throws IllegalStateException {
        mAllTagsListner = allTagsListner;
        if(miBeaconListener!=null){
            throw new IllegalStateException(STOP_IBEACON_SCAN);
        }
        if(mIBeaconsInRegionListnerr!=null){
            throw new IllegalStateException(STOP_IBEACON_INREGION);
        }

        // A false result means onError has already been called. Any exception from the check, such
        // as a null default adapter on a device without Bluetooth, is printed and the scan is not
        // started.
        try {
            if(!canStartScan()){
                return;
            }
        }catch (Exception e){
            e.printStackTrace();
            return;
        }

        // Starts the all-beacons mode with no region age.
        startService(SCAN_ALL_BEACONS, "gistic.veltafen.SDK.ACTION_START_SCANNING",0);
    }

    /**
     * Region scan without an age limit. The given list replaces the stored regions and sends
     * ACTION_UPDATE_REGIONS, then ACTION_START_SCANNING follows, so the service gets two intents
     * in that order.
     */
    public void startiBeaconScan(IBeaconsInRegionListener iBeaconsInRegionListnerr, ArrayList<Region> regionList)throws IllegalStateException
    {

        mIBeaconsInRegionListnerr = iBeaconsInRegionListnerr;
        if(miBeaconListener!=null){
            throw new IllegalStateException(STOP_IBEACON_SCAN);
        }
        if(mAllTagsListner!=null){
            throw new IllegalStateException(STOP_ALL_TAG_SCAN);
        }

        try {
            if(!canStartScan()){
                return;
            }
        }catch (Exception e){
            e.printStackTrace();
            return;
        }

        addRegion(regionList);
        startRegionService(0);
    }


    /**
     * Same as the two-argument form, but timer is in seconds and is sent as milliseconds. A timer
     * above 2,147,483 overflows the int product.
     */
    public void startiBeaconScan(IBeaconsInRegionListener iBeaconsInRegionListnerr, ArrayList<Region> regionList, int timer)throws IllegalStateException
    {
        mIBeaconsInRegionListnerr = iBeaconsInRegionListnerr;
        if(miBeaconListener!=null){
            throw new IllegalStateException(STOP_IBEACON_SCAN);
        }
        if(mAllTagsListner!=null){
            throw new IllegalStateException(STOP_ALL_TAG_SCAN);
        }

        try {
            if(!canStartScan()){
                return;
            }
        }catch (Exception e){
            e.printStackTrace();
            return;
        }

        addRegion(regionList);
        startRegionService(timer*1000);
    }

    /**
     * Adds one region to the stored list instead of replacing it, so regions from earlier calls
     * remain. timer is in seconds, as in the list form.
     */
    public void startiBeaconScan(IBeaconsInRegionListener iBeaconsInRegionListnerr, Region mRegion, int timer)throws IllegalStateException
    {
        mIBeaconsInRegionListnerr = iBeaconsInRegionListnerr;
        if(miBeaconListener!=null){
            throw new IllegalStateException(STOP_IBEACON_SCAN);
        }
        if(mAllTagsListner!=null){
            throw new IllegalStateException(STOP_ALL_TAG_SCAN);
        }
        try {
            if(!canStartScan()){
                return;
            }
        }catch (Exception e){
            e.printStackTrace();
            return;
        }

        addRegion(mRegion);
        startRegionService(timer*1000);
    }

    /**
     * Single-region form with no age extra.
     */
    public void startiBeaconScan(IBeaconsInRegionListener iBeaconsInRegionListnerr, Region mRegion)throws IllegalStateException
    {
        mIBeaconsInRegionListnerr = iBeaconsInRegionListnerr;
        if(miBeaconListener!=null){
            throw new IllegalStateException(STOP_IBEACON_SCAN);
        }
        if(mAllTagsListner!=null){
            throw new IllegalStateException(STOP_ALL_TAG_SCAN);
        }
        try {
            if(!canStartScan()){
                return;
            }
        }catch (Exception e){
            e.printStackTrace();
            return;
        }

        addRegion(mRegion);
        startRegionService(0);
    }

    /**
     * Starts the service in region-list mode; a zero argument leaves out the region age extra.
     */
    private void startRegionService(int regionTime)
    {
        startService(SCAN_I_BEACON_LIST, "gistic.veltafen.SDK.ACTION_START_SCANNING",regionTime);
    }

    /**
     * Unfiltered iBeacon mode; results arrive through oniBeaconFound and onCBeaconFound.
     */
    public void startiBeaconScan(iBeaconListener iBeaconListener)throws IllegalStateException {

        this.miBeaconListener = iBeaconListener;
        if(mAllTagsListner!=null){
            throw new IllegalStateException(STOP_ALL_TAG_SCAN);
        }
        if(mIBeaconsInRegionListnerr!=null){
            throw new IllegalStateException(STOP_IBEACON_INREGION);
        }

        try {
            if(!canStartScan()){
                return;
            }
        }catch (Exception e){
            e.printStackTrace();
            return;
        }

        startService(SCAN_I_BEACONS, "gistic.veltafen.SDK.ACTION_START_SCANNING",0);
    }

    /**
     * Listeners are cleared before the stop intent. Broadcasts still in the queue then find no
     * listener and, through the receiver's check, trigger another stopScan.
     */
    public void stopScan(){

        miBeaconListener = null;
        mIBeaconsInRegionListnerr = null;
        mAllTagsListner = null;

        // Scan type 0 and the regions list still go along. The service is told to stop scanning,
        // not stopped.
        startService(0, "gistic.veltafen.SDK.ACTION_STOP_SCANNING",0);

        Logger.LOG("SDK", "scanning = false");
    }

    /**
     * The interval under hr is in milliseconds: 5 minutes gives 1000*60*5 = 300000. The long
     * literal keeps large minute counts from overflowing int.
     */
    private void StartHealthMonitoring(long minutes){
        isBackgroundHealthMonitoring = true;
        Intent intent = new Intent(mContext, veltafenScanService.class);
        intent.setAction("gistic.veltafen.SDK.ACTION_BATTERY_MONITORING");
        intent.putExtra("hr",1000l*60*minutes);
        startService(intent);
    }
    /**
     * Sends the stop action to the service rather than stopping the service.
     */
    private void StopHealthMonitoring(){
        isBackgroundHealthMonitoring = false;
        Intent intent = new Intent(mContext, veltafenScanService.class);
        intent.setAction("gistic.veltafen.SDK.ACTION_STOP_BATTERY_MONITORING");
        startService(intent);
    }
    //endregion

    //region Listeners

    //region IBeaconsInRegionListener
    public interface IBeaconsInRegionListener{
        public void onError(int error);

        /**
         * Called once per region list in a DEVICE_DISCOVERED broadcast, with the region taken from
         * that list's first beacon.
         */
        public void IBeaconsInRegion(Collection<iBeacon> iBeacons, Region region);


        /**
         * Called from ACTION_MONITORING_UPDATE broadcasts, with exits delivered before entries.
         */
        public void didExitRegion(Region region);
        public void didEnterRegion(Region region);
    }
    //endregion

    //region AnyBeaconListener
    public interface AnyBeaconListener{
        public void onError(int error);
        /**
         * Receives each device the service reports as an AnyBeacon.
         */
        public void onAnyBeaconFound(final AnyBeacon anyBeacon);
    }
    //endregion
    //endregion

    //region Private Methods

    //region Toast
     private void showToast(String text){
         Toast.makeText(mContext, text, Toast.LENGTH_SHORT).show();
     }
    //endregion

    //region canStartScan
    private boolean canStartScan(){
        // BLE support is checked before adapter state, so a device without BLE reports
        // ERROR_BLE_NOT_AVAILABLE even if Bluetooth is also off.
        if (!mContext.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            // Only the first non-null listener in the order iBeacon, in-region, all-tags is told.
            // With no listener set, a failing branch falls through and the method returns true.
            if (miBeaconListener != null) {
                miBeaconListener.onError(ERROR_BLE_NOT_AVAILABLE);
                return false;
            }else if(mIBeaconsInRegionListnerr!=null){
                mIBeaconsInRegionListnerr.onError(ERROR_BLE_NOT_AVAILABLE);
                return false;
            }else if(mAllTagsListner!=null)
            {
                mAllTagsListner.onError(ERROR_BLE_NOT_AVAILABLE);
                return false;
            }
        }
        else if (!BluetoothAdapter.getDefaultAdapter().isEnabled())
        {
            if (miBeaconListener != null) {
                miBeaconListener.onError(ERROR_BLUETOOTH_DISABLED);
                return false;
            }else if(mIBeaconsInRegionListnerr!=null){
                mIBeaconsInRegionListnerr.onError(ERROR_BLUETOOTH_DISABLED);
                return false;
            }else if(mAllTagsListner!=null)
            {
                mAllTagsListner.onError(ERROR_BLUETOOTH_DISABLED);
                return false;
            }
        }
        return true;
    }
    //endregion

    //endregion
}
