/*
 * Runs Bluetooth LE scanning as an Android service driven by intent actions. onStartCommand reads
 * each action and its extras, updates fields and a persisted ScanServiceState, and starts or stops
 * work. Radio on/off cycles run as runnables on a Handler bound to a dedicated looper thread. Each
 * advertisement is parsed on its own short-lived thread into beacon objects kept in lock-guarded
 * maps keyed by MAC address, then either broadcast at once through LocalBroadcastManager or
 * matched against regions about once a second to emit per-region lists and enter/leave notices. A
 * separate health thread wakes at a persisted time, scans briefly for battery voltages and stores
 * them in the database; after a system restart the saved state brings scanning and monitoring
 * back.
 */
package veltafen.SDK.Service;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.neovisionaries.bluetooth.ble.advertising.ADPayloadParser;
import com.neovisionaries.bluetooth.ble.advertising.ADStructure;
import com.neovisionaries.bluetooth.ble.advertising.EddystoneTLM;
import com.neovisionaries.bluetooth.ble.advertising.IBeacon;

import veltafen.SDK.Beacons.AnyBeacon;
import veltafen.SDK.Beacons.BeaconBuilder;
import veltafen.SDK.Beacons.CBeacon;
import veltafen.SDK.Beacons.iBeacon;
import veltafen.SDK.VeltafenDevice.Region;
import veltafen.SDK.Database.BeaconBatteryModel;
import veltafen.SDK.Database.DBOperations;
import veltafen.SDK.Utils.Logger;
import veltafen.SDK.Utils.OwnBeacnLookup;
import veltafen.SDK.Utils.ReadWriteLockedArrayList;
import veltafen.SDK.Utils.ReadWriteLockedMap;

import java.util.ArrayList;
import java.util.List;

/**
 * The fields below are shared among the main thread, the handler thread, the per-advertisement
 * parser threads and the region and health threads.
 */
public class veltafenScanService extends Service {

    private final long PORTAL_REPORTING_AGE = 3600l*1000;//Every Hour

    /**
     * Set together with scanning by the start and stop actions.
     */
    boolean SCANNING_BLE = false;
    final String HEALTH_THREAD_LOG_FILE="HEALTH_THREAD_LOG_FILE.txt";
    /**
     * Action of the in-process broadcast that carries parsed beacons: either a single beacon under
     * the "dev" extra, or numbered per-region lists counted by EXTRA_LIST_COUNT.
     */
    public final static String ACTION_DEVICE_DISCOVERED = "gistic.veltafen.SDK.ACTION_DEVICE_DISCOVERED";
    public final static String EXTRA_LIST = "veltafen.SDK.ACTION_EXTRA_LIST";
    public final static String EXTRA_LIST_NOTIFY_ADD = "veltafen.SDK.ACTION_EXTRA_LIST_NOTIFY_ADD";
    public final static String EXTRA_LIST_NOTIFY_REMOVE = "veltafen.SDK.ACTION_EXTRA_LIST_NOTIFY_REMOVE";
    public final static String EXTRA_LIST_COUNT = "veltafen.SDK.EXTRA_LIST_COUNT";
    /**
     * EXTRA_REGION_KEY carries a serializable List<Region> for ACTION_UPDATE_REGIONS;
     * EXTRA_REGION_AGE_KEY carries, in milliseconds, how long a beacon stays in the region cache
     * without a new reading.
     */
    public final static String EXTRA_REGION_KEY = "veltafen.SDK.EXTRA_REGION_KEY";
    public final static String EXTRA_REGION_AGE_KEY = "veltafen.SDK.EXTRA_REGION_AGE_KEY";
    /**
     * Actions handled by onStartCommand; any other action falls through the switch and only saves
     * the state.
     */
    public static final String ACTION_START_SCANNING = "gistic.veltafen.SDK.ACTION_START_SCANNING",
            ACTION_STOP_SCANNING = "gistic.veltafen.SDK.ACTION_STOP_SCANNING",
            ACTION_UPDATE_REGIONS = "gistic.veltafen.SDK.ACTION_UPDATE_REGIONS",
            ACTION_UPDATE_SCAN_TIME = "gistic.veltafen.SDK.ACTION_UPDATE_SCAN_TIME";

    public final static String EXTRA_DEVICE_RSSI = "gistic.veltafen.SDK.EXTRA_DEVICE_RSSI";
    public final static String EXTRA_DEVICE_DISCOVERED_DEVICE = "gistic.veltafen.SDK.EXTRA_DEVICE_DISCOVERED_DEVICE";
    public final static String EXTRA_DEVICE_DISCOVERED_SCAN_RECORD = "gistic.veltafen.SDK.EXTRA_DEVICE_DISCOVERED_SCAN_RECORD";

    /**
     * The two monitoring actions start or stop the battery health thread; ACTION_MONITORING_UPDATE
     * is the broadcast that carries region enter and leave lists.
     */
    public final static String ACTION_START_BATTERY_MONITORING = "gistic.veltafen.SDK.ACTION_BATTERY_MONITORING";
    public final static String ACTION_STOP_BATTERY_MONITORING = "gistic.veltafen.SDK.ACTION_STOP_BATTERY_MONITORING";
    public static final String ACTION_MONITORING_UPDATE = "gistic.veltafen.SDK.ACTION_MONITORING_UPDATE";

    /**
     * Scan type codes sent under SCAN_TYPE_KEY: 100 broadcasts every device, 101 broadcasts
     * iBeacons and cBeacons as they arrive, 102 collects iBeacons for the periodic region pass.
     */
    private final int SCAN_ALL_BEACONS = 100, SCAN_I_BEACONS = 101,SCAN_I_BEACON_LIST = 102;
    private final String SCAN_TYPE_KEY="sTYPE";

    /**
     * Scan cycle durations in milliseconds, read as int extras by ACTION_UPDATE_SCAN_TIME.
     */
    public static final String EXTRA_ON_TIME = "veltafen.SDK.EXTRA_ON_TIME";
    public static final String EXTRA_OFF_TIME = "veltafen.SDK.EXTRA_OFF_TIME";
    /**
     * Sentinel onTime value meaning the radio stays on continuously instead of cycling.
     */
    private int ONN_TIME_ALWAYS=-1;
    private static final String TAG = veltafenScanService.class.getSimpleName();
    private BluetoothAdapter mBluetoothAdapter;
    private BluetoothManager mBluetoothManager;
    /**
     * True while the service has been asked to scan; the loop threads poll it to know when to end,
     * and the health thread skips its pass while it is set.
     */
    private boolean scanning=false;
    /**
     * Whether battery health monitoring is on; when it is, a scan stop also writes
     * NormalScanHealthMonitoring to the database.
     */
    private boolean BatteryMonitoring = false;
    /**
     * Set by the legacy scan callback on each advertisement and cleared by the watchdog loops,
     * which restart the scan when it stays false.
     */
    private boolean BeaconReceviedin5s = false;

    /**
     * Latest iBeacon per MAC for the region pass; filled only in scan type 102 and pruned by
     * region_age_time.
     */
    private ReadWriteLockedMap<String, iBeacon> beaconMap;
    /**
     * Per-MAC caches fed by parsing: the last cBeacon, the last TLM frame and the last raw record
     * that carried the service prefix. They are read back when a later beacon from the same MAC is
     * built.
     */
    private ReadWriteLockedMap<String, CBeacon> cbeacons=new ReadWriteLockedMap<>();
    private ReadWriteLockedMap<String, EddystoneTLM> eddystoneTLM=new ReadWriteLockedMap<>();
    private ReadWriteLockedMap<String, byte[]> servicePacket=new ReadWriteLockedMap<>();
    private ReadWriteLockedMap<String, BeaconBatteryModel> NormalScanHealthMonitoring =new ReadWriteLockedMap<>();

