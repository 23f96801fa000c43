/*
 * Runs as an Android Service that opens a GATT connection to one beacon and reads or writes its
 * settings through the config service and, when present, a UART service. onStartCommand takes the
 * device and a four-byte key from the start intent. A client binds, calls ServiceBinder.connect,
 * and waits for onServicesDiscovered to cache each characteristic and switch on UART
 * notifications. Every result, state change and error goes back to the app as a
 * LocalBroadcastManager intent rather than a return value. Reads chain from one callback to the
 * next, and queued writes go out one at a time from onCharacteristicWrite. The binder and the GATT
 * callback share the cached characteristics, mConnectionState, the write queue, writeInProgress
 * and RECONNECT.
 */
package veltafen.SDK.Service;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Parcel;
import android.os.ParcelUuid;
import android.os.Parcelable;
import android.util.Log;
import android.util.Pair;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import veltafen.SDK.Configuration.CorebluiBeaconCharacteristic;
import veltafen.SDK.Utils.GattUtils;
import veltafen.SDK.Utils.Logger;
import veltafen.SDK.Utils.Utlis;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.UUID;

/**
 * Service providing all communications with the Corebluid Beacon
 */
public final class VeltafenBeaconService extends Service {

    /**
     * Action strings for the local broadcasts this service sends; receivers register an
     * IntentFilter for the ones they need.
     */
    public final static String ACTION_GATT_ERROR = "gistic.veltafen.SDK.ACTION_GATT_ERROR";
    public final static String ACTION_STATE_CHANGED = "gistic.veltafen.SDK.ACTION_STATE_CHANGED";
    /**
     * The same key serves several payloads: the start intent carries the BluetoothDevice under it,
     * and the state, error, RSSI, TX power, interval, voltage and UUID broadcasts put their single
     * value under it.
     */
    public final static String EXTRA_DATA = "gistic.veltafen.SDK.EXTRA_DATA";
    public final static String ACTION_UUID_READY = "gistic.veltafen.SDK.ACTION_UUID_READY";
    public final static String ACTION_MAJOR_MINOR_READY = "gistic.veltafen.SDK.ACTION_MAJOR_MINOR_READY";
    public final static String EXTRA_MINOR = "gistic.veltafen.SDK.EXTRA_MINOR";
    public final static String EXTRA_MAJOR = "gistic.veltafen.SDK.EXTRA_MAJOR";
    public final static String ACTION_RSSI_READY = "gistic.veltafen.SDK.ACTION_RSSI_READY";
    public final static String ACTION_TX_POWER_READY = "gistic.veltafen.SDK.ACTION_TX_POWER_READY";
    public final static String ACTION_INTERVAL_READY = "gistic.veltafen.SDK.ACTION_INTERVAL_READY";
    public final static String ACTION_UART_DATA_SENT = "gistic.veltafen.SDK.ACTION_UART_DATA_SENT";
    public final static String ACTION_UART_DATA_RCVD = "gistic.veltafen.SDK.ACTION_UART_DATA_RCVD";
    public final static String EXTRA_DATA_UART_DATA = "gistic.veltafen.SDK.EXTRA_DATA_UART_DATA";
    public final static String EXTRA_INTERVAL = "gistic.veltafen.SDK.EXTRA_INTERVAL";
    public final static String EXTRA_TX = "gistic.veltafen.SDK.EXTRA_TX";
    public final static String EXTRA_RSSI = "gistic.veltafen.SDK.EXTRA_DATA_RSSI";
    public final static String ACTION_COMBINE_DATA_READY = "gistic.veltafen.SDK.ACTION_COMBINE_DATA_READY";
    public final static String ACTION_VOLTAGE_READY = "gistic.veltafen.SDK.ACTION_VOLTAGE_READY";
    public final static String ACTION_TAG_INFO_READY = "gistic.veltafen.SDK.ACTION_TAG_INFO_READY";
    public final static String ACTION_AUTHUNTICATION_READY = "gistic.veltafen.SDK.ACTION_AUTHUNTICATION_READY";
    public final static String ACTION_CONNECTABLE_TIME_READY = "gistic.veltafen.SDK.ACTION_CONNECTABLE_TIME_READY";
    public final static String ACTION_WRITE_DONE = "gistic.veltafen.SDK.ACTION_WRITE_DONE";
    public final static String ACTION_UPDATE_AVAILABLE = "gistic.veltafen.SDK.ACTION_UPDATE_AVAILABLE";
    public final static String ACTION_UUID_READY_STRING = "gistic.veltafen.SDK.ACTION_UUID_READY_STRING";

    /**
     * Sent in the EXTRA_DATA slot of ACTION_GATT_ERROR, the same slot that carries GATT status
     * codes from the callbacks, when the device lacks the config service or every config
     * characteristic.
     */
    public static final int ERROR_UNSUPPORTED_DEVICE = -1;
    public final static String EXTRA_DATA_CONNECTABLE_TIME = "gistic.veltafen.SDK.EXTRA_DATA_CONNECTABLE_TIME";
    public final static String EXTRA_DATA_UUID_STRING = "gistic.veltafen.SDK.EXTRA_UUID_STRING";
    public static final String ACTION_DONE = "gistic.veltafen.SDK.ACTION_DONE";
    /**
     * Holds the same string as EXTRA_DATA, so the voltage that broadcastBatteryVoltage stores
     * under EXTRA_DATA can be read with either constant.
     */
    public static final String EXTRA_DATA_VOLTAGE = "gistic.veltafen.SDK.EXTRA_DATA";
    public static final String EXTRA_DATA_TAG_INFO = "gistic.veltafen.SDK.DATA_TAG_INFO";
    public static final String EXTRA_DATA_UPDATE_INFO = "gistic.veltafen.SDK.EXTRA_DATA_UPDATE_INFO";

    public static final String EXTRA_AUTHENTICATION_KEY = "gistic.veltafen.SDK.EXTRA_AUTHENTICATION_KEY";
    public static final String EXTRA_DATA_AUTHUNTICATION = "gistic.veltafen.SDK.EXTRA_DATA_AUTHUNTICATION";
    private static final int MAX_PACKET_SIZE = 20;
    /**
     * Milliseconds the write chain in onCharacteristicWrite waits before it sends the next queued
     * characteristic.
     */
    private static final int CHARACTERISTIC_WRITE_DELAY = 2000;

    /**
     * Taken from the system BluetoothManager in initialize; connect returns false while it is
     * null.
     */
    private BluetoothAdapter mAdapter;
    /**
     * Set from the start intent in onStartCommand and cleared in onDestroy; connect, reconnect and
     * the reconnect branch of the GATT callback all open connections to it.
     */
    private BluetoothDevice mBluetoothDevice;
    /**
     * The live GATT client. It is null before connect and is reset to null once a disconnect has
     * been handled, or when the "dc" broadcast arrives.
     */
    private BluetoothGatt mBluetoothGatt;
    private BluetoothGattService mBluetoothGattService;

    final static String VENUS_EXT_ANTENNA = "Venus Ext Antenna";
    final static String VENUS_CHIP_ANTENNA = "Venus Chip antenna";
    final static String MERCURY_PCB_ANTENNA = "Mercury PCB antenna";
    final static String MERCURY_PCB_ANTENNA_2 = "Mercury PCB antenna";
    final static String MERCURY_PCB_ANTENNA_BH = "Mercury PCB antenna BH";
    final static String MERCURY_PCB_ANTENNA_3 = "Mercury PCB antenna";
    final static String MERCURY_CHIP_ANTENNA = "Mercury Chip antenna";
    final static String NORDIC_EVALUATION_KIT = "Nordic Evaluation kit";
    final static String NORDIC_BEACON_KIT = "Nordic Beacon kit";
    static final String VeltaFen = "VeltaFen"; ;
    /**
     * In this file it serves only as the log tag for a failed close in the disconnect branch of
     * onConnectionStateChange.
     */
    private static final String TAG = "UpdateService";

    //list of all available service and characteristic available in the VeltaFen
    private static final UUID CONFIG_SERVICE_UUID = new UUID(-7684806573819759190L, -6875724801706301267L);
    /**
     * Each config characteristic UUID shares the low 64 bits of the service UUID.
     * onServicesDiscovered looks each one up in the config service and caches the result, which
     * stays null when the device lacks it.
     */
    private static final UUID CONFIG_UUID_CHARACTERISTIC_UUID = new UUID(-7684806569524791894L, -6875724801706301267L);
    private static final UUID CONFIG_RSSI_CHARACTERISTIC_UUID = new UUID(-7684806565229824598L, -6875724801706301267L);
    private static final UUID CONFIG_MAJOR_MINOR_CHARACTERISTIC_UUID = new UUID(-7684806560934857302L, -6875724801706301267L);
    private static final UUID CONFIG_INTERVAL_CHARACTERISTIC_UUID = new UUID(-7684806556639890006L, -6875724801706301267L);
    private static final UUID CONFIG_TX_POWER_CHARACTERISTIC_UUID = new UUID(-7684806552344922710L, -6875724801706301267L);
    private static final UUID CONFIG_CONNECTABLE_TIMEOUT_UUID = new UUID(-7684806548049955414L, -6875724801706301267L);
    private static final UUID CONFIG_SECURITY_CODE_UUID = new UUID(-7684806543754988118L, -6875724801706301267L);
    private static final UUID CONFIG_BATTERY_VOLTAGE_UUID = new UUID(-7684806539460020822L, -6875724801706301267L);// voltage
    private static final UUID CONFIG_TAG_INFO_UUID = new UUID(-7684806535165053526L, -6875724801706301267L);
    private static final UUID CONFIG_LED_BUZZER_UUID = new UUID(-7684806530870086230L, -6875724801706301267L);