    private long BATTERY_MONITORING_INTERVAL;
    /**
     * A beacon whose last timestamp is older than this is dropped before each region pass.
     */
    private long region_age_time=1000l*30;//30 seconds
    private List<Region> regions=new ArrayList<>();
    /**
     * Regions currently entered, kept across passes so each pass reports only changes; notifyEnter
     * and notifyRemoved are emptied and refilled on every pass.
     */
    private ReadWriteLockedArrayList<Region> regionsEntered=new ReadWriteLockedArrayList<>();
    private ReadWriteLockedArrayList<Region> notifyRemoved=new ReadWriteLockedArrayList<>();
    private ReadWriteLockedArrayList<Region> notifyEnter=new ReadWriteLockedArrayList<>();
    private Timeout OneMInute = new Timeout(), OneSec = new Timeout();

    /**
     * Taken from the last intent that carried a nonzero type, and persisted so a restart restores
     * it.
     */
    private int scanTYPE;
    /**
     * At most one health thread is referenced; a stop action drops the reference, so the next
     * start makes a new thread.
     */
    private HealthMonitoring mHealthMonitoring;
    /**
     * Bound to the looper thread made in createHandler; every scan start/stop runnable and the
     * region runnable run on that one thread, one after another.
     */
    private Handler scanHandler;

    @Override
    public IBinder onBind(Intent intent) {

        // Each bind gets a new ServiceBinder; it carries no state.
        return new ServiceBinder();
    }

    @Override
    public boolean onUnbind(Intent intent) {
        return super.onUnbind(intent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        beaconMap = new ReadWriteLockedMap<>();
        // Timeout lengths: 60,000 ms, 1,000 ms and 5 × 60 × 1000 = 300,000 ms.
        OneMInute.setTime(1000l * 60);
        OneSec.setTime(1000 * 1);
        FiveMinTimeout.setTime(1000l * 60 * 5);

        // The handler is created asynchronously on its own thread, so scanHandler can still be
        // null when the first onStartCommand arrives.
        createHandler();
    }

    /**
     * 30 × 60 × 1000 = 1,800,000 ms, the shortest interval the health thread accepts.
     */
    final long minMonitoringInterval = 1000l * 60 * 30;


    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        LogOnFile("onStartCommand",HEALTH_THREAD_LOG_FILE);

            // Waits once, 200 ms, for createHandler's thread; if the handler still does not exist,
            // the intent is dropped without touching state.
            if(scanHandler==null)
            {
                try {
                    Thread.sleep(200);
                    if(scanHandler==null)
                        return super.onStartCommand(intent, flags, startId);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

            }
        // The persisted state is loaded on every call; the action branches update it and the
        // common path saves it at the end.
        ScanServiceState state= ScanServiceState.getServiceState(getApplicationContext());



        String action;

        // The platform passes a null intent when it restarts a sticky service, so this branch
        // rebuilds the running work from the saved state instead of handling an action.
        if(intent==null)
        {
            Logger.LOG("HealthMonitoring","Service Restarted");
            String loadedState = "Loading state" +
                    " :Scanning:" + state.isScanning() +
                    " :ScanType:" + state.getScanType() +
                    " :BatteryMonitoring:" + state.isBatteryMonitoring() +
                    " :BatteryMonitoring Interval:" + state.getBatteryMonitoringInterval()
                    ;
            Logger.LOG("HealthMonitoring",loadedState);
            LogOnFile(loadedState,HEALTH_THREAD_LOG_FILE);




            // Fields are restored before any start call, because the handler cycle and the parser
            // read onTime, offTime, scanTYPE and region_age_time directly.
            regions= state.getRegions();
            scanTYPE=state.getScanType();
            region_age_time= state.getRegion_age();
            onTime=state.getOnTime();
            offTime=state.getOffTime();



            // Only the handler cycle is restarted here; for scan type 102 it also posts the region
            // runnable.
            if(state.isScanning())
            {
                scanning=true;
                // initialize must come before the cycle, since startScanNewAPI and startScanOLD
                // return early while isReady is false.
                initialize();
                startScanningWithHandler();
            }

            // The health thread gets the saved interval, which was clamped to at least 30 minutes
            // when it was stored.
            if(state.isBatteryMonitoring())
            {   initialize();
                BatteryMonitoring=true;
                if(mHealthMonitoring==null)
                {
                    mHealthMonitoring = new HealthMonitoring();
                    BATTERY_MONITORING_INTERVAL=state.getBatteryMonitoringInterval();
                    mHealthMonitoring.setSleepTime(BATTERY_MONITORING_INTERVAL);
                    mHealthMonitoring.start();
                    Logger.LOG("HealthMonitoring","Thread Started");
                    LogOnFile("HealthMonitoring Thread Started",HEALTH_THREAD_LOG_FILE);
                }
                else
                {
                    BATTERY_MONITORING_INTERVAL=state.getBatteryMonitoringInterval();
                    mHealthMonitoring.setSleepTime(BATTERY_MONITORING_INTERVAL);
                    Logger.LOG("HealthMonitoring","Thread Already running");
                    LogOnFile("HealthMonitoring Thread Already running",HEALTH_THREAD_LOG_FILE);

                }

            }


            // Nothing was changed, so the state is not saved again.
            return super.onStartCommand(intent, flags, startId);
        }

        // A missing or zero type keeps the current scanTYPE.
        int t = intent.getIntExtra(SCAN_TYPE_KEY, 0);
        if(t!=0)
            scanTYPE=t;


        // A missing extra yields the 30,000 ms default, which replaces any earlier age; only an
        // explicit 0 keeps the current value. For example, an intent without the extra after one
        // that set 60,000 ms brings the age back to 30,000 ms.
        long region_age =intent.getLongExtra(EXTRA_REGION_AGE_KEY,1000l*30);
        if(region_age!=0)
        {
            region_age_time=region_age;
            state.setRegion_age(region_age_time);
        }

        action = intent.getAction();
        // The type is stored before the action runs, so even an update-regions or stop intent
        // records it.
        state.setScanType(scanTYPE);
        switch (action) {
            case ACTION_UPDATE_SCAN_TIME:

                // The new times take effect at the next start or stop step of the handler cycle,
                // since both runnables read onTime and offTime each time they run.
                onTime = intent.getIntExtra(EXTRA_ON_TIME, getDefaultOntime());
                offTime = intent.getIntExtra(EXTRA_OFF_TIME, getDefaultOfftime());
                state.setOnTime(onTime);
                state.setOffTime(offTime);
                break;
            case ACTION_START_SCANNING:

                // A second start while scanning is ignored, including one with a changed scan
                // type. Unset times get the device defaults first, because the handler cycle
                // compares and delays by both values.
                if (!scanning) {
                    if (onTime == null)
                        onTime = getDefaultOntime();
                    if (offTime == null)
                        offTime = getDefaultOfftime();
                    state.setOnTime(onTime);
                    state.setOffTime(offTime);
                    state.setScanning(true);

                    scanning = true;
                    SCANNING_BLE = true;
                    initialize();
                    // Type 102 needs the region thread; a new one is made only when none exists or
                    // the last was stopped, and isRunning turns true inside start, so a repeated
                    // start does not run two.
                    if (scanTYPE == SCAN_I_BEACON_LIST)
                    {
                        if (regionMonitoring == null || !regionMonitoring.isRunning())
                            regionMonitoring = new RegionMonitoringThread();
                        if (!regionMonitoring.isRunning())
                            regionMonitoring.start();

                    }


                    // Clears any cycle left from an earlier start before a fresh one is posted.
                    scanHandler.removeCallbacksAndMessages(null);
                    startScanningWithHandler();
                }


                break;

            case ACTION_UPDATE_REGIONS:
                // The list replaces the current one whole; a region pass already under way keeps
                // the list it read at its start.
                regions = (List<Region>) intent.getExtras().getSerializable(EXTRA_REGION_KEY);
                state.setRegions(regions);

                break;
            // Order of a stop: the handler stop is posted first, then flags and caches are cleared
            // here on the calling thread, while the radio stop runs later on the handler thread.
            case ACTION_STOP_SCANNING:
                Logger.LOG("SERVICE_ACTION", "ACTION_STOP_SCANNING");
                stopScanningWithHandler();

                state.setScanning(false);
                scanning = false;
                SCANNING_BLE = false;
                // loggs is cleared with the caches so a later scan does not skip beacons by old
                // timestamps.
                loggs.clear();
                beaconMap.clear();
                cbeacons.clear();
                eddystoneTLM.clear();
                servicePacket.clear();
                regionsEntered.clear();
                regions = new ArrayList<>();
                notifyEnter.clear();
                notifyRemoved.clear();



                // The region thread ends after its current pass and sleep; its own cleanup runs
                // only if no newer thread replaced it.
                if (regionMonitoring != null) {
                    regionMonitoring.stopThread();
                }

                // The database write runs on a separate thread rather than the one handling the
                // intent.
                if (BatteryMonitoring)
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            DBOperations.getDbInterface(getApplicationContext()).addBeaconHealthScanRecords(NormalScanHealthMonitoring.values());
                            postHealthStatus();
                        }
                    }).start();

                break;

            case ACTION_START_BATTERY_MONITORING:

                // initialize runs first so that isReady can pass when the health thread scans.
                initialize();
                BatteryMonitoring = true;
                // Interval in milliseconds under the "hr" extra; the default is 6 × 60 × 60 × 1000
                // = 21,600,000 ms.
                long hr = intent.getLongExtra("hr", 1000l * 60 * 60 * 6);
                BATTERY_MONITORING_INTERVAL = hr;

                Logger.LOG("HealthMonitoring", "ACTION_START_BATTERY_MONITORING Time=" + hr);
                state.setBatteryMonitoring(true);
                // The next wake time is reset only for an interval of at least 30 minutes that
                // differs from the stored one. For example, switching from 6 hours to 2 hours sets
                // it to now plus 7,200,000 ms, while asking for 10 minutes keeps the old wake time
                // and stores a clamped 30 minutes.
                if (hr >= minMonitoringInterval)
                {
                    if (hr != state.getBatteryMonitoringInterval()) {
                        state.setAwokenTime(System.currentTimeMillis() + hr);
                    }
                }
                // setSleepTime returns the clamped interval, and that value, not hr, is persisted.
                if (mHealthMonitoring == null) {
                    Logger.LOG("HealthMonitoring", "Thread Started");
                    mHealthMonitoring = new HealthMonitoring();
                    long interval = mHealthMonitoring.setSleepTime(hr);
                    mHealthMonitoring.start();
                    state.setBatteryMonitoringInterval(interval);

                } else {
                    Logger.LOG("HealthMonitoring", "Thread Already running");
                    long interval = mHealthMonitoring.setSleepTime(hr);
                    state.setBatteryMonitoringInterval(interval);

                }