    // Services
    private static final UUID UART_SERVICE_UUID = UUID.fromString("6E400001-B5A3-F393-E0A9-E50E24DCCA9E");
    // Characteristics
    private static final UUID UART_RX_CHARACTERISTIC_UUID = UUID.fromString("6E400002-B5A3-F393-E0A9-E50E24DCCA9E");
    /**
     * Notifications on this characteristic arrive in onCharacteristicChanged. The RX
     * characteristic is the one the app writes UART data to.
     */
    private static final UUID UART_TX_CHARACTERISTIC_UUID = UUID.fromString("6E400003-B5A3-F393-E0A9-E50E24DCCA9E");


    //all characteristics available on VeltaFen
    private BluetoothGattCharacteristic mUuidCharacteristic;
    /**
     * Filled in onServicesDiscovered. The getters below read the value Android last cached on
     * these objects from a read or a setValue, so they do not query the device.
     */
    private BluetoothGattCharacteristic mMajorMinorCharacteristic;
    private BluetoothGattCharacteristic mRssiCharacteristic;
    private BluetoothGattCharacteristic mTxPowerCharacteristic;
    private BluetoothGattCharacteristic mIntervalCharacteristic;
    private BluetoothGattCharacteristic mLedBuzzerCharacteristic;
    private BluetoothGattCharacteristic mConnectableTimeoutCharacteristic;
    private BluetoothGattCharacteristic mSecurityCodeCharacteristic;
    private BluetoothGattCharacteristic mBatteryVoltageCharacteristic;
    private BluetoothGattCharacteristic mTagInfoCharacteristic;
    /**
     * The UART write side: addTxCharacteristic sets its value, and a finished write to it is
     * reported as ACTION_UART_DATA_SENT.
     */
    private BluetoothGattCharacteristic mRXCharacteristic;
    /**
     * The UART notify side: notifications are switched on for it during discovery.
     */
    private BluetoothGattCharacteristic mTXCharacteristic;

    /**
     * Created in onCreate, so its runnables run on the thread that created the service. It drives
     * the disconnect timeout, the delayed reconnects and the spacing of the write chain.
     */
    private Handler mHandler;
    /**
     * Holds one of the STATE_ values. Apart from the first assignment in onCreate, it changes only
     * through setState, which also broadcasts it.
     */
    private int mConnectionState;
    private ServiceBinder mServiceBinder;

    /**
     * These numbers go out in ACTION_STATE_CHANGED as the EXTRA_DATA int, so receivers compare
     * against 0 to 4.
     */
    private final int STATE_DISCONNECTED = 0;
    private final int STATE_CONNECTING = 1;
    private final int STATE_DISCOVERING_SERVICES = 2;
    private final int STATE_CONNECTED = 3;
    private final int STATE_DISCONNECTING = 4;

    /**
     * Set by reconnect. When the disconnect callback sees it, it clears it and reconnects instead
     * of closing the service. The 1500 ms fallback in reconnect also connects while it is still
     * set.
     */
    private boolean RECONNECT = false;

    /**
     * Each value delivered to onReadRemoteRssi is appended here, whatever its status.
     */
    private ArrayList<Integer> rssiSamples = new ArrayList<Integer>();

    /**
     * Binder class for communicating from services
     */
    public class ServiceBinder extends Binder {

        /**
         * Returns false when the adapter or device is missing, and true when the link is already
         * up. Otherwise it starts an asynchronous connect and returns true, which means only that
         * the attempt began; the outcome arrives in onConnectionStateChange.
         */
        public boolean connect() {
            if (mAdapter == null) {
                logw("BluetoothAdapter not initialized or unspecified address.");
                return false;
            }
            if (mBluetoothDevice == null) {
                logw("Target device not specified. Start service with the BluetoothDevice set in EXTRA_DATA field.");
                return false;
            }
            // Only STATE_CONNECTED skips the connect. In the connecting or discovering states a
            // call goes on to start another connectGatt.
            if (mConnectionState == STATE_CONNECTED) {
                return true;
            }

            // Connect to remote device
            setState(STATE_CONNECTING);
            // autoConnect is false, so this is a direct connect attempt. All events for the new
            // client go to mGattCallback.
            mBluetoothGatt = mBluetoothDevice.connectGatt(VeltafenBeaconService.this, false, mGattCallback);

            return true;
        }

        /**
         * Returns at once when there is no client. Cleanup, meaning close, cache refresh and
         * stopSelf, happens in the disconnected branch of onConnectionStateChange.
         */
        public void disconnectAndClose() {

            if (mBluetoothGatt == null) {
                return;
            }

            setState(STATE_DISCONNECTING);

            try {
                mBluetoothGatt.disconnect();
            } catch (Exception e) {
                e.printStackTrace();
            }

            // If the stack has sent no disconnect callback within 1500 ms, the callback is invoked
            // by hand with STATE_DISCONNECTED so that cleanup still runs.
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // A real disconnect callback sets STATE_DISCONNECTED first, so this check
                    // stops cleanup from running twice.
                    if (mConnectionState == STATE_DISCONNECTING) {
                        try {
                            mGattCallback.onConnectionStateChange(mBluetoothGatt, BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_DISCONNECTED);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            }, 1500);
        }