                break;
            case ACTION_STOP_BATTERY_MONITORING:
                BatteryMonitoring = false;
                state.setBatteryMonitoring(false);
                // Without a monitoring thread, the service stops itself only if no scan is
                // running. With one, the flag is cleared and the thread exits after its current
                // wait; a later start makes a new thread.
                if (mHealthMonitoring == null) {
                    if (!scanning)
                        stopSelf();

                } else {
                    mHealthMonitoring.stopMonitoring();
                    mHealthMonitoring = null;
                }
                break;
            default:
                break;
        }

        // Every action path reaches this save, so flags, times, regions and the scan type survive
        // a restart.
        ScanServiceState.saveServiceState(state,getApplicationContext());

        Logger.LOG("DebugOnStart", "OnStartCommand size=" + regions.size() + " Scanning=" + scanning);
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Posting happens on a new thread, and the handler queue is cleared first so a restart does
     * not leave two cycles running. For type 102 the region runnable starts 1,000 ms later and
     * then repeats every BEACON_LIST_CALLBACK_DALAY.
     */
    private void startScanningWithHandler() {

        new Thread(new Runnable() {
            @Override
            public void run() {

                scanHandler.removeCallbacksAndMessages(null);
                scanHandler.post(startScan);

                if(scanTYPE==SCAN_I_BEACON_LIST)
                    scanHandler.postDelayed(regionMonitoringRunnable,1000);
            }
        }).start();

    }
    /**
     * Looper.prepare and Looper.loop keep this thread alive to serve scanHandler; the Handler
     * takes this thread's looper because it is constructed here.
     */
    private void createHandler()
    {
        new Thread(new Runnable() {
            @Override
            public void run() {
                Looper.prepare();
                scanHandler = new Handler();
                Looper.loop();
            }
        }).start();


    }

    /**
     * Pending runnables are removed before stopping, so no queued start can restart the radio
     * after this stop. It runs on the handler's thread, after a start or stop runnable that is
     * running now, so what that one posts is removed too.
     */
    private void stopScanningWithHandler() {

        scanHandler.post(new Runnable() {
            @Override
            public void run() {
                scanHandler.removeCallbacksAndMessages(null);
                stopScan();
                realScanning = false;


            }
        });



    }

    /**
     * Devices whose manufacturer string contains one of the three listed spellings get 0 ms off
     * time, so the cycle restarts at once; all others get 1,000 ms.
     */
    private int getDefaultOfftime()
    {
        int offTime = 1000;
        String deviceMan = android.os.Build.MANUFACTURER;
        if (deviceMan.contains("Samsung") || deviceMan.contains("samsung") || deviceMan.contains("SAMSUNG")) {
            offTime = 0;
        }
        return offTime;
    }


    /**
     * The same manufacturer check selects continuous scanning (ONN_TIME_ALWAYS); other devices
     * scan 2,000 ms, so with the 1,000 ms off time one cycle lasts 3 seconds.
     */
    private int getDefaultOntime()
    {

        int onTime = 2000;
        String deviceMan = android.os.Build.MANUFACTURER;
        if (deviceMan.contains("Samsung") || deviceMan.contains("samsung") || deviceMan.contains("SAMSUNG")) {
            onTime = ONN_TIME_ALWAYS;
        }
        return onTime;
    }



    /**
     * Initializes a reference to the local Bluetooth adapter.
     *
     * @return Return true if the initialization is successful.
     */

    private BluetoothLeScanner mLEScanner;
    /**
     * Built by initialize on API 21 and above; filters is never assigned, so startScan receives
     * null and applies no filter.
     */
    private ScanSettings settings;
    private List<ScanFilter> filters;
    private ScanCallback mScanCallback;

    /**
     * On API 21 and above, each call builds a new low-latency ScanSettings; mScanCallback is made
     * once and kept, because the scanner's stopScan stops only the scan started with the callback
     * instance it is given.
     */
    public boolean initialize() {
        // From API level 21 on, scan through the BluetoothLeScanner of the default adapter.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Low-latency mode asks the platform for its highest scan duty cycle.
            ScanSettings.Builder builder = new ScanSettings.Builder();
            builder.setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY);
            settings = builder.build();
            mLEScanner = BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner();

            // Results from the scanner go to onScanResult, which hands each one to the ScanResult
            // overload of broadcastOnDeviceFound.
            if (mScanCallback == null) mScanCallback = new ScanCallback() {
                @Override
                public void onScanResult(int callbackType, ScanResult result) {
                    broadcastOnDeviceFound(result);
                }

                @Override
                public void onBatchScanResults(List<ScanResult> results) {
                }
            };
            return true;

        } else {

            // Below API 21 the manager and adapter are fetched once and kept; a false return
            // leaves legacy scans unable to start.
            if (mBluetoothManager == null) {
                mBluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
                if (mBluetoothManager == null) {
                    Log.e(TAG, "Unable to initialize BluetoothManager.");
                    return false;
                }
            }

            if (mBluetoothAdapter == null) {
                mBluetoothAdapter = mBluetoothManager.getAdapter();
                if (mBluetoothAdapter == null) {
                    Log.e(TAG, "Unable to obtain a BluetoothAdapter.");
                    return false;
                }
            }
            Log.d(TAG, "Initialzed scanner.");
            return true;
        }


    }

    /**
     * True only after the legacy branch of initialize has run and the adapter is on, since only
     * that branch sets mBluetoothManager.
     */
    protected boolean isInitialized() {
        return mBluetoothManager != null && mBluetoothAdapter != null
                && mBluetoothAdapter.isEnabled();
    }

    /**
     * On API 21 and above a non-null scanner alone is enough; below it the adapter must be on and
     * the device must report BLE support.
     */
    protected boolean isReady() {
        return (isInitialized() && isBleReady()) || mLEScanner != null;
    }

    protected boolean isBleReady() {
        return getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE);
    }

    /**
     * Parses a device found by {@link BluetoothAdapter.LeScanCallback#onLeScan} on a worker thread.
     *
     * @param device     the device found
     * @param scanRecord the field data, same as {@link BluetoothAdapter.LeScanCallback#onLeScan}
     * @param rssi       the RSSI value of the device
     */
    private void broadcastOnDeviceFound(final BluetoothDevice device, final byte[] scanRecord, final int rssi) {
        // The flag is set before the parse thread starts, so the watchdog loops count a device
        // even if parsing later fails.
        BeaconReceviedin5s = true;
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Each advertisement is parsed on its own thread, so results can be handled out of
                // order; the maps it writes are lock-guarded collections.
                parse_broadcast(device, scanRecord, rssi);
            }
        }).start();


    }

    private final char[] hexArray = "0123456789ABCDEF".toCharArray();

    /**
     * Two uppercase hex digits per byte, high nibble first: byte 0xF0 gives v = 240, 240 >>> 4 =
     * 15 and 240 & 0x0F = 0, hence "F0". The & 0xFF keeps negative bytes in 0 to 255.
     */
    private String bytesToHex(byte[] bytes) {
        char[] hexChars = new char[bytes.length * 2];
        for (int j = 0; j < bytes.length; j++) {
            int v = bytes[j] & 0xFF;
            hexChars[j * 2] = hexArray[v >>> 4];
            hexChars[j * 2 + 1] = hexArray[v & 0x0F];
        }
        return new String(hexChars);
    }

    /**
     * Hex-encodes the first seven bytes of the record and compares them, ignoring case, with a
     * fixed prefix; the record must hold at least seven bytes.
     */
    private boolean isServiceUUIDPacket(byte[] bytes) {
        byte[] b = new byte[7];

        b[0] = bytes[0];
        b[1] = bytes[1];
        b[2] = bytes[2];
        b[3] = bytes[3];
        b[4] = bytes[4];
        b[5] = bytes[5];
        b[6] = bytes[6];
        String h = bytesToHex(b);
        return "0201060303F0FF".equalsIgnoreCase(h);
    }

    /**
     * Runs on a per-advertisement thread. The service-packet cache is updated first, so a TLM
     * frame in the same record can already be stored. What follows depends on scanTYPE; any other
     * value does nothing.
     */
    private void parse_broadcast(BluetoothDevice device, byte[] scanRecord, int rssi) {

        final Intent intent = new Intent(ACTION_DEVICE_DISCOVERED);


        String MAC = device.getAddress();
        if (isServiceUUIDPacket(scanRecord)) {
            servicePacket.put(MAC, scanRecord);
        }

        // A device with no name gets an empty string, so the builders here never receive a null
        // name.
        String name = device.getName() == null ? "" : device.getName();

        String BeaconType = "Any Beacon";

        CBeacon mCBeacon = null; // Stores a CBeacon record

        // MACs found in the own-beacon store get the vendor label; all others start as "Any
        // Beacon".
        if (isOwnBeacon(MAC))
            BeaconType = "VeltaFen iBeacon";

        AnyBeacon mAnyBeacon = null;
        switch (scanTYPE) {

            case SCAN_ALL_BEACONS:

                // Type 100 builds a generic record for every advertisement and broadcasts it under
                // "dev", with no filtering or caching.
                AnyBeacon dev = BeaconBuilder.BuildAnyBeacon(MAC, name, rssi, scanRecord, BeaconType);
                intent.putExtra("dev", dev);
                BroadcastIntent(intent);

                break;
            case SCAN_I_BEACONS:


                String ibeacontype = BeaconType;
                // The cached cBeacon for this MAC, if any, is handed to the builder along with the
                // parsed iBeacon.
                mCBeacon = cbeacons.get(MAC);

                IBeacon ibeacon=null;



                // If a record holds more than one iBeacon structure, the last one wins. The label
                // becomes "Other iBeacon" only while it still holds the "Any Beacon" literal, that
                // is for MACs outside the own-beacon store; both sides are the same interned
                // literal.
                List<ADStructure> structures = ADPayloadParser.getInstance().parse(scanRecord);
                for (ADStructure structure : structures) {
                    if (structure instanceof IBeacon) {


                        if(ibeacontype=="Any Beacon")
                            ibeacontype = "Other iBeacon";

                        ibeacon = (IBeacon)structure;

                    }
                    if (structure instanceof EddystoneTLM) {
                        EddystoneTLM temp = (EddystoneTLM) structure;
                        // A TLM frame is kept only once the same MAC has sent a record with the
                        // service prefix; either way, seeing a TLM frame adds the MAC to the
                        // own-beacon store.
                        if (servicePacket.get(MAC) != null)
                            eddystoneTLM.put(MAC, temp);

                        addOwnBeacon(MAC);
                    }
                }

                // The builder decides the kind from the parsed parts; a null result or a generic
                // AnyBeacon is not broadcast.
                Object beacon = BeaconBuilder.buildBeacon(MAC, name, rssi, scanRecord, mCBeacon, ibeacon, null, ibeacontype);

                if(beacon==null)
                    break;

                if (beacon instanceof iBeacon) {

                    iBeacon temp= (iBeacon) beacon;


                    // The latest TLM frame and service packet for the MAC are attached; either may
                    // be null.
                    temp.setEddystoneTLM(eddystoneTLM.get(temp.getMacAddress()));

                    temp.setServicePacket(servicePacket.get(temp.getMacAddress()));

                    intent.putExtra("dev", temp);


                } else if (beacon instanceof CBeacon) {
                    CBeacon temp= (CBeacon) beacon;
                    // A cBeacon marks its MAC as own, replaces the cached cBeacon and is broadcast
                    // at once.
                    addOwnBeacon(temp.getMAC());//add to own beacon;
                    cbeacons.put(temp.getMAC(), temp); //Add to cbeacons map
                    intent.putExtra("dev", temp);

                    BroadcastIntent(intent);
                } else if (beacon instanceof AnyBeacon) {
                    //Do nothing
                }

                if (beacon instanceof iBeacon) {

                    BroadcastIntent(intent);
                }

                break;
            case SCAN_I_BEACON_LIST:

                // Type 102 parses the same way as type 101, but an iBeacon is stored in beaconMap
                // instead of being broadcast, for the region pass to send later; a cBeacon is
                // cached but not broadcast.
                ibeacontype = BeaconType;
                mCBeacon = cbeacons.get(MAC);
                ibeacon = null;



                List<ADStructure> structures2 = ADPayloadParser.getInstance().parse(scanRecord);
                for (ADStructure structure : structures2) {
                    if (structure instanceof IBeacon) {


                        if(ibeacontype=="Any Beacon")
                            ibeacontype = "Other iBeacon";

                        ibeacon = (IBeacon)structure;

                    }
                    if (structure instanceof EddystoneTLM) {
                        EddystoneTLM temp = (EddystoneTLM) structure;
                        if (servicePacket.get(MAC) != null)
                            eddystoneTLM.put(MAC, temp);

                        addOwnBeacon(MAC);
                    }
                }

                Object beacon2 = BeaconBuilder.buildBeacon(MAC, name, rssi, scanRecord, mCBeacon, ibeacon, null, ibeacontype);

                if(beacon2==null)
                    break;

                if (beacon2 instanceof iBeacon) {

                    iBeacon temp= (iBeacon) beacon2;


                    temp.setEddystoneTLM(eddystoneTLM.get(temp.getMacAddress()));

                    temp.setServicePacket(servicePacket.get(temp.getMacAddress()));

                    intent.putExtra("dev", temp);
                    // Keyed by MAC, so only the newest reading of each beacon is kept.
                    beaconMap.put(temp.getMacAddress(), temp);


                } else if (beacon2 instanceof CBeacon) {
                    CBeacon temp= (CBeacon) beacon2;
                    addOwnBeacon(temp.getMAC());//add to own beacon;
                    cbeacons.put(temp.getMAC(), temp); //Add to cbeacons map
                } else if (beacon2 instanceof AnyBeacon) {
                    //Do nothing
                }

                break;
        }


    }

    /**
     * Period of the region runnable, in milliseconds.
     */
    public static final long BEACON_LIST_CALLBACK_DALAY=1000;
    /**
     * Runs on the handler thread and reposts itself; only removeCallbacksAndMessages on
     * scanHandler ends the chain.
     */
    private final Runnable regionMonitoringRunnable = new Runnable() {
        @Override
        public void run() {
            BroadCastMonitoringInfo();
            // Reschedule itself
            scanHandler.postDelayed(this, BEACON_LIST_CALLBACK_DALAY);
        }
    };
    /**
     * MAC to timestamp; a beacon whose timestamp equals the one recorded here is left out of the
     * per-region lists.
     */
    ReadWriteLockedMap<String,Long> loggs=new ReadWriteLockedMap<>();
    /**
     * Synchronized because both the region runnable on the handler thread and
     * RegionMonitoringThread call it, so only one pass runs at a time. The first part broadcasts
     * per-region beacon lists; the second reports regions entered and left since the previous
     * pass.
     */
    private synchronized void BroadCastMonitoringInfo() {
        // One pass uses the list as it is now: an update or a stop puts a new list in the field
        // rather than changing this one.
        final List<Region> regions = this.regions;
        final Intent monitoringIntent;
        //broadcast current beacons
        removeoldbeacons();

        // Stale beacons were just pruned, so no list or entered region counts a beacon older than
        // region_age_time; the notice lists are emptied so each pass reports only its own changes.
        notifyEnter.clear();
        notifyRemoved.clear();
        Intent intent = new Intent(ACTION_DEVICE_DISCOVERED);
        //create store for all matches
        int regionCount = regions.size();
        // Slot i collects matches for regions.get(i), so the slot order follows the region order.
        ArrayList<iBeacon>[] regionMatches = new ArrayList[regionCount];
        for (int i = 0; i < regionCount; i++) {
            regionMatches[i] = new ArrayList<iBeacon>();
        }
        Logger.LOG("RegionDebug", "region count =  " + regionCount);
        //for every new added
        ReadWriteLockedMap<String,iBeacon> allnew=new ReadWriteLockedMap<>();
        Logger.LOG("RegionDebug", "All New before removal =  " +allnew.size());
        // Collects every beacon not excluded by loggs and attaches its latest TLM frame and
        // service packet before matching.
        for (iBeacon b : beaconMap.values()) {

            if(loggs.containsKey(b.getMacAddress()))
            {
                Long temp=loggs.get(b.getMacAddress());
                if(temp==b.getTimeStamp())
                    continue;
            }
                b.setEddystoneTLM(eddystoneTLM.get(b.getMacAddress()));
                b.setServicePacket(servicePacket.get(b.getMacAddress()));
                allnew.put(b.getMacAddress(), b);

        }
        Logger.LOG("RegionDebug", "All New after removal =  " + allnew.size());
        // Each match is a copy tagged with the region it matched, so a beacon in two regions shows
        // up in both lists, once with each region; i counts regions in the same order as the
        // slots.
        for (iBeacon b : allnew.values()) {
            //for every region check for match
            int i = 0;
            for (Region r : regions) {

                //if match
                if (b.matches(r)) {

                    //store match
                    regionMatches[i].add(new iBeacon(b.getScanRecord(), b.getCbeacon(), b.getUUID(), b.getName(), b.getMacAddress(), b.getMajor(), b.getMinor(), b.getMeasuredPower(), b.getRssi(), b.getTimeStamp(),

                            r, b.getBeaconType()

                    ));
                    Logger.LOG("RegionDebug", "Matched region =  " + r.getName());
                }
                i++;
            }
        }

        // Only non-empty lists are sent, numbered from 1 by appending the count to EXTRA_LIST. For
        // example, with three regions where only the first and third match, the intent holds keys
        // EXTRA_LIST+"1" and EXTRA_LIST+"2" with EXTRA_LIST_COUNT = 2; each entry carries its own
        // region.
        int COUNT = 0;
        for (int i = 0; i < regionCount; i++) {
            ArrayList<iBeacon> temp = regionMatches[i];
            if (temp.size() > 0) {
                COUNT++;

                intent.putParcelableArrayListExtra(EXTRA_LIST+COUNT, temp);
                Logger.LOG("RegionDebug", "Brodcasted with KEY :" + EXTRA_LIST+COUNT);
                Logger.LOG("RegionDebug", "Brodcasted :" + temp.get(0).getRegion().getName());
            }
        }
        // No device broadcast is sent when nothing matched.
        if (COUNT > 0) {
            intent.putExtra(EXTRA_LIST_COUNT, COUNT);
            Logger.LOG("RegionDebug", "List Count=" + COUNT);
            BroadcastIntent(intent);
        }

        monitoringIntent = new Intent(ACTION_MONITORING_UPDATE);

        //Broadcast monitoring info
        ReadWriteLockedMap<String, Region> uniqueRegions = new ReadWriteLockedMap<>();
        //get current iBeacon - from beaconMap as prepared

        Logger.LOG("RegionDebug", "All beacon count = " + beaconMap.size());

        // Matching regions are deduplicated by name, UUID, major and minor joined into one key.
        // This uses every beacon in beaconMap, not only the new ones, so a beacon still inside the
        // age window keeps its region entered.
        for (iBeacon b : beaconMap.values()) {
            for (Region r : regions) {
                if (b.matches(r)) {

                    String key = r.getName() + r.getUuid() + r.getMajor() + r.getMinor();
                    uniqueRegions.put(key, r);
                }
            }
        }
        ArrayList<Region> currentRegions = new ArrayList<Region>(uniqueRegions.values());


        Logger.LOG("RegionDebug", "cURRENT regions/Unique = " + currentRegions.size());


        //Check if current region exist on enteredRegions
        //if not do all added
        for (Region r : currentRegions) {


            // A region present now but not yet entered is recorded as entered and queued for an
            // enter notice.
            if (regionExists(r, regionsEntered) == -1) {
                //add
                regionsEntered.add(r);
                notifyEnter.add(r);

                Logger.LOG("RegionDebug", "regionsEntered added");
            }
        }
        Logger.LOG("RegionDebug", "regionsEntered size = " + regionsEntered.size());
        //check if entered regions still exist on the current list
        //if not remove from entered
        for (int r = 0; r < regionsEntered.size(); r++) {
            Region t = regionsEntered.get(r);
            if (regionExists(t, currentRegions) == -1) {

                regionsEntered.remove(r);
                notifyRemoved.add(t);

                Logger.LOG("RegionDebug", "notifyRemoved");

            }

        }
        // The monitoring broadcast is sent only when something changed; each notice list is copied
        // into an ArrayList so the bundle can hold it as a Serializable.
        if (notifyEnter.size() > 0 || notifyRemoved.size() > 0) {
            Logger.LOG("RegionDebug", "Update Available");
            Bundle b = new Bundle();

            if (notifyEnter.size() > 0) {
                ArrayList<Region> arrayList = new ArrayList<>();
                for (Region r:notifyEnter) {
                    arrayList.add(r);
                }
                b.putSerializable(EXTRA_LIST_NOTIFY_ADD, arrayList);
                Logger.LOG("RegionDebug", "notifyEnter size = " + notifyEnter.size());
            }
            if (notifyRemoved.size() > 0)
            {
                ArrayList<Region> arrayList = new ArrayList<>();
                for (Region r:notifyRemoved) {
                    arrayList.add(r);
                }
                b.putSerializable(EXTRA_LIST_NOTIFY_REMOVE, arrayList);
                Logger.LOG("RegionDebug", "notifyRemoved size = " + notifyRemoved.size());
            }
                //pass to monitoring intent
                monitoringIntent.putExtras(b);
                BroadcastIntent(monitoringIntent);


        }

    }

    /**
     * Returns the index of the first region whose UUID, major, minor and name all match, where a
     * field matches when both are null or equal by equals; returns -1 when none match or the list
     * is empty.
     */
    private int regionExists(Region region, List<Region> regionsEntered) {
        int index = -1;
        for (int i = 0; i < regionsEntered.size(); i++) {
            Region item = regionsEntered.get(i);
            if ((item.getUuid() == null && region.getUuid() == null) || (item.getUuid() != null && item.getUuid().equals(region.getUuid())))
                if ((item.getMajor() == null && region.getMajor() == null) || (item.getMajor() != null && item.getMajor().equals(region.getMajor())))
                    if ((item.getMinor() == null && region.getMinor() == null) || (item.getMinor() != null && item.getMinor().equals(region.getMinor())))
                        if ((item.getName() == null && region.getName() == null) || (item.getName() != null && item.getName().equals(region.getName()))) {
                            index = i;
                            break;
                        }


        }
        Logger.LOG("RegionMonitoringBroadcast", "regionExists = " + index);
        return index;
    }

    /**
     * Array form: returns the index of the first element whose UUID, major, minor and name match
     * the region, or -1.
     */
    private int regionExists(Region region, Region[] currentRegions) {
        int index = -1;
        for (int i = 0; i < currentRegions.length; i++) {
            Region item = currentRegions[i];
            if ((item.getUuid() == null && region.getUuid() == null) || (item.getUuid().equals(region.getUuid())))
                if ((item.getMajor() == null && region.getMajor() == null) || (item.getMajor().equals(region.getMajor())))
                    if ((item.getMinor() == null && region.getMinor() == null) || (item.getMinor().equals(region.getMinor())))
                        if ((item.getName() == null && region.getName() == null) || (item.getName().equals(region.getName()))) {
                            index = i;
                            break;
                        }

        }
        return index;
    }


    /**
     * Broadcasts go through LocalBroadcastManager, so only receivers registered with it in the
     * same process get them.
     */
    private void BroadcastIntent(Intent intent) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }


    /**
     * Legacy API path, used below API 21: needs isReady and the adapter set by initialize, and
     * reports results to mLeScanCallback.
     */
    public void startScanOLD() {


        if (!isReady()) {
            return;
        }

        if (mBluetoothAdapter != null)
        {
            mBluetoothAdapter.startLeScan(mLeScanCallback);
        }
        else
            Log.d(TAG, "BluetoothAdapter is null.");

    }

    /**
     * Starts a scan with the settings and callback made by initialize; results arrive in
     * mScanCallback.
     */
    public void startScanNewAPI() {


        if (!isReady()) {
            return;
        }

        if (mLEScanner != null)
        {
            mLEScanner.startScan(filters, settings, mScanCallback);
        }
        else
            Log.d(TAG, "mLEScanner is null.");

    }

    /**
     * Stops the scan started with the same mScanCallback; exceptions from the scanner are printed
     * and swallowed, so a stop never throws to its caller.
     */
    private void stopScanNewAPI() {

        try {
            if (mLEScanner != null) {

                mLEScanner.stopScan(mScanCallback);
                Log.d(TAG, "FromService StopLE New");
            } else Log.d(TAG, "mLEScanner is null.");


        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Only resets the watchdog flag and marks scanning; the radio is not touched.
     */
    void startScanning() {


        BeaconReceviedin5s = false;

        scanning = true;
    }


    /**
     * Thread-based duty cycle: while scanning, it either keeps the scan on and checks each second
     * for a stop (onTime equal to ONN_TIME_ALWAYS), or runs onTime ms on and offTime ms off,
     * checking scanning between steps. An exception in one cycle is printed and the loop goes on.
     */
    public void temp() {
        new Thread(new Runnable() {

            public void run() {
                while (scanning) {

                    try {
                        Logger.LOG("SCAN CYCLE", "Thread  started ");
                        if (onTime == ONN_TIME_ALWAYS) {
                            startScan();
                            while (onTime == ONN_TIME_ALWAYS) {
                                delay_ms(1000);
                                Logger.LOG("SCAN CYCLE", "ACTIVE FOR " + onTime + "ms id=");
                                if (!scanning) {
                                    stopScan();
                                    Logger.LOG("SCAN CYCLE", "Thread  stopped ");
                                    return;
                                }
                            }

                        } else {
                            startScan();
                            Logger.LOG("SCAN CYCLE", "ACTIVE FOR " + onTime + "ms id=");
                            if (!scanning) {
                                stopScan();
                                return;
                            }

                            delay_ms(onTime);


                            stopScan();
                            Logger.LOG("SCAN CYCLE", "NOT  FOR " + offTime + "ms id=");

                            if (!scanning) {
                                stopScan();
                                return;
                            }


                            delay_ms(offTime);
                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                stopScan();
                Logger.LOG("SCAN CYCLE", "scanThread stopped ");


            }
        }).start();
    }


    /**
     * Creates the ScanThread on first call and starts it; calling start again on the same started
     * thread throws IllegalThreadStateException.
     */
    void startScanWithDuration(int ontime, int offTime) {

        if (scanThread == null) {

            scanThread = new ScanThread();


        }

        scanThread.start();


    }

    /**
     * While scanning, restarts the scan every delay plus 1,000 ms: stop, wait 1 s, start, wait
     * delay. Timeout30s is reset after each cycle in which an advertisement arrived, and also when
     * it reports expiry.
     */
    void startScanForceRestart(final int delay) {

        final Timeout Timeout30s = new Timeout();
        Timeout30s.setTime(30 * 1000);
        Timeout30s.reset();
        new Thread(new Runnable() {
            @Override
            public void run() {
                startScan();
                delay_ms(delay);
                while (scanning) {

                    stopScan();
                    delay_ms(1000);
                    startScan();
                    delay_ms(delay);

                    if (BeaconReceviedin5s == false) {

                        if (Timeout30s.isTimeout()) {
                            Timeout30s.reset();

                        }

                    } else {
                        Timeout30s.reset();

                    }
                    BeaconReceviedin5s = false;

                }

                stopScan();


            }
        }).start();


    }

    /**
     * Watchdog loop that checks every 5 s: if no advertisement set the flag, the scan is restarted
     * with a 200 ms gap, or with a 500 ms gap once Timeout30s has expired, after which the timeout
     * is reset. A cycle with traffic only resets the timeout.
     */
    void startScanGenral() {

        final Timeout Timeout30s = new Timeout();
        Timeout30s.setTime(30 * 1000);
        Timeout30s.reset();
        new Thread(new Runnable() {
            @Override
            public void run() {
                startScan();
                delay_ms(5000);
                while (scanning) {

                    if (BeaconReceviedin5s == false) {

                        if (Timeout30s.isTimeout()) {
                            Logger.LOG("BLE_SCAN_B", "reset");
                            stopScan();
                            delay_ms(500);
                            startScan();
                            Timeout30s.reset();

                        } else {

                            stopScan();
                            delay_ms(200);
                            startScan();

                        }


                    } else {
                        Timeout30s.reset();

                    }
                    BeaconReceviedin5s = false;
                    delay_ms(5000);
                }

                stopScan();


            }
        }).start();


    }

    /**
     * Scanner result path: the device, raw record bytes and RSSI go to parse_broadcast on a new
     * thread; unlike the legacy path, it does not set BeaconReceviedin5s.
     */
    private void broadcastOnDeviceFound(final ScanResult result) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                parse_broadcast(result.getDevice(), result.getScanRecord().getBytes(), result.getRssi());
            }
        }).start();


    }

    private void stopScanOLD() {
        try {
            if (mBluetoothAdapter != null) {
                mBluetoothAdapter.stopLeScan(mLeScanCallback);
                Log.d(TAG, "FromService StopLE");
            } else Log.d(TAG, "BluetoothAdapter is null.");
        }catch(Exception e){
            e.printStackTrace();
        }

    }

    /**
     * Chooses the scanner API by SDK level, the same split initialize uses.
     */
    private void stopScan() {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            stopScanNewAPI();
        } else {
            stopScanOLD();
        }
    }

    public void startScan() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            startScanNewAPI();
        } else {
            startScanOLD();
        }
    }

    /**
     * Binder returned to clients; its only method, connect, answers true.
     */
    public class ServiceBinder extends Binder {

        public boolean connect() {
            return true;
        }
    }

    /**
     * Order of shutdown: flags and threads are told to stop, queued handler work is dropped so no
     * start runs afterwards, then the radio is stopped and the adapter and legacy callback
     * references are released.
     */
    @Override
    public void onDestroy() {
        Logger.LOG("OnDestory", "stopScan();");
        scanning = false;
        if (regionMonitoring != null) regionMonitoring.stopThread();
        if (mHealthMonitoring != null) mHealthMonitoring.stopMonitoring();
        scanHandler.removeCallbacksAndMessages(null);
        stopScan();
        mBluetoothAdapter = null;
        mLeScanCallback = null;


        stopSelf();
        super.onDestroy();
    }

    /**
     * Turns Bluetooth off and back on with 500 ms waits, since enable and disable only request a
     * state change and return at once.
     */
    private void resetBluetooth() {

        disableBT();//BlueToothReset
        delay_ms(500);
        enableBT();

        Logger.LOG(TAG, "BluetoothReset");
        delay_ms(500);
    }

    /**
     * Interruptions are printed and swallowed, so the delay may end early without the caller
     * knowing.
     */
    private void delay_ms(int ms) {

        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

    }


    /**
     * Set to five minutes in onCreate; field initializers run before onCreate, so the object
     * exists by then.
     */
    private Timeout FiveMinTimeout = new Timeout();

    /**
     * With the default 30,000 ms age, a beacon stamped at 10,000 is removed by any pass after
     * 40,000.
     */
    private void removeoldbeacons() {
        for (iBeacon b : beaconMap.values()) {

            if (System.currentTimeMillis() > (b.getTimeStamp() + region_age_time)) {
                beaconMap.removeConcurrent(b.getMacAddress());
            }
        }

    }


    /**
     * Legacy scan callback used by startScanOLD; it only forwards to the device overload of
     * broadcastOnDeviceFound.
     */
    BluetoothAdapter.LeScanCallback mLeScanCallback =
            new BluetoothAdapter.LeScanCallback() {

                @Override
                public void onLeScan(final BluetoothDevice device, int rssi, byte[] scanRecord) {
                    broadcastOnDeviceFound(device, scanRecord, rssi);
                }

            };

    /**
     * Created lazily by startScanWithDuration.
     */
    private ScanThread scanThread = null;

    /**
     * Null until a start, a scan-time update or a restore sets them; ACTION_START_SCANNING fills
     * in defaults before the handler cycle reads them.
     */
    private Integer onTime = null, offTime = null;

    /**
     * Same cycle as temp, run as a named thread whose id appears in the logs.
     */
    class ScanThread extends Thread {
        boolean forceStop = false;

        public void stopThread() {
            forceStop = true;
        }

        public void run() {

            while (scanning) {

                try {

                    Logger.LOG("SCAN CYCLE", "Thread " + getId() + " started ");
                    // In continuous mode the inner loop keeps the radio on and leaves only when
                    // onTime changes, returning to the outer cycle, or when scanning is cleared,
                    // stopping the scan and returning.
                    if (onTime == ONN_TIME_ALWAYS) {
                        startScan();
                        while (onTime == ONN_TIME_ALWAYS) {
                            delay_ms(1000);
                            Logger.LOG("SCAN CYCLE", "ACTIVE FOR " + onTime + "ms id=" + getId());
                            if (!scanning) {
                                stopScan();
                                Logger.LOG("SCAN CYCLE", "Thread " + getId() + " stopped ");
                                return;
                            }
                        }

                    } else {
                        startScan();
                        Logger.LOG("SCAN CYCLE", "ACTIVE FOR " + onTime + "ms id=" + getId());
                        if (!scanning) {
                            stopScan();
                            return;
                        }

                        delay_ms(onTime);


                        stopScan();
                        Logger.LOG("SCAN CYCLE", "NOT  FOR " + offTime + "ms id=" + getId());

                        if (!scanning) {
                            stopScan();
                            return;
                        }
                        delay_ms(offTime);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            stopScan();
            Logger.LOG("SCAN CYCLE", "scanThread stopped "+getId());
            return;
        }
    }

    /**
     * Fetches the default adapter if none is held; enable only requests the change.
     */
    private void enableBT() {
        if (mBluetoothAdapter == null) {
            mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        }
        if (!mBluetoothAdapter.isEnabled()) {
            mBluetoothAdapter.enable();
        }

    }

    private boolean isBTEnabled() {
        if (mBluetoothAdapter == null) {
            mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        }
        return mBluetoothAdapter.isEnabled();
    }

    private void disableBT() {
        if (mBluetoothAdapter == null) {
            mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        }
        if (mBluetoothAdapter.isEnabled()) {
            mBluetoothAdapter.disable();
        }
    }

    /**
     * Created on first use by either method below and then reused.
     */
    private OwnBeacnLookup ownBeaconStorage;

    private boolean isOwnBeacon(String MAC) {
        if (ownBeaconStorage == null)
            ownBeaconStorage = new OwnBeacnLookup(getApplicationContext());

        return ownBeaconStorage.isOwnBeacon(MAC);


    }

    private void addOwnBeacon(String MAC) {
        if (ownBeaconStorage == null)
            ownBeaconStorage = new OwnBeacnLookup(getApplicationContext());

        ownBeaconStorage.addOwnBeacon(MAC);


    }

    /**
     * Battery health loop: waits until a persisted wake time, runs a 10 s legacy scan that records
     * each cBeacon's battery voltage, stores the readings and repeats. A pass does nothing while a
     * regular scan is on.
     */
    class HealthMonitoring extends Thread {

        /**
         * Cleared by stopMonitoring; checked at the top of each loop and after the wait, not
         * during it.
         */
        boolean isRunning = true;
        /**
         * Default 21,600,000 ms, which is 6 hours; replaced through setSleepTime.
         */
        long sleepTime = 21600000;
        /**
         * Readings of the current pass keyed by MAC, so repeats keep the latest voltage; replaced
         * with an empty map at the start of each pass.
         */
        private ReadWriteLockedMap<String, BeaconBatteryModel> beaconBattery = new ReadWriteLockedMap<>();

        public void stopMonitoring() {
            Logger.LOG("HealthMonitoring", "isRunning=false;");
            isRunning = false;

        }


        /**
         * Clamps to minMonitoringInterval: asking for 600,000 ms stores and returns 1,800,000 ms,
         * while 7,200,000 ms is kept as is.
         */
        public long setSleepTime(long sleepTime) {
            if (sleepTime < minMonitoringInterval)
                this.sleepTime = minMonitoringInterval;
            else
                this.sleepTime = sleepTime;

            return this.sleepTime;
        }

        @Override
        public void run() {

            Looper.prepare();
            long sleepFinishTime;
            while (isRunning) {
                Logger.LOG("HealthMonitoringThread", "Start");

                if (!scanning) {
                    beaconBattery = new ReadWriteLockedMap<>();

                    ScanServiceState state = ScanServiceState.getServiceState(getApplicationContext());
                    // The wake time is persisted, so a restarted service continues the remaining
                    // wait instead of a full interval. A wake time already passed does not trigger
                    // an immediate scan: the wait restarts from now, so with 6 hours the next scan
                    // is 21,600,000 ms away.
                    long loadedAwokenTime = state.getAwokenTime();
                    if (System.currentTimeMillis() > loadedAwokenTime) {
                        Logger.LOG("HealthMonitoringThread","loadedAwokenTime < current");
                        loadedAwokenTime = System.currentTimeMillis() + sleepTime;
                        state.setAwokenTime(loadedAwokenTime);
                    }
                    ScanServiceState.saveServiceState(state,getApplicationContext());
                    sleepFinishTime = loadedAwokenTime;


                    long sleepUntil = (sleepFinishTime - System.currentTimeMillis());
                    Logger.LOG("HealthMonitoringThread", "Sleeping for " + sleepUntil);
                    LogOnFile("HealthMonitoringThread Sleeping for "+ sleepUntil ,HEALTH_THREAD_LOG_FILE);

                    LogOnFile("Sleep Start" ,HEALTH_THREAD_LOG_FILE);
                    // Polls in 5,000 ms steps, so the pass starts up to 5 s after the wake time,
                    // and a stop request is not seen until the wait ends.
                    while (System.currentTimeMillis() < sleepFinishTime) {
                        LogOnFile("While delay 1000",HEALTH_THREAD_LOG_FILE);
                        sleepFor(1000 * 5);
                    }
                    LogOnFile("Sleep END" ,HEALTH_THREAD_LOG_FILE);


                    Logger.LOG("HealthMonitoringThread", "Awoken");
                    LogOnFile("HealthMonitoringThread Awoken",HEALTH_THREAD_LOG_FILE);
                    // A regular scan started during the wait, or a stop request, cancels this
                    // pass.
                    if (!scanning && isRunning) {


                        /* -----------------------------------------------------
                                 	    Turn on BT if not on
                             ------------------------------------------------------*/
                        boolean btOnAlready = isBTEnabled();
                        // isBTEnabled above also stores the default adapter in mBluetoothAdapter,
                        // which the startScan and stopScan below need; the earlier state is kept
                        // so Bluetooth is turned off again only if this pass turned it on.
                        if (!btOnAlready)
                            enableBT();


                        // Gives a just-enabled adapter time to come up before scanning.
                        sleepFor(500);
                        /* -----------------------------------------------------
                                                 start Scan
                         ------------------------------------------------------*/
                        startScan();


                        // Ten seconds of scanning; results come from the inner legacy callback
                        // into beaconBattery.
                        sleepFor(1000 * 10);//wait for 10s
                        stopScan();


                        /* -----------------------------------------------------
                                                 Turn off BT
                         ------------------------------------------------------*/
                        if (!btOnAlready)
                            disableBT();

                        Logger.LOG("HealthMonitoringThread", "ListSize: " + beaconBattery.size());
                        // Readings are stored after Bluetooth is restored; a pass that found
                        // nothing still calls the insert with an empty collection.
                        DBOperations.getDbInterface(getApplicationContext()).addBeaconHealthScanRecords(beaconBattery.values());
                        Logger.LOG("DbDebug", "Inserting Scan records" + beaconBattery.size());
                        LogOnFile("Beacons found = " + beaconBattery.size(),HEALTH_THREAD_LOG_FILE);
                        postHealthStatus();

                    } else
                        Logger.LOG("HealthMonitoringThread", "Exit 1");


                }
                else
                    Logger.LOG("HealthMonitoringThread", "Exit due to Active scanning");

                Logger.LOG("HealthMonitoringThread", "loop Finish");
            }

            Logger.LOG("HealthMonitoringThread", "Thread Finish");
        }

        public boolean isRunning() {
            return isRunning;
        }


        private void sleepFor(long timeInMilli) {
            try {
                Thread.sleep(timeInMilli);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        /**
         * Legacy scan with this thread's own callback, so results go to beaconBattery instead of
         * parse_broadcast.
         */
        public void startScan() {

            if (!isReady()) {
                return;
            }
            if (mBluetoothAdapter != null)
                mBluetoothAdapter.startLeScan(mLeScanCallback);
            else Log.d(TAG, "BluetoothAdapter is null.");

        }

        public void stopScan() {

            if (mBluetoothAdapter != null)
                mBluetoothAdapter.stopLeScan(mLeScanCallback);
            else Log.d(TAG, "BluetoothAdapter is null.");
        }


        private BluetoothAdapter.LeScanCallback mLeScanCallback =
                new BluetoothAdapter.LeScanCallback() {

                    @Override
                    public void onLeScan(final BluetoothDevice device, final int rssi,
                                         final byte[] scanRecord) {
                        Logger.LOG(TAG,"Health Monitoring "+device.getName()+" "+device.getAddress());
                        // a VeltaFen tag's cBeacon frame carries its battery voltage
                        CBeacon cbeacon = BeaconBuilder.buildCbeacon(device.getAddress(), device.getName(), rssi, scanRecord);
                        // Only records the builder recognizes as cBeacons are kept, one model per
                        // MAC, stamped with the current time.
                        if (cbeacon != null) {
                            BeaconBatteryModel model = new BeaconBatteryModel();
                            model.setMAC(cbeacon.getMAC());
                            model.setBatteryVoltage(cbeacon.getGetBatteryVoltage());
                            model.setTimeMS(System.currentTimeMillis());
                            beaconBattery.put(cbeacon.getMAC(), model);
                        }
                    }

                };
    }
    /**
     * Set by the type 102 start; the thread's cleanup compares itself against it.
     */
    private RegionMonitoringThread regionMonitoring;
    /**
     * True while the handler cycle has the radio started; lets continuous mode call startScan only
     * once, and is reset by each handler stop.
     */
    private boolean realScanning=false;
    /**
     * One half of the handler cycle. In timed mode it starts the radio and posts stopScan after
     * onTime; with onTime 2,000 and offTime 1,000 the radio is on 2 s of every 3 s. In continuous
     * mode it starts the radio once, then only reposts stopScan after 1,000 ms, so the runnables
     * tick every second without restarting the radio.
     */
    private Runnable startScan = new Runnable() {
        @Override
        public void run() {

            if (onTime!=ONN_TIME_ALWAYS)//ON/OFF
            {
                startScan();//start scan call -ASYNC
                realScanning=true;
                Logger.LOG("SCAN CYCLE", "Scanning for " + onTime);
                scanHandler.postDelayed(stopScan, onTime);
            }
            else //ALWAYS
            {
                if(!realScanning)//Calling start Once
                {
                    startScan();//start scan call -ASYNC
                    realScanning=true;

                    Logger.LOG("SCAN CYCLE", "Not Scanning for " + offTime);
                }
                scanHandler.postDelayed(stopScan, 1000);
            }


        }
    };
    /**
     * The other half: in timed mode it stops the radio and posts startScan after offTime, where an
     * offTime of 0 restarts at once. In continuous mode it leaves the radio on and only posts
     * startScan after 1,000 ms.
     */
    private Runnable stopScan = new Runnable() {
        @Override
        public void run() {

            if (onTime!=ONN_TIME_ALWAYS)
            {
                stopScan();//STOP scan call -ASYNC
                realScanning=false;
                Logger.LOG("SCAN CYCLE", "Not Scanning for " + offTime);
                scanHandler.postDelayed(startScan, offTime);
            }
            else//ALWAYS
            {
                scanHandler.postDelayed(startScan, 1000);
            }
        }
    };
    private void postHealthStatus() {

    }

    private void LogOnFile(String  msg,String fileName) {
        if(!Logger.LOG_ENABLED)
            return;
    }

    /**
     * Calls BroadCastMonitoringInfo about once a second until stopThread; an exception in a pass
     * is printed and the loop goes on.
     */
    class RegionMonitoringThread extends Thread
    {
        /**
         * Set in start before the thread runs, so isRunning is true as soon as start returns.
         */
        boolean running = false;

        public void run() {
            Logger.LOG("RegionMonitoring123", "Thread Start");
            while (running) {
                try {

                    BroadCastMonitoringInfo();
                    Thread.sleep(1000);
                    Logger.LOG("RegionMonitoring123", "Loop End");
                }
                catch (InterruptedException e)
                {
                    e.printStackTrace();
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
            }

            //----clear scan cycle cache, unless a newer start has replaced this thread: the stop
            // handler has cleared it then, and the lists already hold the new scan's regions
            if (regionMonitoring != this) return;
            beaconMap.clear();
            cbeacons.clear();
            eddystoneTLM.clear();
            regionsEntered.clear();
            regions = new ArrayList<>();
            notifyEnter.clear();
            notifyRemoved.clear();
            loggs.clear();
            Logger.LOG("RegionMonitoring123", "Thread End");
        }



        /**
         * Takes effect after the current pass and sleep, up to about one second later.
         */
        public void stopThread() {
            running=false;

        }

        @Override
        public void start() {
            running=true;
            super.start();
        }

        public boolean isRunning() {
            return running;
        }
    }
}