        /**
         * Disconnects from the device and connects to it again.
         */
        public void reconnect() {
            // Does nothing without a client. The actual reconnect is done by the disconnect
            // callback, which sees RECONNECT.
            if (mBluetoothGatt == null) {
                return;
            }
            // Must be set before disconnect() so that the callback takes the reconnect branch:
            // refresh, close, then a new connectGatt after 1000 ms.
            RECONNECT = true;

            logMsg("mBluetoothGatt.disconnect()");
            try {
                mBluetoothGatt.disconnect();
            } catch (Exception e) {
                e.printStackTrace();
            }

            // Fallback for when no disconnect callback has cleared RECONNECT within 1500 ms: it
            // connects straight away on the existing device.
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (RECONNECT) {
                        logMsg("Manual Notify");
                        mBluetoothGatt = mBluetoothDevice.connectGatt(VeltafenBeaconService.this, false, mGattCallback);
                    }
                }
            }, 1500);
        }


        /**
         * Issues at most one read, choosing the first characteristic present in the order UUID,
         * major/minor, tag info, and returns true once one is requested. onCharacteristicRead then
         * carries on the chain, reading major/minor after the UUID and tag info after major/minor,
         * each only while it has no cached value.
         */
        public boolean read() {
            if (mBluetoothGatt == null) {
                return false;
            }

            if (mUuidCharacteristic != null) {
                try {
                    mBluetoothGatt.readCharacteristic(mUuidCharacteristic);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                return true;
            }

            if (mMajorMinorCharacteristic != null) {
                try {
                    mBluetoothGatt.readCharacteristic(mMajorMinorCharacteristic);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                return true;
            }

            if (mTagInfoCharacteristic != null) {
                try {
                    mBluetoothGatt.readCharacteristic(mTagInfoCharacteristic);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return true;
            }

            return false;
        }

        /**
         * Same choice as read, limited to UUID and then major/minor, but the read goes out 200 ms
         * later through readDelayed; true means only that it was scheduled.
         */
        public boolean readFirst() {
            if (mBluetoothGatt == null) {
                return false;
            }

            if (mUuidCharacteristic != null) {
                readDelayed(mUuidCharacteristic);
                return true;
            }

            if (mMajorMinorCharacteristic != null) {
                readDelayed(mMajorMinorCharacteristic);
                return true;
            }

            return false;
        }

        /**
         * new Handler() binds to the calling thread's Looper, so the caller must be on a Looper
         * thread. mBluetoothGatt is read when the runnable runs, not when it is scheduled.
         */
        private void readDelayed(final BluetoothGattCharacteristic mCharacteristic) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    try {
                        mBluetoothGatt.readCharacteristic(mCharacteristic);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }, 200);
        }

        /**
         * Blocks the current thread for the given time.
         *
         * @param time milliseconds
         */
        private void delay(int time) {
            // An interrupt is printed and the rest of the wait is skipped.
            try {
                Thread.sleep(time);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        /**
         * Writes the UUID right away and also queues it for writeAllCharacterstics.
         *
         * @param uuidT
         */
        public void adduuidCharacteristic(UUID uuidT) {
            // Packs the most significant half big-endian into bytes 0 to 7, the layout
            // decodeBeaconUUID reads back. For example, 0x0123456789ABCDEF gives bytes 01 23 45 67
            // 89 AB CD EF.
            byte[] bytes = new byte[16];
            for (int i = 0; i < 8; i++) {
                bytes[i] = (byte) ((uuidT.getMostSignificantBits() >>> 8 * (7 - i)) & 0xFF);
            }
            for (int i = 8; i < 16; i++) {
                bytes[i] = (byte) ((uuidT.getLeastSignificantBits() >>> 8 * (7 - i)) & 0xFF);
            }
            mUuidCharacteristic.setValue(bytes);
            try {
                mBluetoothGatt.writeCharacteristic(mUuidCharacteristic);
            } catch (Exception e) {
                e.printStackTrace();
            }
            // The queue holds the characteristic object itself, so any later setValue on it
            // changes what the queue will send.
            CharacteristicToWrite.add(mUuidCharacteristic);
        }

        /**
         * Returns silently when the UART service was not found. A finished write to RX broadcasts
         * ACTION_UART_DATA_SENT and returns before the queue logic, so it does not send the next
         * queued item.
         */
        public void addTxCharacteristic(byte[] value){
            if(mRXCharacteristic == null ){
                return;
            }
            mRXCharacteristic.setValue(value);
            CharacteristicToWrite.add(mRXCharacteristic);
        }

        /**
         * Queues the LED and buzzer state.
         *
         * @param ledOn
         * @param buzzerOn
         */
        public void addLedBuzzerCharacteristic(boolean ledOn, boolean buzzerOn){
                // Byte 0 is the LED and byte 1 the buzzer: 1 means on, and the array default of 0
                // means off. Example: ledOn true and buzzerOn false give 01 00.
                byte[] bytes = new byte[2];
                if(ledOn){
                    bytes[0] = 0x01;
                }
                if(buzzerOn){
                    bytes[1] = 0x01;
                }
                mLedBuzzerCharacteristic.setValue(bytes);
                CharacteristicToWrite.add(mLedBuzzerCharacteristic);
            }
            
        public void addFirmwareUpdateCharacteristic() {
            // 0xAAAA has two equal bytes, so the FORMAT_UINT16 byte order does not change what is
            // written: AA AA at offsets 0 and 1.
            mLedBuzzerCharacteristic.setValue (0xAAAA, BluetoothGattCharacteristic.FORMAT_UINT16, 0);
            CharacteristicToWrite.add(mLedBuzzerCharacteristic);
        }

        /**
         * Packs major, minor, rssi, interval, tx power and connectable time into one value and queues it.
         *
         * @param major
         * @param minor
         * @param rssi
         * @param txPower
         * @param interval
         * @param connectableTime
         */
        public void addcombineCharacteristic(int major, int minor, int rssi, int txPower, int interval, int connectableTime) {
            // Layout: majorHi, majorLo, minorHi, minorLo, rssi, interval, txPower,
            // connectableTime, with interval and txPower in the reverse of their parameter order.
            // Each single-byte field keeps the low 8 bits. Example: major 1000 and rssi -59 give
            // 03 E8 at offset 0 and C5 at offset 4.
            byte[] bytes = new byte[8];
            byte[] byteMajor = new byte[]{(byte) (major >> 8), (byte) (major)};
            byte[] byteMinor = new byte[]{(byte) (minor >> 8), (byte) (minor)};
            bytes[0] = byteMajor[0];
            bytes[1] = byteMajor[1];
            bytes[2] = byteMinor[0];
            bytes[3] = byteMinor[1];
            bytes[4] = (byte) rssi;
            bytes[5] = (byte) interval;
            bytes[6] = (byte) txPower;
            bytes[7] = (byte) connectableTime;


            // getCombineCharacterstics and parseNbroadcastData read this same 8-byte layout.
            mMajorMinorCharacteristic.setValue(bytes);
            CharacteristicToWrite.add(mMajorMinorCharacteristic);

        }

        /**
         * Affects only items still waiting; a write that has already gone out still completes and
         * reaches onCharacteristicWrite.
         */
        public void clearCharacteristicToWrite() {
            CharacteristicToWrite.clear();
        }

        public int getCharacteristicToWriteCount() {
            // Counts items that have not yet been sent; an item is removed from the list when its
            // write is issued, not when it completes.
            return CharacteristicToWrite.size();
        }

        //all characteristic will be added to list and will be written whenever this method is called
        public void writeAllCharacterstics() {

            // Starts the chain only. When no write is in flight, the first item is removed and
            // written on a new thread, and onCharacteristicWrite sends the rest one by one. While
            // writeInProgress is true nothing happens here, and items added now are picked up by
            // the running chain.
            if (CharacteristicToWrite.size() == 0) {
                return;
            }
            Thread writeAll = new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        if (writeInProgress == false) {
                            // The flag is set right after the item is taken, so a later call sees
                            // a write in flight and does not start a second chain.
                            BluetoothGattCharacteristic mToWrite = CharacteristicToWrite.remove(0);
                            writeInProgress = true;
                            mBluetoothGatt.writeCharacteristic(mToWrite);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
            writeAll.start();

        }

        /**
         * Major, minor, rssi, interval, tx power and connectable time from the cached value, plus the UUID.
         */
        public CorebluiBeaconCharacteristic getCombineCharacterstics() {


            // Decodes cached values only; it issues no read. It returns null until major/minor
            // holds 8 bytes and the UUID holds 16. Example: 03 E8 00 07 C5 0A 04 3C gives major
            // 1000, minor 7, rssi -59, interval 10, tx 4 and connectable time 60.
            byte[] bytes = mMajorMinorCharacteristic.getValue();
            byte[] uuidBytes = mUuidCharacteristic != null ? mUuidCharacteristic.getValue() : null;
            if (bytes == null || bytes.length < 8 || uuidBytes == null || uuidBytes.length < 16) {
                return null;
            }
            int major = decodeUInt16(bytes, 0);
            int minor = decodeUInt16(bytes, 2);
            // rssi, interval and tx are sign-extended, so an interval byte of 0xC8 reads as -56.
            // Only the connectable time is taken unsigned, from 0 to 255.
            byte rssi = bytes[4];
            byte interval = bytes[5];
            byte tx = bytes[6];
            int connectableTime = unsignedByteToInt(bytes[7]);
            UUID uuid = decodeBeaconUUID(mUuidCharacteristic);

            // The constructor takes uuid fourth and tx before interval, which is not the byte
            // order of the value.
            return new CorebluiBeaconCharacteristic(major, minor, (int) rssi, uuid, (int) tx, interval, connectableTime);
        }

        /**
         * @return returns uuid as UUID
         */
        public UUID getiBeaconUuid() {
            // Returns null when the characteristic is missing or its cached value has fewer than
            // 16 bytes, so decodeBeaconUUID never indexes past the end.
            if (mUuidCharacteristic != null) {
                BluetoothGattCharacteristic c = mUuidCharacteristic;
                if (c.getValue() == null || c.getValue().length < 16) {
                    return null;
                }
                return decodeBeaconUUID(c);
            } else {
                return null;
            }
        }

        /**
         * Callibrated RSSI
         *
         * @return
         */
        public Integer getiBeaconCalibRSSI() {
            // Returns the first cached byte as a signed value, so 0xC5 gives -59. After
            // setCalibratedRssi(-59), which stores C5 FF with the low byte first, this still gives
            // -59.
            if (mRssiCharacteristic != null) {
                BluetoothGattCharacteristic c = mRssiCharacteristic;
                byte[] bytes = c.getValue();
                if (bytes == null || bytes.length < 1) {
                    return null;
                }
                return (int) bytes[0];
            } else {
                return null;
            }
        }
        /**
         * First cached byte, sign-extended, so 0xFC gives -4. Returns null when there is no
         * characteristic or no value.
         */
        public Integer getiBeaconTxPower() {
            if (mTxPowerCharacteristic != null) {
                BluetoothGattCharacteristic c = mTxPowerCharacteristic;
                byte[] bytes = c.getValue();
                if (bytes == null || bytes.length < 1) {
                    return null;
                }
                return (int) bytes[0];
            } else {
                return null;
            }
        }

        /**
         * First cached byte, sign-extended. Values written through setiBeaconInterval (1 to 102)
         * fit in a positive byte and read back unchanged.
         */
        public Integer getiBeaconInterval() {
            if (mIntervalCharacteristic != null) {
                BluetoothGattCharacteristic c = mIntervalCharacteristic;
                byte[] bytes = c.getValue();
                if (bytes == null || bytes.length < 1) {
                    return null;
                }
                return (int) bytes[0];
            } else {
                return null;
            }
        }

        /**
         * Masked with 0xFF, so the full 1 to 255 range accepted by setiBeaconConnectableTimeout
         * reads back as written, for example 200 as 200.
         */
        public Integer getiBeaconConnectableTimeout() {
            if (mConnectableTimeoutCharacteristic != null) {
                BluetoothGattCharacteristic c = mConnectableTimeoutCharacteristic;
                byte[] bytes = c.getValue();
                if (bytes == null || bytes.length < 1) {
                    return null;
                }
                return bytes[0] & 0xFF;
            } else {
                return null;
            }
        }
            
        /**
         * Returns the raw first byte sign-extended, so 0xC8 gives -56; the read callback
         * broadcasts the same byte unsigned, as 200.
         */
        public Integer getiBeaconBatteryVoltage() {
            if (mBatteryVoltageCharacteristic != null) {
                BluetoothGattCharacteristic c = mBatteryVoltageCharacteristic;
                byte[] bytes = c.getValue();
                if (bytes == null || bytes.length < 1) {
                    return null;
                }
                return (int) bytes[0];
            } else {
                return null;
            }
        }

        /**
         * Needs at least the 7 bytes that parseTaginfo indexes. Decoding here also calls
         * checkforFirmWareUpdate as a side effect.
         */
        public String getiBeaconTagInfo() {
            if (mTagInfoCharacteristic != null) {
                BluetoothGattCharacteristic c = mTagInfoCharacteristic;
                byte[] bytes = c.getValue();
                if (bytes == null || bytes.length < 7) {
                    return null;
                }
                return parseTaginfo(bytes);
            } else {
                return null;
            }
        }


        /**
         * @return Integer pair of major and minor if both available or null if one of them not available
         */
        public Pair<Integer, Integer> getiBeaconMajorAndMinor() {
            // Accepts only a cached value of exactly 4 bytes, the size setiBeaconMajorAndMinor
            // writes. The 8-byte combined value read from the device or set by
            // addcombineCharacteristic gives null here.
            if (mMajorMinorCharacteristic != null) {
                BluetoothGattCharacteristic c = mMajorMinorCharacteristic;
                byte[] bytes = c.getValue();
                if (bytes == null) {
                    return null;
                }
                if (bytes.length != 4) {
                    return null;
                }
                int major = decodeUInt16(c, 0);
                int minor = decodeUInt16(c, 2);
                return new Pair<Integer, Integer>(major, minor);
            } else {
                return null;
            }
        }

        /**
         * @param major
         * @param minor
         * @return true if value saved
         */
        public boolean setiBeaconMajorAndMinor(int major, int minor) {
            // Returns false with no write when the characteristic is missing or either value is
            // outside 0 to 0xFFFF.
            if (mMajorMinorCharacteristic == null) {
                return false;
            }

            if (major < 0 || major > 0xFFFF || minor < 0 || minor > 0xFFFF) {
                return false;
            }

            // FORMAT_UINT16 stores the low byte first, so the two bytes are swapped beforehand to
            // put the high byte first, matching decodeUInt16. Example: major 0x1234 becomes 0x3412
            // and is stored as 0x12, 0x34. The range check above keeps both values inside
            // 0..0xFFFF.
            // both values go into one 4-byte value; setValue would size a missing one for the first only
            mMajorMinorCharacteristic.setValue(new byte[4]);
            mMajorMinorCharacteristic.setValue ((major >> 8 & 0xff) | ((major & 0xff) << 8), BluetoothGattCharacteristic.FORMAT_UINT16, 0);
            mMajorMinorCharacteristic.setValue ((minor >> 8 & 0xff) | ((minor & 0xff) << 8), BluetoothGattCharacteristic.FORMAT_UINT16, 0 + 2);
            // Written at once, not queued. Its completion has no special case in
            // onCharacteristicWrite, so it either sends the next queued item or, when the queue is
            // empty, clears writeInProgress and broadcasts ACTION_WRITE_DONE.
            try {
                mBluetoothGatt.writeCharacteristic(mMajorMinorCharacteristic);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return true;
        }

        /**
         * @param interval value between 1 and 102
         * @return
         */

        public boolean setiBeaconInterval(int interval) {
            // Accepts 1 to 102 inclusive and returns false without writing otherwise. The write is
            // not wrapped in try, so an exception from writeCharacteristic reaches the caller.
            if (mIntervalCharacteristic == null) {
                return false;
            }

            if (interval < 1 || interval > 102) {
                return false;
            }
            byte[] value = new byte[]{(byte) interval};
            mIntervalCharacteristic.setValue(value);
            mBluetoothGatt.writeCharacteristic(mIntervalCharacteristic);
            return true;
        }

        /*
         Writes the security key, given as 4 hexadecimal pairs (00-ff) when the service is started,
         to the security code characteristic.
         */
        public boolean authunticateTag() {
            // Writes the bytes parsed from the start intent. true means only that the write was
            // issued: acceptance arrives as ACTION_AUTHUNTICATION_READY and rejection as
            // ACTION_GATT_ERROR with the status.
            if (mSecurityCodeCharacteristic == null) {
                return false;
            }
            mSecurityCodeCharacteristic.setValue(SECURITY_KEY);
            try {
                mBluetoothGatt.writeCharacteristic(mSecurityCodeCharacteristic);
            } catch (Exception e) {
                e.printStackTrace();
            }

            return true;
        }


        /**
         * @param timeout value between 1 and 255
         * @return
         */
        public boolean setiBeaconConnectableTimeout(int timeout) {
            if (mConnectableTimeoutCharacteristic == null) {
                return false;
            }

            // 1 to 255 fits one unsigned byte; 255 is sent as 0xFF, and
            // getiBeaconConnectableTimeout reads it back as 255.
            if (timeout < 1 || timeout > 255) {
                return false;
            }

            byte[] value = new byte[]{(byte) timeout};
            mConnectableTimeoutCharacteristic.setValue(value);
            mBluetoothGatt.writeCharacteristic(mConnectableTimeoutCharacteristic);
            return true;
        }

        public boolean setiBeaconLED(boolean on) {
            if (mLedBuzzerCharacteristic == null) {
                return false;
            }


            // Both arrays set the buzzer byte to 0, so switching the LED in either direction also
            // turns the buzzer off.
            byte[] ledOn = new byte[]{(byte) 0x01, 0x00};
            byte[] ledOff = new byte[]{(byte) 0x00, 0x00};
            if (on) {
                mLedBuzzerCharacteristic.setValue(ledOn);
            } else {
                mLedBuzzerCharacteristic.setValue(ledOff);
            }


            // Its completion in onCharacteristicWrite clears writeInProgress and returns, so the
            // next queued item is not sent.
            try {
                mBluetoothGatt.writeCharacteristic(mLedBuzzerCharacteristic);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return true;
        }


        public boolean setiBeaconBuzzerOnn() {
            if (mLedBuzzerCharacteristic == null) {
                return false;
            }

            // Keeps the cached LED byte and sets only the buzzer byte to 1. With no cached value,
            // or one shorter than 2 bytes, it sends 00 01 with the LED off.
            byte[] value = mLedBuzzerCharacteristic.getValue();
            if (value == null || value.length < 2) {
                value = new byte[]{(byte) 0x00, (byte) 0x01};
            }
            value[1] = (byte) 0x01;

            mLedBuzzerCharacteristic.setValue(value);


            try {
                mBluetoothGatt.writeCharacteristic(mLedBuzzerCharacteristic);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return true;
        }


        public boolean setiBeaconTXpower(int tx) {
            if (mTxPowerCharacteristic == null) {
                return false;
            }

            // No range check: only the low 8 bits are sent, so -4 goes out as 0xFC and 260 as
            // 0x04.
            byte[] value = new byte[]{(byte) tx};
            mTxPowerCharacteristic.setValue(value);
            mBluetoothGatt.writeCharacteristic(mTxPowerCharacteristic);
            return true;
        }

        public boolean setiBeaconCalRssi(int rssi) {
            if (mRssiCharacteristic == null) {
                return false;
            }
            // Sends one byte, whereas setCalibratedRssi sends two bytes as SINT16 to the same
            // characteristic.
            byte[] value = new byte[]{(byte) rssi};
            mRssiCharacteristic.setValue(value);

            mBluetoothGatt.writeCharacteristic(mRssiCharacteristic);

            return true;
        }


        /**
         * This method will set calibrated RSSI
         *
         * @param rssi
         * @return
         */
        public boolean setCalibratedRssi(int rssi) {
            if (mRssiCharacteristic == null) {
                return false;
            }

            // FORMAT_SINT16 stores two bytes with the low byte first, so -59 becomes C5 FF.
            mRssiCharacteristic.setValue(rssi, BluetoothGattCharacteristic.FORMAT_SINT16, 0);
            mBluetoothGatt.writeCharacteristic(mRssiCharacteristic);

            return true;
        }

        public boolean setCorbluCalibratedRssinTX(int txrssi) {
            if (mRssiCharacteristic == null) {
                return false;
            }

            // Same encoding and the same characteristic as setCalibratedRssi.
            mRssiCharacteristic.setValue(txrssi, BluetoothGattCharacteristic.FORMAT_SINT16, 0);
            mBluetoothGatt.writeCharacteristic(mRssiCharacteristic);
            return true;
        }

        /**
         * If calibrated programmed read this method will return calibrated RSSI
         * @return
         */
        public Integer getCalibratedRssi() {
            if (mRssiCharacteristic != null) {
                BluetoothGattCharacteristic c = mRssiCharacteristic;
                byte[] bytes = c.getValue();
                if (bytes == null) {
                    return null;
                }
                if (bytes.length < 1) {
                    return null;
                }
                // Only a length of at least one byte is checked here; decoding the SINT16 at
                // offset 0 is left to GattUtils.getIntValue.
                return GattUtils.getIntValue(bytes, BluetoothGattCharacteristic.FORMAT_SINT16, 0);
            } else {
                return null;
            }
        }


        public boolean getiBeaconLedStatus() {
            if (mLedBuzzerCharacteristic == null) {
                return false;
            }
            byte[] value = mLedBuzzerCharacteristic.getValue();
            if (value == null || value.length < 1) {
                return false;
            }
            // true only when the first cached byte is exactly 0x01. A missing characteristic or an
            // empty value gives false.
            return value[0] == (byte) 0x01;
        }

        public int getState() {
            // One of the STATE_ values 0 to 4.
            return mConnectionState;
        }
    }



    private String getStringFromByte(byte[] byteArray) {
        // Drops the two-byte command header and decodes the rest as UTF-8, so 02 00 35 30 gives
        // "50". Input shorter than 2 bytes makes a negative array size, which the caller in
        // onCharacteristicChanged rules out.
        byte[] strbyteArray = new byte[byteArray.length - 2];
        for (int i = 2; i < byteArray.length; i++) {
            strbyteArray[i - 2] = byteArray[i];
        }
        String value = "";
        try {
            value = new String(strbyteArray, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        return value;
    }

    /**
     * Filled in onStartCommand from up to four hex pairs and written by authunticateTag. Positions
     * not given in the key keep their previous bytes.
     */
    private byte[] SECURITY_KEY = new byte[]{(byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00};
    /**
     * Set when a queued write goes out. It is cleared by a failed write, a finished LED/buzzer
     * write, a finished write with an empty queue, or any notification on UART TX.
     */
    private boolean writeInProgress = false;
    /**
     * FIFO of characteristic objects: the add methods append, and writeAllCharacterstics and
     * onCharacteristicWrite remove index 0.
     */
    private ArrayList<BluetoothGattCharacteristic> CharacteristicToWrite
            = new ArrayList<>();

    /**
     * Implements callback methods for GATT events that the app cares about.  For example,connection change and services discovered.
     */
    private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            // A failed status is reported; a link that went down with it is then handled as a
            // disconnect below, so the GATT is closed and the service stops.
            if (status != BluetoothGatt.GATT_SUCCESS) {
                logw("Connection state change error: " + status);
                broadcastError(status);
                logMsg("status != BluetoothGatt.GATT_SUCCESS");
                if (newState != BluetoothProfile.STATE_DISCONNECTED) {
                    return;
                }
            }
            // A link that is up is not yet usable: STATE_CONNECTED is set only in
            // onServicesDiscovered, after the characteristics are cached.
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                setState(STATE_DISCOVERING_SERVICES);
                logMsg("STATE_DISCOVERING_SERVICES");
                gatt.discoverServices();

            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                // The cache is refreshed before close so that discovery on the new connection asks
                // the device again. The client is dropped, and a fresh connectGatt follows 1000 ms
                // later.
                if (RECONNECT) {
                    RECONNECT = false;

                    refreshDeviceCache(gatt);
                    gatt.close();
                    mBluetoothGatt = null;

                    mHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            mBluetoothGatt = mBluetoothDevice.connectGatt(VeltafenBeaconService.this, false, mGattCallback); //AutoConnect = false
                            logMsg("mBluetoothDevice.connectGatt");
                        }
                    }, 1000);


                } else {

                    // Normal teardown: the state is broadcast, the client is closed and released,
                    // and stopSelf ends the started service. Android destroys it only once no
                    // client is bound.
                    logMsg("disconnected");
                    setState(STATE_DISCONNECTED);
                    refreshDeviceCache(gatt);
                    try {
                        gatt.close();
                    } catch (Exception ge) {
                        if (ge.getMessage() != null) {
                            Log.e(TAG, "" + ge.getMessage());
                        }
                    }
                    mBluetoothGatt = null;
                    VeltafenBeaconService.this.stopSelf();
                }
            }
        }

        // Ends the connect sequence. ERROR_UNSUPPORTED_DEVICE is sent and the device disconnected
        // when none of the ten config characteristics exists; otherwise ACTION_DONE is sent. It
        // runs from onServicesDiscovered when UART is absent and from onDescriptorWrite otherwise.
        private void broadcastDone(BluetoothGatt gatt) {

            if (mUuidCharacteristic == null && mMajorMinorCharacteristic == null
                    && mRssiCharacteristic == null && mIntervalCharacteristic == null && mTxPowerCharacteristic == null
                    && mConnectableTimeoutCharacteristic == null && mSecurityCodeCharacteristic == null &&
                    mBatteryVoltageCharacteristic == null && mTagInfoCharacteristic == null && mLedBuzzerCharacteristic == null) {
                broadcastError(ERROR_UNSUPPORTED_DEVICE);
                setState(STATE_DISCONNECTING);
                gatt.disconnect();
            } else {
                broadcastOperationCompleted();
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt safeGatt, int status) {
            // On failure the error is broadcast but no disconnect is requested, so the state stays
            // STATE_DISCOVERING_SERVICES.
            if (status != BluetoothGatt.GATT_SUCCESS) {

                mgatt = safeGatt;
                logw("Service discovery error: " + status);
                broadcastError(status);
                logMsg("onServicesDiscovered");
                return;
            }

            mgatt = safeGatt;
            setState(STATE_CONNECTED);
            logMsg("STATE_CONNECTED");

            // Without the config service the device is reported unsupported and disconnected; the
            // disconnect callback then closes the client and stops the service.
            mBluetoothGattService = safeGatt.getService(CONFIG_SERVICE_UUID);
            if (mBluetoothGattService == null) {
                logMsg("ERROR_UNSUPPORTED_DEVICE");
                broadcastError(ERROR_UNSUPPORTED_DEVICE);
                setState(STATE_DISCONNECTING);
                safeGatt.disconnect();
                return;
            }


            // Any of these may be null; the getters and setters check for that before use.
            mUuidCharacteristic = mBluetoothGattService.getCharacteristic(CONFIG_UUID_CHARACTERISTIC_UUID);
            mMajorMinorCharacteristic = mBluetoothGattService.getCharacteristic(CONFIG_MAJOR_MINOR_CHARACTERISTIC_UUID);
            mRssiCharacteristic = mBluetoothGattService.getCharacteristic(CONFIG_RSSI_CHARACTERISTIC_UUID);
            mIntervalCharacteristic = mBluetoothGattService.getCharacteristic(CONFIG_INTERVAL_CHARACTERISTIC_UUID);
            mTxPowerCharacteristic = mBluetoothGattService.getCharacteristic(CONFIG_TX_POWER_CHARACTERISTIC_UUID);
            mConnectableTimeoutCharacteristic = mBluetoothGattService.getCharacteristic(CONFIG_CONNECTABLE_TIMEOUT_UUID);
            mSecurityCodeCharacteristic = mBluetoothGattService.getCharacteristic(CONFIG_SECURITY_CODE_UUID);
            mBatteryVoltageCharacteristic = mBluetoothGattService.getCharacteristic(CONFIG_BATTERY_VOLTAGE_UUID);
            mTagInfoCharacteristic = mBluetoothGattService.getCharacteristic(CONFIG_TAG_INFO_UUID);
            mLedBuzzerCharacteristic = mBluetoothGattService.getCharacteristic(CONFIG_LED_BUZZER_UUID);

            // fall back to the config service when there is no separate UART service
            BluetoothGattService UartService = safeGatt.getService(UART_SERVICE_UUID);
            if (UartService == null) {
                UartService = mBluetoothGattService;
            }

            if (UartService != null) {
                mRXCharacteristic = UartService
                        .getCharacteristic(UART_RX_CHARACTERISTIC_UUID);
                mTXCharacteristic = UartService
                        .getCharacteristic(UART_TX_CHARACTERISTIC_UUID);
                // Without both UART characteristics no notifications are set up, so ACTION_DONE is
                // sent straight away.
                if(mRXCharacteristic == null || mTXCharacteristic == null){
                    Logger.LOG("UART", "Not Available");
                    broadcastDone(safeGatt);
                    return;
                }


                // setCharacteristicNotification only makes Android pass notifications on. Writing
                // ENABLE_NOTIFICATION_VALUE to the standard client characteristic configuration
                // descriptor, 0x2902, is what makes the device send them.
                safeGatt.setCharacteristicNotification(mTXCharacteristic, true);
                for (BluetoothGattDescriptor descriptor : mTXCharacteristic
                        .getDescriptors()) {
                    Logger.LOG("UART", "BluetoothGattDescriptor TX = "
                            + descriptor.getUuid().toString());
                    if (descriptor.getUuid().toString()
                            .equals("00002902-0000-1000-8000-00805f9b34fb")) {
                        descriptor
                                .setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                        // ACTION_DONE is sent from onDescriptorWrite, so in this branch it depends
                        // on this descriptor write taking place.
                        safeGatt.writeDescriptor(descriptor);
                        Logger.LOG("UART", "Enabling Notifications");
                    }
                }

                // RX descriptors are only logged; nothing is enabled on the write side.
                for (BluetoothGattDescriptor descriptor : mRXCharacteristic
                        .getDescriptors()) {
                    Logger.LOG("UART", "BluetoothGattDescriptor RX = "
                            + descriptor.getUuid().toString());
                }
                Logger.LOG("UART", "Available");

            } else {
                Logger.LOG("UART", "Not Available");
                broadcastDone(safeGatt);
            }

        }


        @Override
        public void onDescriptorWrite(BluetoothGatt gatt,
                                      BluetoothGattDescriptor descriptor, int status) {
            super.onDescriptorWrite(gatt, descriptor, status);
            Logger.LOG("UART", "descriptor: " + descriptor.getUuid()
                    + ". characteristic: " + descriptor.getCharacteristic().getUuid()
                    + ". status: " + status);
            // Called whatever the status, so ACTION_DONE or the unsupported error follows even
            // when the descriptor write failed.
            broadcastDone(gatt);
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt,
                                            BluetoothGattCharacteristic characteristic) {
            Logger.LOG("UART", "onCharacteristicChanged");
            // Only UART TX notifications are handled. Any incoming packet counts as the reply to a
            // pending write, so writeInProgress is cleared.
            if (UART_TX_CHARACTERISTIC_UUID.equals(characteristic.getUuid())) {
                writeInProgress = false;
                // Receivers get every packet, including short or unknown ones, before the header
                // checks below.
                broadcastUartDataRcvd(characteristic.getValue());
                Logger.LOG("UART", "TX = " + Utlis.byteArrayToHex(characteristic.getValue(), ":", true));
                byte[] byteArray = characteristic.getValue();
                if (byteArray == null || byteArray.length < 2) {
                    return;
                }
                // Bytes 0 and 1 form a command header. Commands 01, 02 and 03 carry UTF-8 text
                // after it; for example 01 00 31 32 is logged as "12".
                if (byteArray[0] == 0x01 && byteArray[1] == 0x00) {
                    Logger.LOG("UART", "Consumed String = " + getStringFromByte(byteArray));
                } else if (byteArray[0] == 0x02 && byteArray[1] == 0x00) {
                    Logger.LOG("UART", "Energyremaining String = " + getStringFromByte(byteArray));
                } else if (byteArray[0] == 0x03 && byteArray[1] == 0x00) {
                    Logger.LOG("UART", "TotalRunHours String = " + getStringFromByte(byteArray));
                } else if (byteArray[0] == 0x03 && byteArray[1] == 0x00 && byteArray.length > 2) {
                    Logger.LOG("UART", "TotalRunHours String = " + String.valueOf((((int) byteArray[1] << 8)) + (byteArray[2])));
                } else if (byteArray[0] == 0x04 && byteArray[1] == 0x00 && byteArray.length > 10) {

                    // Each field takes its low byte first: bytes 3 and 4 of 10 00 give 16 hours. A
                    // length above 10 guarantees index 10 exists.
                    int hr = (byteArray[4] << 8) + byteArray[3];
                    int day = (byteArray[7] << 8) + byteArray[6];
                    int month = (byteArray[10] << 8) + byteArray[9];


                    Logger.LOG("UART", "Complete Life  = " + month + "months " + day + "days " + hr + " hours");
                } else if (byteArray[0] == 0x05 && byteArray[1] == 0x00 && byteArray.length > 2 && byteArray[2] == 0x01) {
                    Logger.LOG("UART", "clear Total Energy consumed");
                } else if (byteArray[0] == 0x06 && byteArray[1] == 0x00 && byteArray.length > 2 && byteArray[2] == 0x01) {
                    Logger.LOG("UART", "clear Total Run Hours");
                } else if (byteArray[0] == 0x07 && byteArray[1] == 0x00 && byteArray.length > 2 && byteArray[2] == 0x01) {
                    Logger.LOG("UART", "clear Total Energy consumed and Total Run Hours");
                } else if (byteArray[0] == 0x08 && byteArray[1] == 0x00 && byteArray.length > 2 && byteArray[2] == 0x01) {
                    Logger.LOG("UART", " Write Total Energy consumed");
                } else if (byteArray[0] == 0x09 && byteArray[1] == 0x00 && byteArray.length > 2 && byteArray[2] == 0x01) {
                    Logger.LOG("UART", "Write Total run hrs");
                }

            }
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt,
                                          BluetoothGattCharacteristic characteristic, int status) {
            // A failed write broadcasts its status and stops the chain here. The remaining queue is
            // left as it was; writeInProgress is cleared, so a later writeAllCharacterstics runs.
            if (status != BluetoothGatt.GATT_SUCCESS) {
                logw("Characteristic write error: " + status);
                broadcastError(status);
                writeInProgress = false;
                return;
            }
            // A finished LED/buzzer write ends here, so items still in the queue wait for the next
            // writeAllCharacterstics.
            if (CONFIG_LED_BUZZER_UUID.equals(characteristic.getUuid())) {
                writeInProgress = false;
                return;
            }
            // A finished key write is reported and returns before the queue logic; writeInProgress
            // keeps its value.
            if (CONFIG_SECURITY_CODE_UUID.equals(characteristic.getUuid())) {
                broadcastAuthuntication();
                return;
            }

            if (CONFIG_LED_BUZZER_UUID.equals(characteristic.getUuid())) {
                writeInProgress = false;
                return;
            }

            // A finished UART write is reported but does not send the next item. writeInProgress
            // stays set until a TX notification arrives in onCharacteristicChanged.
            if (UART_RX_CHARACTERISTIC_UUID.equals(characteristic.getUuid())) {
                broadcastUartDataSent(characteristic.getValue());
                return;
            }


            // With an empty queue the chain is finished: the flag is cleared and ACTION_WRITE_DONE
            // is sent once.
            if (CharacteristicToWrite.size() == 0) {
                writeInProgress = false;
                broadcastWriteDone();
                logMsg("broadcastWriteDone");
                return;
            } else if (CharacteristicToWrite.size() > 0) {
                // The next item is removed now but written 2000 ms later on the handler thread,
                // and writeInProgress stays true in between. Example: with three items queued, the
                // second goes out about 2 s after the first completes and the third 2 s after the
                // second, then ACTION_WRITE_DONE follows.
                final BluetoothGattCharacteristic mToWrite = CharacteristicToWrite.remove(0);
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            mBluetoothGatt.writeCharacteristic(mToWrite);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }, CHARACTERISTIC_WRITE_DELAY);

            }

        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            if (status != BluetoothGatt.GATT_SUCCESS) {
                logw("Characteristic read error: " + status);
                broadcastError(status);
                return;
            }

            if (CONFIG_UUID_CHARACTERISTIC_UUID.equals(characteristic.getUuid())) {

                // The chain reads major/minor only when it is not yet cached, so a second read()
                // after a full chain ends at the UUID.
                if (mMajorMinorCharacteristic.getValue() == null) {
                    gatt.readCharacteristic(mMajorMinorCharacteristic);
                }
            } else if (CONFIG_MAJOR_MINOR_CHARACTERISTIC_UUID.equals(characteristic.getUuid())) {
                {
                    byte[] bytes = characteristic.getValue();

                    // read() fetches the UUID first, so by the time this runs the UUID that
                    // parseNbroadcastData adds is normally cached.
                    parseNbroadcastData(bytes);
                }

                if (mTagInfoCharacteristic.getValue() == null) {
                    gatt.readCharacteristic(mTagInfoCharacteristic);
                }

            } else if (CONFIG_BATTERY_VOLTAGE_UUID.equals(characteristic.getUuid())) {
                byte[] bytes = characteristic.getValue();
                if (bytes != null && bytes.length > 0) {
                    // Masked to unsigned, so 0xC8 is broadcast as 200.
                    int voltg = (bytes[0] & 0xFF);
                    broadcastBatteryVoltage(voltg);
                }


                if (mTagInfoCharacteristic.getValue() == null) {
                    gatt.readCharacteristic(mTagInfoCharacteristic);
                }


            } else if (CONFIG_TAG_INFO_UUID.equals(characteristic.getUuid())) {
                byte[] bytes = characteristic.getValue();

                String readtagvalue;

                try {
                    // A value shorter than 7 bytes throws IllegalArgumentException in
                    // parseTaginfo. The placeholder below then keeps the comma-separated shape,
                    // with blank fields.
                    readtagvalue = parseTaginfo(bytes);
                } catch (Exception e) {
                    e.printStackTrace();
                    readtagvalue = " , , , , , , ";
                }
                broadcastTagInfo(readtagvalue);
            } else if (UART_TX_CHARACTERISTIC_UUID
                    .equals(mRXCharacteristic.getUuid())) {
                Logger.LOG("UART", "TX = " + new String(mRXCharacteristic.getValue()));
            }

        }


        @Override
        public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
            // Only collected here; readRemoteRssi results are neither filtered by status nor
            // broadcast.
            rssiSamples.add(rssi);
        }
    };

    private void logMsg(String text) {
       
            // Every call logs at info level under one fixed tag.
            Log.i("Reconnect Status", text);
       
    }

    BluetoothGatt mgatt;
    private final boolean logEnable = true;

    /**
     * Any component in this process can send a local broadcast with the action "dc" to force a
     * disconnect and stop the service.
     */
    private void registerBroadcastReciver() {

        mServiceBroadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {

                if (intent.getAction().equals("dc")) {
                    if (mBluetoothGatt != null) {

                        try {
                            mBluetoothGatt.disconnect();
                            // The reference is dropped here, but the disconnect callback receives
                            // the client as its argument, so its close still runs.
                            refreshDeviceCache(mBluetoothGatt);
                            mBluetoothGatt = null;
                            stopSelf();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        };
        // LocalBroadcastManager delivers only broadcasts sent inside this app's process.
        LocalBroadcastManager.getInstance(getApplicationContext())
                .registerReceiver(mServiceBroadcastReceiver, new IntentFilter("dc"));

    }

    private BroadcastReceiver mServiceBroadcastReceiver;

    @Override
    public void onCreate() {
        // The adapter and handler must exist before any binder call, and the receiver is
        // registered only after both are ready.
        super.onCreate();
        initialize();
        mHandler = new Handler();
        mConnectionState = STATE_DISCONNECTED;
        registerBroadcastReciver();

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Only a disconnect is requested. The handler is released right after, so callbacks that
        // post delayed work find it null.
        if (mBluetoothGatt != null)
            mBluetoothGatt.disconnect();
        mHandler = null;
        mBluetoothDevice = null;

        // Pairs with registerBroadcastReciver; the null check covers the case where onCreate never
        // reached registration.
        unregisterBroadcast();
    }

    private void unregisterBroadcast() {
        if (mServiceBroadcastReceiver != null) {
            LocalBroadcastManager.getInstance(getApplicationContext())
                    .unregisterReceiver(mServiceBroadcastReceiver);
        }

    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind creates a new binder, but every binder works on the same service fields.
        mServiceBinder = new ServiceBinder();
        return mServiceBinder;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes Android call onRebind, not onBind, when a client binds again after
        // all have unbound.
        return true;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The start intent must carry the BluetoothDevice under EXTRA_DATA; connect reports
        // failure until it does.
        mBluetoothDevice = intent.getParcelableExtra(EXTRA_DATA);
        String PASSWORD = intent.getStringExtra(EXTRA_AUTHENTICATION_KEY);

        try {
            // The key has the form "0A:ff:10:01", which gives 0A FF 10 01. Values are cut to one
            // byte, so "1ff" becomes 0xFF. A missing key or a bad pair ends parsing, and pairs
            // already parsed are kept.
            String[] passParts = PASSWORD.split(":");
            for (int i = 0; i < passParts.length && i < 4; i++) {
                SECURITY_KEY[i] = ((byte) Integer.parseInt(passParts[i], 16));
            }
        } catch (Exception e) {

        }


        // START_NOT_STICKY: if the process is killed, the service is not recreated unless start
        // intents are still pending.
        return Service.START_NOT_STICKY;
    }


    private void initialize() {
        // getAdapter returns null on a device without Bluetooth; connect checks for that.
        final BluetoothManager mBluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        mAdapter = mBluetoothManager.getAdapter();
    }

    private void setState(int state) {
        // Each transition is broadcast as ACTION_STATE_CHANGED, with the new STATE_ value as the
        // EXTRA_DATA int.
        mConnectionState = state;
        final Intent intent = new Intent(ACTION_STATE_CHANGED);
        intent.putExtra(EXTRA_DATA, state);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    private void broadcastUuid(UUID uuid) {
        final Intent intent = new Intent(ACTION_UUID_READY);
        // ParcelUuid makes the UUID parcelable so it can ride in the intent.
        intent.putExtra(EXTRA_DATA, new ParcelUuid(uuid));
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }


    private void broadcastBatteryVoltage(int voltg) {
        final Intent intent = new Intent(ACTION_VOLTAGE_READY);
        // Receivers read the unsigned byte value under EXTRA_DATA.
        intent.putExtra(EXTRA_DATA, (voltg));
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }


    private void broadcastTagInfo(String tagInfo) {
        final Intent intent = new Intent(ACTION_TAG_INFO_READY);
        // The comma-separated string built by parseTaginfo, or the blank placeholder.
        intent.putExtra(EXTRA_DATA_TAG_INFO, (tagInfo));
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    private void broadcastConnectableTime(int connectableTime) {
        final Intent intent = new Intent(ACTION_CONNECTABLE_TIME_READY);
        // The connectable time goes under its own key, not EXTRA_DATA.
        intent.putExtra(EXTRA_DATA_CONNECTABLE_TIME, (connectableTime));
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }


    private void broadcastAuthuntication() {
        // Carries no extras; its arrival alone means the key write succeeded.
        final Intent intent = new Intent(ACTION_AUTHUNTICATION_READY);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }


    private void broadcastWriteDone() {
        // Sent once the queued write chain is empty, and also after a single direct write that has
        // no special case in onCharacteristicWrite.
        final Intent writeDoneBroadCast = new Intent(ACTION_WRITE_DONE);
        LocalBroadcastManager.getInstance(this).sendBroadcast(writeDoneBroadCast);
    }

    private void broadcastUpdateInfo(OtaInfo otinfo) {
        final Intent updateInfo = new Intent(ACTION_UPDATE_AVAILABLE);
        // OtaInfo travels as a Parcelable extra under EXTRA_DATA_UPDATE_INFO.
        updateInfo.putExtra(EXTRA_DATA_UPDATE_INFO, (otinfo));
        LocalBroadcastManager.getInstance(this).sendBroadcast(updateInfo);
    }


    private void broadcastMajorAndMinor(int major, int minor) {
        final Intent intent = new Intent(ACTION_MAJOR_MINOR_READY);
        // Major and minor use separate keys so one intent can carry both.
        intent.putExtra(EXTRA_MAJOR, major);
        intent.putExtra(EXTRA_MINOR, minor);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    private void broadcastRssi(int rssi) {
        final Intent intent = new Intent(ACTION_RSSI_READY);
        intent.putExtra(EXTRA_DATA, rssi);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    private void broadcastTxPower(int txPower) {
        final Intent intent = new Intent(ACTION_TX_POWER_READY);
        intent.putExtra(EXTRA_DATA, txPower);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }


    private void broadcastInterval(int interval) {
        final Intent intent = new Intent(ACTION_INTERVAL_READY);
        intent.putExtra(EXTRA_DATA, interval);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    private void broadcastUartDataSent(byte[] data) {
        // Carries the bytes just written to UART RX, taken from the characteristic's value.
        final Intent intent = new Intent(ACTION_UART_DATA_SENT);
        intent.putExtra(EXTRA_DATA_UART_DATA, data);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    private void broadcastUartDataRcvd(byte[] value) {
        // Carries the raw notification bytes, passed through without parsing.
        final Intent intent = new Intent(ACTION_UART_DATA_RCVD);
        intent.putExtra(EXTRA_DATA_UART_DATA, value);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    private void broadcastOperationCompleted() {
        final Intent intent = new Intent(ACTION_DONE);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    private void broadcastError(int error) {
        final Intent intent = new Intent(ACTION_GATT_ERROR);
        // The int is either a GATT status from a callback or ERROR_UNSUPPORTED_DEVICE.
        intent.putExtra(EXTRA_DATA, error);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    public void readRemoteRssi() {
        // Asynchronous: the result arrives in onReadRemoteRssi, which only appends it to
        // rssiSamples.
        mBluetoothGatt.readRemoteRssi();
    }

    /**
     * Calls the hidden BluetoothGatt.refresh() method through reflection.
     *
     * @return result of refresh, or false if it could not be called
     */
    private boolean refreshDeviceCache(BluetoothGatt gatt) {
        try {
            // Any failure, including a missing method, is caught and gives false. Otherwise the
            // Boolean from refresh is returned.
            Method refresh = gatt.getClass().getMethod("refresh", new Class[0]);
            if (refresh != null) {
                return ((Boolean) refresh.invoke(gatt, new Object[0])).booleanValue();
            }
        } catch (Exception e) {
            loge("An exception occured while refreshing device");
        }
        return false;
    }


    private void logw(String message) {
    }

    private void loge(String message) {
    }

    /**
     * Decode a UINT16 at a given location. The UINT16 is always assumed to be
     * two bytes.
     *
     * @param c
     *             Bluetooth characteristic. data contains the data to parse.
     * @param loc
     *             Data location. Beware, that the length of the data varies
     *             between formats.
     */
    public static int decodeUInt16(BluetoothGattCharacteristic c, int loc) {
        byte[] data = c.getValue();
        // Big-endian, with the first byte high: 03 E8 at loc gives 1000. The value must hold at
        // least loc + 2 bytes.
        int d1 = unsignedByteToInt(data[loc + 0]);
        int d2 = unsignedByteToInt(data[loc + 1]);
        return (d1 << 8) + d2;
    }

    public static int decodeUInt16(byte[] b, int loc) {
        int d1 = unsignedByteToInt(b[loc + 0]);
        int d2 = unsignedByteToInt(b[loc + 1]);
        return (d1 << 8) + d2;
    }

    /**
     * Convert signed byte to an unsigned int.
     */
    public static int unsignedByteToInt(int b) {
        // Takes an int so a byte argument widens first. The mask drops the sign extension, so -59
        // (0xC5) gives 197.
        return b & 0xFF;
    }

    /**
     * Convert signed byte to an unsigned long.
     */
    public static long unsignedByteToLong(byte b) {
        // Widening to an unsigned long lets the shifts in decodeBeaconUUID place each byte without
        // sign bits spilling into higher positions.
        return b & 0xFF;
    }

    /**
     * Decode a BEACON UUID from the first 16 bytes of the characteristic value.
     *
     * @param c
     *             Bluetooth characteristic. data contains the data to parse.
     */
    public static UUID decodeBeaconUUID(BluetoothGattCharacteristic c) {
        // Needs at least 16 bytes: bytes 0 to 7 form the most significant half and bytes 8 to 15
        // the least, each big-endian.
        byte[] data = c.getValue();

        long MsbA = unsignedByteToLong(data[0 + 0]);
        long MsbB = unsignedByteToLong(data[0 + 1]);
        long MsbC = unsignedByteToLong(data[0 + 2]);
        long MsbD = unsignedByteToLong(data[0 + 3]);
        long MsbE = unsignedByteToLong(data[0 + 4]);
        long MsbF = unsignedByteToLong(data[0 + 5]);
        long MsbG = unsignedByteToLong(data[0 + 6]);
        long MsbH = unsignedByteToLong(data[0 + 7]);

        // Each byte lands in its own 8-bit slot, so the additions act as bitwise OR. Bytes 00 01
        // 02 03 04 05 06 07 give 0x0001020304050607.
        long MostSigBits = 0;
        MostSigBits += (MsbA << 56);
        MostSigBits += (MsbB << 48);
        MostSigBits += (MsbC << 40);
        MostSigBits += (MsbD << 32);
        MostSigBits += (MsbE << 24);
        MostSigBits += (MsbF << 16);
        MostSigBits += (MsbG << 8);
        MostSigBits += MsbH;

        long LsbA = unsignedByteToLong(data[8 + 0]);
        long LsbB = unsignedByteToLong(data[8 + 1]);
        long LsbC = unsignedByteToLong(data[8 + 2]);
        long LsbD = unsignedByteToLong(data[8 + 3]);
        long LsbE = unsignedByteToLong(data[8 + 4]);
        long LsbF = unsignedByteToLong(data[8 + 5]);
        long LsbG = unsignedByteToLong(data[8 + 6]);
        long LsbH = unsignedByteToLong(data[8 + 7]);

        long LeastSigBits = 0;
        LeastSigBits += (LsbA << 56);
        LeastSigBits += (LsbB << 48);
        LeastSigBits += (LsbC << 40);
        LeastSigBits += (LsbD << 32);
        LeastSigBits += (LsbE << 24);
        LeastSigBits += (LsbF << 16);
        LeastSigBits += (LsbG << 8);
        LeastSigBits += LsbH;

        return new UUID(MostSigBits, LeastSigBits);
    }

    /**
     * Parse data gotten from majormake characteristic, and broadcast data to the application
     *
     * @param bytes characteristic value
     */
    private void parseNbroadcastData(byte[] bytes) {

        // Uses the same 8-byte layout as addcombineCharacteristic; a shorter value is logged and
        // nothing is broadcast.
        if (bytes == null || bytes.length < 8) {
            Log.e("Excption", "parse error");
            return;
        }
        int major = decodeUInt16(bytes, 0);
        int minor = decodeUInt16(bytes, 2);
        byte rssi = bytes[4];
        byte interval = bytes[5];
        byte txPower = bytes[6];
        int connectableTime = unsignedByteToInt(bytes[7]);
        try {
            final Intent intent = new Intent(ACTION_COMBINE_DATA_READY);
            intent.putExtra(EXTRA_MAJOR, major);
            intent.putExtra(EXTRA_MINOR, minor);
            intent.putExtra(EXTRA_RSSI, (int) rssi);
            intent.putExtra(EXTRA_INTERVAL, (int) interval);
            intent.putExtra(EXTRA_TX, (int) txPower);
            intent.putExtra(EXTRA_DATA_CONNECTABLE_TIME, connectableTime);

            // When the UUID value is missing or shorter than 16 bytes, decodeBeaconUUID throws
            // here and the broadcast is not sent.
            intent.putExtra(EXTRA_DATA_UUID_STRING, new ParcelUuid(decodeBeaconUUID(mUuidCharacteristic)));
            LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
        } catch (ArrayIndexOutOfBoundsException e) {
            Log.e("Excption", "parse error");
        }
        catch (Exception err) {

        }
    }


    private String parseTaginfo(byte[] bytes) {

        // Layout: bytes 0 and 1 are firmware digits, byte 2 follows the point, byte 3 is shown in
        // hex, bytes 4 and 5 are the battery value, and bits 0 and 1 of byte 6 are flags.
        if (bytes == null || bytes.length < 7) {
            throw new IllegalArgumentException("tag info too short");
        }
        String firmW, batt, battDecimal, CRCVal, readtagvalue, HavRestartedthenFlaguc, rcnChksmFailuc;
        // The two bytes are joined as decimal numbers, not added, so 01 02 gives "12".
        firmW = "" + ((bytes[0] & 0xFF)) + ((bytes[1] & 0xFF));
        CRCVal = "" + ((bytes[2] & 0xFF));
        readtagvalue = byteArrayToHex(bytes[3]);
        batt = "" + ((bytes[4] & 0xFF));
        battDecimal = "" + ((bytes[5] & 0xFF));

        HavRestartedthenFlaguc = (bytes[6] & 0x01) == 0x01 ? ("true") : ("false");
        rcnChksmFailuc = (bytes[6] & 0x02) == 0x02 ? ("true") : ("false");
        try{
            // With bytes 01 02 05 the string "12.5" parses to 12.5, which is passed on together
            // with the unsigned byte 4.
            float firmwareVersion =  Float.parseFloat(firmW+"." + CRCVal);
            checkforFirmWareUpdate(firmwareVersion , bytes[4] & 0xFF);
        }
        catch (NumberFormatException e){
            e.printStackTrace();
        }

        readtagvalue = firmW + "." + CRCVal + readtagvalue;

        // Example: 01 02 05 A3 03 07 03 gives "12.5A3,3.7,7,true,true". Byte 5 appears twice, once
        // after the point and once as its own field.
        readtagvalue = readtagvalue + "," + batt + "." + battDecimal + "," + battDecimal + "," + HavRestartedthenFlaguc;
        readtagvalue = readtagvalue + "," + rcnChksmFailuc;
        Logger.LOG("TAGINFO",readtagvalue);
        return readtagvalue;
    }


    /**
     * Convert byte array to hex string
     *
     * @param bytes
     * @return
     */
    public static String byteArrayToHex(byte[] bytes) {
        StringBuilder sbuilder = new StringBuilder(bytes.length * 2);

        for (byte b : bytes) {
            // Two digits per byte, then upper case: 0A FF gives "0AFF".
            sbuilder.append(String.format("%02x", b & 0xff));
        }
            
        return sbuilder.toString().toUpperCase();
    }

    public static String byteArrayToHex(byte bytes) {
        String sbuilder = "";
        // Single-byte form used by parseTaginfo: 0xA3 gives "A3".
        sbuilder += String.format("%02x", bytes & 0xff);
        return sbuilder.toUpperCase();
    }

    /**
     * Firmware update check; currently does nothing.
     *
     * @param firmwareVersion Firmware Version
     * @param voltage         Voltage
     */
    private void checkforFirmWareUpdate(float firmwareVersion, int voltage) {
    }

    /**
     * Information on an available firmware update
     */
    public class OtaInfo implements Parcelable {
        /**
         * Set only by the constructor; the getters return these fields unchanged.
         */
        private double firmwareVersion;
        private String ftpURL, HardwareVersion, ftpUserName, ftpPasswprd;
        private String ftpPort;
        private boolean isUpdate;

        /**
         * ftpPort comes fourth in the parameters, ahead of the hardware version, in an order that
         * differs from the field declarations.
         */
        public OtaInfo(boolean isUpdate, double firmwareVersion, String ftpURL, String ftpPort, String HardwareVersion, String ftpUserName, String ftpPasswprd) {
            super();
            this.isUpdate = isUpdate;
            this.firmwareVersion = firmwareVersion;
            this.ftpURL = ftpURL;
            this.HardwareVersion = HardwareVersion;
            this.ftpUserName = ftpUserName;
            this.ftpPasswprd = ftpPasswprd;
            this.ftpPort = ftpPort;
        }

        public String getFtpPort() {
            return ftpPort;
        }

        public boolean isUpdate() {
            return isUpdate;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {

        }

        public double getFirmwareVersion() {
            return firmwareVersion;
        }

        public String getFtpURL() {
            return ftpURL;
        }

        public String getHardwareVersion() {
            return HardwareVersion;
        }

        public String getFtpUserName() {
            return ftpUserName;
        }

        public String getFtpPasswprd() {
            return ftpPasswprd;
        }
    }
}
