/*
 * Connects to one Bluetooth beacon, reads and writes its advertising settings, drives its LED,
 * buzzer and UART, and runs an over-the-air firmware update. Public calls start or bind
 * VeltafenBeaconService and queue characteristic writes on its binder. The service answers with
 * local broadcasts, which the receiver built in registerBroadcastReciver turns into CallBack and
 * FirmwareUpdateProgress calls. A firmware update goes through a download or a given file, a
 * firmware-mode write, a disconnect, the DFU service, a reconnect, and a re-write of saved
 * settings that is checked against the values read back. The busy, update and pending-write flags
 * are shared by all these paths, and delayed handler runnables act as timeouts that reset them.
 */
package veltafen.SDK.Configuration;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.ParcelUuid;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import veltafen.SDK.VeltafenDevice.VeltafenDeviceManager;
import veltafen.SDK.Service.VeltafenBeaconService;
import veltafen.SDK.Service.DfuService;
import veltafen.SDK.Utils.Logger;
import veltafen.SDK.Utils.Utlis;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.UUID;

import no.nordicsemi.android.dfu.DfuBaseService;
import no.nordicsemi.android.dfu.DfuProgressListener;
import no.nordicsemi.android.dfu.DfuProgressListenerAdapter;
import no.nordicsemi.android.dfu.DfuServiceInitiator;
import no.nordicsemi.android.dfu.DfuServiceListenerHelper;

public final class CorebluiBeaconConfiguration {
	/**
	 * Codes from -1 to -6 go to CallBack.onError, while the UPDATE_ERROR_ values that the code
	 * raises go to FirmwareUpdateProgress.onError.
	 */
	public static final int ERROR_DEVICE_NOT_CONNECTED = -5;
	public static final int ERROR_FIRMWARE_UPGRADE_ALREDY_IN_PROGRESS = -4;
	public static final int ERROR_DEVICE_CONNECTION = -3;
	public static final int ERROR_DEVICE_BUSY = -2;
	public static final int ERROR_TAG_UPDATE_IN_PROGRESS = -6;
	public static final int ERROR_UNSUPPORTED_DEVICE = -1;
	public static final int UPDATE_ERROR_ENTER_UPDATE_MODE_FAILED = -20;
	public static final int UPDATE_ERROR_FIRMWARE_UPTO_DATE = -21;
	public static final int UPDATE_ERROR_CONNECTION_ERROR = -22;
	public static final int UPDATE_ERROR_UPDATE_ABORTED = -23;
	public static final int UPDATE_ERROR_RE_CONFIGURE_ERROR = -24;
	/**
	 * These match the integer carried by the state-changed broadcast; a value of 2 has no
	 * constant, so it is stored in CONNECTION_STATE but matches no case in the receiver's switch.
	 */
	public static final int STATE_DISCONNECTED = 0;
	public static final int STATE_CONNECTING = 1;
	public static final int STATE_CONNECTED = 3;
	/**
	 * Singleton slot read by getInstance and cleared by onDestroy.
	 */
	private static CorebluiBeaconConfiguration mCorebluiBeaconConfiguration;
	/**
	 * Device name handed to DfuServiceInitiator for the update.
	 */
	private final String DFU_DEVICE_NAME = "DFU_CB";
	private final String TAG = getClass().getSimpleName();
	private String cTagType = "", AuthenticationKey = "";
	/**
	 * Last values reported by the combined-data broadcast. setiBeaconCharacteristicBlocking uses
	 * them for null fields, and write compares against them to skip unchanged ones. INTERVAL is in
	 * tenths of the unit callers see, so a stored 1000 is reported as 100.0.
	 */
	private int MAJOR, MINOR, INTERVAL, RSSI, connectTimeout, txPower;
	private UUID UUIDs;
	/**
	 * Set while a write waits to be checked against the next combined-data broadcast.
	 */
	private boolean ifVerify = false;
	/**
	 * ioBusy makes write reject new settings and makes the LED and buzzer calls do nothing.
	 * Authanticating is true from ACTION_DONE until values arrive, so a disconnect or GATT error
	 * in that window reports ERROR_DEVICE_CONNECTION.
	 */
	private boolean ioBusy = false, Authanticating = false;
	private int CONNECTION_STATE = STATE_DISCONNECTED;
	/**
	 * Set when firmware mode is requested, so the next disconnect starts DFU instead of tearing
	 * the service down.
	 */
	private boolean disconnectForFirmwareUpdate = false;
	/**
	 * While true, state broadcasts other than disconnect are dropped and GATT errors are not
	 * reported to the app.
	 */
	private boolean updatingFirmware = false;
	/**
	 * Tells disconnect and onDestroy whether unbindService should be called.
	 */
	private boolean mBinded;
	/**
	 * After DFU the saved settings still have to be written back. While this is set, results go to
	 * firmProgress instead of mCallBack.
	 */
	private boolean pendingWriteCharacterstics = false;
	/**
	 * Set by the DFU progress callbacks. If it is still false 40 s after DFU starts,
	 * FirmwareStartUpdateTimeOut ends the operation.
	 */
	private boolean TagUpdateStarted = false;
	/**
	 * Covers the whole update, from request to reconfiguration. connect, the setter and the LED
	 * and buzzer calls report ERROR_TAG_UPDATE_IN_PROGRESS while it is set and then carry on.
	 */
	private boolean TAG_UPDATE_IN_PROGRESS = false;
	/**
	 * Filled from the tag-info broadcast; its tag version is passed with each firmware offer.
	 */
	TagInfo TAG_INFO;

	private BluetoothDevice mBluetoothDevice;
	private File downloadedFirmware;
	/**
	 * TagUpdateHandler carries the firmware timeouts, and mHandler the connection, configuration,
	 * reconnect and I/O-release timers.
	 */
	Handler TagUpdateHandler;
	private Handler mHandler;
	private Context mActivity;
	private CallBack mCallBack;
	private FirmwareUpdateProgress firmProgress;
	private CorebluiBeaconCharacteristic CorebluiBeaconCharacteristicToVerify;
	private VeltafenBeaconService.OtaInfo OtaAvailableInfo;
	private VeltafenBeaconService.ServiceBinder mBinder;
	private BroadcastReceiver mServiceBroadcastReceiver;
	/**
	 * Settings to write back after DFU: either the values read before the update or valuesAfterOTA
	 * when one was supplied. otaResult gathers the success flags passed to onOperationComplete.
	 */
	private CorebluiBeaconCharacteristic cachedCharacterstics;
	private CorebluiBeaconCharacteristic valuesAfterOTA = null;
	private OtaResult otaResult = null;

	/**
	 * Handlers are created before init registers the receiver, because the receiver's branches
	 * post to them.
	 */
	private CorebluiBeaconConfiguration(Context context, BluetoothDevice device, CallBack callBack) {
		mBluetoothDevice = device;
		mActivity = context;
		mCallBack = callBack;
		AuthenticationKey = "YOUR_AUTHENTICATION_KEY";
		createHandlers();
		init();
	}

	/**
	 * Uses the caller's handler for both timer roles and skips createHandlers.
	 */
	private CorebluiBeaconConfiguration(Context context, BluetoothDevice device, CallBack callBack, Handler h) {
		mBluetoothDevice = device;
		mActivity = context;
		mCallBack = callBack;
		AuthenticationKey = "YOUR_AUTHENTICATION_KEY";
		TagUpdateHandler = h;
		mHandler = h;
		init();
	}

	/**
	 * Starts DFU on a new thread, then saves the values last read from the tag for the write-back.
	 * INTERVAL is divided by 10 because setiBeaconCharacteristicBlocking multiplies by 10 again:
	 * 1000 becomes 100.0 and goes back to 1000. The pending flag is raised after startdfuService
	 * returns.
	 */
	private void updatehexT() {
		Thread t = new Thread(new Runnable() {
			@Override
			public void run() {
				UpdateHex();
				cachedCharacterstics = new CorebluiBeaconCharacteristic(MAJOR, MINOR, RSSI, UUIDs, txPower, (float) INTERVAL / 10, connectTimeout);
				pendingWriteCharacterstics = true;
			}
		});
		t.start();
	}

	/**
	 * Same as above, but the caller's values are written back instead of those read from the tag.
	 */
	private void updatehexT(final CorebluiBeaconCharacteristic values) {
		Thread t = new Thread(new Runnable() {
			@Override
			public void run() {
				UpdateHex();
				cachedCharacterstics = values;
				pendingWriteCharacterstics = true;
			}
		});
		t.start();
	}

	/**
	 * Does nothing when no firmware file is set; exceptions from starting DFU are printed and
	 * swallowed.
	 */
	private void UpdateHex() {
		try {
			if (downloadedFirmware != null){
				startdfuService(downloadedFirmware);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Starts DFU for an explicit file, skipping a null one.
	 */
	private void UpdateHex(File f) {
		if (f != null) {
			try {
				startdfuService(f);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Builds a DFU request for the connected device's address, with the file as an application
	 * image and no init packet. It then attaches the progress listener, starts DfuService and arms
	 * a 40 s check that the update actually began.
	 */
	private void startdfuService(File zipFile) {
		Logger.LOG("DFU", "Starting Service");
		final DfuServiceInitiator starter = new DfuServiceInitiator(mBluetoothDevice.getAddress())
				.setDeviceName(DFU_DEVICE_NAME)
				.setKeepBond(false);
		starter.setBinOrHex(DfuBaseService.TYPE_APPLICATION, null, zipFile.getPath()).setInitFile(null, null);
		// a finished update unregistered the listener and left TagUpdateStarted set
		TagUpdateStarted = false;
		// Attaches the listener again, since stopDfuService detaches it at the end of a previous
		// update.
		DfuServiceListenerHelper.registerProgressListener(mActivity, mDfuProgressListener);
		starter.start(mActivity, DfuService.class);
		// If no progress callback sets TagUpdateStarted within 40 s, the operation is ended.
		TagUpdateHandler.postDelayed(FirmwareStartUpdateTimeOut, 40 * 1000);
	}

	/**
	 * Skips the download; the given file is used when the disconnect after firmware mode starts
	 * DFU.
	 */
	private void updateFirmwareLocal(File f) {
		downloadedFirmware = f;
		EnableFirmwareMode();
	}

	/**
	 * AsyncTask runs doInBackground off the main thread and onPostExecute on the main thread.
	 */
	private void downloadFirm() {
		new DownloadTask().execute();
	}

	/**
	 * Needs an offer stored from ACTION_UPDATE_AVAILABLE. The up-to-date rejection goes to
	 * uCallback, while the busy, already-updating and not-connected rejections go to mCallBack.
	 * When accepted, the download runs asynchronously and a fresh otaResult collects the later
	 * success flags.
	 */
	public boolean updateFirmware(FirmwareUpdateProgress uCallback) {
		this.firmProgress = uCallback;
		if (OtaAvailableInfo == null || !OtaAvailableInfo.isUpdate()) {
			uCallback.onError(mBluetoothDevice.getAddress(), UPDATE_ERROR_FIRMWARE_UPTO_DATE);
			return false;
		}
		if (updatingFirmware) {
			mCallBack.onError(ERROR_FIRMWARE_UPGRADE_ALREDY_IN_PROGRESS);
			return false;
		} else if (ioBusy) {
			mCallBack.onError(ERROR_DEVICE_BUSY);
			return false;
		} else if (CONNECTION_STATE != STATE_CONNECTED) {
			mCallBack.onError(ERROR_DEVICE_NOT_CONNECTED);
			return false;
		} else {
			TAG_UPDATE_IN_PROGRESS = true;
			downloadFirm();
			otaResult=new OtaResult();
			return true;
		}
	}

	/**
	 * Same checks as updateFirmware, but no offer is needed: the given file goes straight to
	 * firmware mode.
	 */
	public boolean updateFirmwareLocally(FirmwareUpdateProgress uCallback, File downloadedFirm) {
		this.firmProgress = uCallback;
		if (updatingFirmware) {
			mCallBack.onError(ERROR_FIRMWARE_UPGRADE_ALREDY_IN_PROGRESS);
			return false;
		} else if (ioBusy) {
			mCallBack.onError(ERROR_DEVICE_BUSY);
			return false;
		} else if (CONNECTION_STATE != STATE_CONNECTED) {
			mCallBack.onError(ERROR_DEVICE_NOT_CONNECTED);
			return false;
		} else {
			TAG_UPDATE_IN_PROGRESS = true;
			updateFirmwareLocal(downloadedFirm);
			otaResult=new OtaResult();
			return true;
		}
	}

	/**
	 * Same as the two-argument form, and also keeps valuesAfterOTA so those values replace the
	 * tag's current ones in the post-update write-back.
	 */
	public boolean updateFirmwareLocally(FirmwareUpdateProgress uCallback, File downloadedFirm, CorebluiBeaconCharacteristic valuesAfterOTA) {
		this.valuesAfterOTA = valuesAfterOTA;
		this.firmProgress = uCallback;
		if (updatingFirmware) {
			mCallBack.onError(ERROR_FIRMWARE_UPGRADE_ALREDY_IN_PROGRESS);
			return false;
		} else if (ioBusy) {
			mCallBack.onError(ERROR_DEVICE_BUSY);
			return false;
		} else if (CONNECTION_STATE != STATE_CONNECTED) {
			mCallBack.onError(ERROR_DEVICE_NOT_CONNECTED);
			return false;
		} else {
			TAG_UPDATE_IN_PROGRESS = true;
			updateFirmwareLocal(downloadedFirm);
			otaResult=new OtaResult();
			return true;
		}
	}


	/**
	 * Any earlier receiver is unregistered before a new one is registered, so broadcasts are not
	 * handled twice; the DFU progress listener is attached as well.
	 */
	private void init() {
		if (mServiceBroadcastReceiver != null) {
			LocalBroadcastManager bm = LocalBroadcastManager.getInstance(mActivity);
			bm.unregisterReceiver(mServiceBroadcastReceiver);
		}
		registerBroadcastReciver();
		DfuServiceListenerHelper.registerProgressListener(mActivity, mDfuProgressListener);
	}

	/**
	 * On the main thread both handlers bind to its looper. Otherwise a new thread prepares a
	 * looper, creates the handlers and loops forever. The 100 ms sleep gives that thread time to
	 * assign the fields, since nothing else waits for it.
	 */
	private void createHandlers() {
		if (Looper.myLooper() == Looper.getMainLooper()) {
			TagUpdateHandler = new Handler();
			mHandler = new Handler();
		} else {
			Thread t = new Thread(new Runnable() {

				@Override
				public void run() {
					Looper.prepare();
					TagUpdateHandler = new Handler();
					mHandler = new Handler();
					Looper.loop();
				}
			});
			t.start();
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}


	/**
	 * Stops DfuService and detaches the progress listener; exceptions are printed and ignored.
	 */
	private void stopDfuService() {
		try {
			mActivity.stopService(new Intent(mActivity, DfuService.class));
			DfuServiceListenerHelper.unregisterProgressListener(mActivity, mDfuProgressListener);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Stops scanning and asks for Bluetooth to be turned on before returning. When an instance is
	 * already held, it is returned and the device and callback arguments are ignored.
	 */
	public static synchronized CorebluiBeaconConfiguration getInstance(Context con, BluetoothDevice device, CallBack callBack) {
		VeltafenDeviceManager.getInstance(con).stopScan();
		enableBT(con);
		return mCorebluiBeaconConfiguration == null ? new CorebluiBeaconConfiguration(con, device, callBack)
				: mCorebluiBeaconConfiguration;
	}

	/**
	 * Same as above, but a new instance uses the supplied handler.
	 */
	public static synchronized CorebluiBeaconConfiguration getInstance(Context con, BluetoothDevice device, CallBack callBack, Handler h) {
		VeltafenDeviceManager.getInstance(con).stopScan();
		enableBT(con);
		return mCorebluiBeaconConfiguration == null ? new CorebluiBeaconConfiguration(con, device, callBack, h)
				: mCorebluiBeaconConfiguration;
	}



	/**
	 * BluetoothAdapter.enable works asynchronously, so the adapter may still be off when this
	 * returns. A device with no adapter is left alone.
	 */
	private static void enableBT(Context con) {
		BluetoothManager bm = (BluetoothManager) con.getSystemService(Context.BLUETOOTH_SERVICE);
		BluetoothAdapter ba = bm.getAdapter();
		if (ba != null && !ba.isEnabled()) {
			ba.enable();
		}
	}

	/**
	 * Clears the binder's write queue, queues the firmware-update characteristic alone and sends
	 * it. The receiver's disconnect branch, seeing disconnectForFirmwareUpdate, then starts DFU.
	 * If no disconnect arrives within 40 s, FirmwareModeTimeout gives up.
	 */
	private void EnableFirmwareMode() {
		TagUpdateHandler.postDelayed(FirmwareModeTimeout, 40 * 1000);
		updatingFirmware = true;
		disconnectForFirmwareUpdate = true;
		mBinder.clearCharacteristicToWrite();
		mBinder.addFirmwareUpdateCharacteristic();
		mBinder.writeAllCharacterstics();
	}

	/**
	 * Builds the receiver that dispatches service broadcasts by action and registers it for the
	 * actions listed below.
	 */
	private void registerBroadcastReciver() {
		mServiceBroadcastReceiver = new BroadcastReceiver() {
			@SuppressWarnings("deprecation")
			@Override
			public void onReceive(Context context, Intent intent) {
				final String action = intent.getAction();
				final Context activity = mActivity;
				// Without a context or binder there is no service link. A running update is ended,
				// the connection timer is cancelled and a disconnect is reported.
				if (activity == null || mBinder == null) {
					if (updatingFirmware) {
						firmProgress.onOperationComplete(otaResult);
						disconnectForFirmwareUpdate = false;
						updatingFirmware = false;
						pendingWriteCharacterstics=false;
						Logger.LOG("DFU", "activity == null || mBinder == null");
						TAG_UPDATE_IN_PROGRESS = false;
						
						if(pendingWriteCharacterstics && (firmProgress!=null)){
							firmProgress.onOperationComplete(otaResult);
						}
						
					}
					mHandler.removeCallbacks(connectionTimeOutRunnable);
					mCallBack.onStateChanged(STATE_DISCONNECTED);
					Log.d(TAG, "STATE_DISCONNECTED mBinder == null");
					if (Authanticating) {
						Authanticating = false;
						mCallBack.onError(ERROR_DEVICE_CONNECTION);
					}
					return;
				} else if ("gistic.veltafen.SDK.ACTION_STATE_CHANGED".equals(action)) {
					int state = intent.getIntExtra("gistic.veltafen.SDK.EXTRA_DATA", 0);
					// During an update, states other than disconnect are dropped without updating
					// CONNECTION_STATE.
					if (updatingFirmware && (state != STATE_DISCONNECTED)) {
						// Continue Firmware Updating
						return;
					}
					Log.d(TAG, "state = " + state);
					CONNECTION_STATE = state;
					switch (state) {
						case STATE_CONNECTED:
							// Connected is not reported here; the combined-data branch reports it
							// once the tag's values have been read.
							mHandler.removeCallbacks(connectionTimeOutRunnable);
							break;
						case STATE_CONNECTING:
							// Connecting is hidden from the app while settings are being written
							// back after DFU.
							if(!pendingWriteCharacterstics)
								mCallBack.onStateChanged(state);
							else 
								Logger.LOG("DFU", "pendingWriteCharacterstics STATE_CONNECTING");
							break;
						case STATE_DISCONNECTED:
							mHandler.removeCallbacks(connectionTimeOutRunnable);
							// A disconnect in firmware mode is the cue to start DFU. The
							// firmware-mode timeout is cancelled, the link is closed and unbound,
							// and DFU starts on another thread with the values to restore.
							// updatingFirmware stays true, so later state broadcasts are still
							// dropped.
							if (disconnectForFirmwareUpdate || updatingFirmware) {
								TagUpdateHandler.removeCallbacks(FirmwareModeTimeout);
								disconnectForFirmwareUpdate = false;
								updatingFirmware = true;
								Logger.LOG("DFU", "disconnectForFirmwareUpdate");
								disconnect(false);
								if (valuesAfterOTA == null) {
									updatehexT();
								} else {
									updatehexT(valuesAfterOTA);
								}
								return;
							} else {
								
								// Ordinary disconnect: any pending write-back is finished, the
								// service is unbound and stopped, and the binding flags and ioBusy
								// are reset before the app is told.
								TAG_UPDATE_IN_PROGRESS = false;
								if(pendingWriteCharacterstics && (firmProgress!=null)){
									firmProgress.onOperationComplete(otaResult);
									pendingWriteCharacterstics=false;
								}
								
								Log.d(TAG, "STATE_DISCONNECTED switch (state)");
								Intent i = new Intent(activity, VeltafenBeaconService.class);

								try {
									activity.unbindService(mServiceConnection);
									activity.stopService(i);
								} catch (Exception e) {
									e.printStackTrace();
								}
								mBinder = null;
								mBinded = false;
								ioBusy = false;
								if (Authanticating) {
									Authanticating = false;
									mCallBack.onError(ERROR_DEVICE_CONNECTION);
								}
								mCallBack.onStateChanged(STATE_DISCONNECTED);
								// A disconnect while a write waits for verification is reported as
								// a write with the default response, and its timeout is cancelled.
								if (ifVerify) {
									CharacteristicsResponce cr = new CharacteristicsResponce();
									mCallBack.onCharacteristicsWrite(cr);
									ifVerify = false;
									ioBusy = false;
									mHandler.removeCallbacks(configurationTimeout);
									Log.d(TAG, "STATE_DISCONNECTED Failed");
								}
							}
							break;
					}
				} else if ("gistic.veltafen.SDK.ACTION_UUID_READY_STRING".equals(action)) {
					String uuid = intent.getStringExtra("gistic.veltafen.SDK.EXTRA_UUID_STRING");
					try {
						UUIDs = UUID.fromString(uuid);
					} catch (Exception e) {
					}

				} else if ("gistic.veltafen.SDK.ACTION_COMBINE_DATA_READY".equals(action)) {
					// One broadcast carries every setting. They are stored as the new baseline for
					// write comparisons, and only now is the connection reported as connected.
					int Major = MAJOR = intent.getIntExtra("gistic.veltafen.SDK.EXTRA_MAJOR", 0);
					int Minor = MINOR = intent.getIntExtra("gistic.veltafen.SDK.EXTRA_MINOR", 0);
					connectTimeout = intent.getIntExtra("gistic.veltafen.SDK.EXTRA_DATA_CONNECTABLE_TIME", 0);
					INTERVAL = intent.getIntExtra("gistic.veltafen.SDK.EXTRA_INTERVAL", 0);
					RSSI = intent.getIntExtra("gistic.veltafen.SDK.EXTRA_DATA_RSSI", 0);
					txPower = intent.getIntExtra("gistic.veltafen.SDK.EXTRA_TX", 0);
					int Interval = INTERVAL;
					// Converts to caller units: a raw 1000 gives 100.0.
					float f = Interval / 10.0F;
					ParcelUuid p = intent.getParcelableExtra("gistic.veltafen.SDK.EXTRA_UUID_STRING");
					UUIDs = p.getUuid();
					Authanticating = false;
					// During the write-back the app's CallBack is not told of the connection;
					// firmProgress receives a progress message instead.
					if(pendingWriteCharacterstics == false){
						mCallBack.onStateChanged(STATE_CONNECTED);
					}else{
						if(firmProgress!=null){
							firmProgress.OnReConfiguring("Connected");
							Logger.LOG("DFU", "OnReConfiguring(Connected)");
						}
					}
					if (ifVerify) {
						// Compares the written fields with what the tag now reports. The expected
						// Interval was stored in raw tenths by write, so it compares directly with
						// the broadcast value.
						if (CorebluiBeaconCharacteristicToVerify.Major == Major && CorebluiBeaconCharacteristicToVerify.Minor == Minor && (CorebluiBeaconCharacteristicToVerify.ConnectTimeout == connectTimeout && CorebluiBeaconCharacteristicToVerify.Interval == Interval && CorebluiBeaconCharacteristicToVerify.txPower == txPower && CorebluiBeaconCharacteristicToVerify.mUUID.equals(UUIDs))) {
							ifVerify = false;
							Logger.LOG("DFU", "verification");
							if(pendingWriteCharacterstics == false){
								CharacteristicsResponce cr = new CharacteristicsResponce();
								cr.setWriteResponce(CharacteristicsResponce.WRITE_OK);
								mCallBack.onCharacteristicsWrite(cr);
								mCallBack.onMajorMinorReady(Major, Minor);
								mCallBack.onTxPowerReady(Utlis.toDBM(txPower));
								mCallBack.onIntervalReady(f);
								mCallBack.onConnectTimeoutReady(connectTimeout);
								mCallBack.onRssiReady(RSSI);
								String tempUUID = UUIDs.toString();
								mCallBack.onUuidReady(tempUUID);
							}else{
								Logger.LOG("DFU", "pendingWriteCharacterstics true");
								firmProgress.OnReConfiguring("Configuration loaded successfully");
								otaResult.setWriteConfigSuccessful(true);
								firmProgress.onOperationComplete(otaResult);
								pendingWriteCharacterstics=false;
								TAG_UPDATE_IN_PROGRESS = false;
								updatingFirmware=false;
							}

						} else {
							// On a mismatch, a write-back ends with otaResult lacking the
							// config-success flag, while a normal write gets the default response.
							if (pendingWriteCharacterstics) {
								firmProgress.onOperationComplete(otaResult);
							} else {
								CharacteristicsResponce cr = new CharacteristicsResponce();
								mCallBack.onCharacteristicsWrite(cr);
							}
							Log.d(TAG, "verify Failed");
						}
						// The configuration timeout is cancelled whether or not the values
						// matched.
						mHandler.removeCallbacks(configurationTimeout);
						ifVerify = false;

					} else if (TAG_UPDATE_IN_PROGRESS == false) {
						mCallBack.onMajorMinorReady(Major, Minor);
						mCallBack.onTxPowerReady(Utlis.toDBM(txPower));
						mCallBack.onIntervalReady((float) INTERVAL / 10);
						mCallBack.onConnectTimeoutReady(connectTimeout);
						mCallBack.onRssiReady(RSSI);
						String tempUUID = UUIDs.toString();
						mCallBack.onUuidReady(tempUUID);
					}

				} else if ("gistic.veltafen.SDK.ACTION_TAG_INFO_READY".equals(action)) {
					String tagInfo = (intent.getStringExtra("gistic.veltafen.SDK.DATA_TAG_INFO"));
					// Comma-separated fields: "2.0,1.0,B,true,false" gives TagVersion "2.0",
					// HardwareVersion "1.0", revision "B", LED available and no buzzer. Fewer than
					// five fields throw, and the default TagInfo is used while TAG_INFO and ioBusy
					// stay as they were.
					String[] st = tagInfo.split(",");
					TagInfo t;
					try {
						t = new TagInfo(st[1], st[0], st[2], st[3].equals("true") ? true : false, st[4].equals("true") ? true : false);
						TAG_INFO = t;
						ioBusy = false;
						// After the post-DFU reconnect, tag info marks the point where the saved
						// settings are rewritten. ioBusy is cleared first because write rejects a
						// busy link.
						if(pendingWriteCharacterstics){
							setiBeaconCharacteristic(cachedCharacterstics);
							Logger.LOG("dfu", "re-writing major=" + cachedCharacterstics.Major+" "
									+ "Minor ="+ cachedCharacterstics.Minor+" "
									+ "uuid="+ cachedCharacterstics.mUUID.toString()+" "
									+ "txpower="+ cachedCharacterstics.txPower+" "
									+ "interval="+ cachedCharacterstics.Interval+" "
									+ "rssi="+ cachedCharacterstics.calibratedRSSI);
							firmProgress.OnReConfiguring("Writing configuration...");
						}

					} catch (Exception e) {
						e.printStackTrace();
						t = new TagInfo();

					}

					Log.i("info", "From mServiceBroadcastReceiver=" + tagInfo);
					// Reported even after a parse failure, as the default TagInfo, but not during
					// the write-back.
					if(pendingWriteCharacterstics == false){
						mCallBack.onTagInfoReady(t);
					}
				} else if ("gistic.veltafen.SDK.ACTION_DONE".equals(action)) {
					// Service setup finished: authentication starts, and the flag marks the window
					// in which a failure counts as a connection error.
					mBinder.authunticateTag();
					Authanticating = true;
				} else if ("gistic.veltafen.SDK.ACTION_AUTHUNTICATION_READY".equals(action)) {
					// Once authenticated, the initial reads are requested; failures are printed.
					try {
						mBinder.readFirst();
					} catch (Exception e) {
						e.printStackTrace();
					}
				} else if ("gistic.veltafen.SDK.ACTION_WRITE_DONE".equals(action)) {
					// After a write, the service reconnects, and the values that come back are
					// checked in the ifVerify branch.
					mBinder.reconnect();
				} else if ("gistic.veltafen.SDK.ACTION_UPDATE_AVAILABLE".equals(action)) {

					VeltafenBeaconService.OtaInfo i = (VeltafenBeaconService.OtaInfo) intent.getParcelableExtra("gistic.veltafen.SDK.EXTRA_DATA_UPDATE_INFO");
					// Offers are ignored during the write-back. The stored OtaAvailableInfo is
					// what updateFirmware requires.
					if (i != null && !pendingWriteCharacterstics) {
						mCallBack.onFirmwareUpdateAvailable("" + i.getFirmwareVersion(), TAG_INFO.getTagVersion());
						OtaAvailableInfo = i;
					}
				} else if ("gistic.veltafen.SDK.ACTION_UART_DATA_RCVD".equals(action)) {
					mCallBack.onUartRead(intent.getByteArrayExtra("gistic.veltafen.SDK.EXTRA_DATA_UART_DATA"));
				} else if ("gistic.veltafen.SDK.ACTION_UART_DATA_SENT".equals(action)) {
					mCallBack.onUartWrite(intent.getByteArrayExtra("gistic.veltafen.SDK.EXTRA_DATA_UART_DATA"));
				} else if ("gistic.veltafen.SDK.ACTION_GATT_ERROR".equals(action)) {
					// A GATT error is reported to the app unless an update or write-back is
					// running, with ERROR_UNSUPPORTED_DEVICE reported separately. The link is
					// closed in every case, and a pending write-back gets
					// UPDATE_ERROR_RE_CONFIGURE_ERROR.
					int error = intent.getIntExtra("gistic.veltafen.SDK.EXTRA_DATA", 0);
					if (error != VeltafenBeaconService.ERROR_UNSUPPORTED_DEVICE) {
						if (!updatingFirmware && !pendingWriteCharacterstics) {
							mCallBack.onStateChanged(STATE_DISCONNECTED);
							Log.d(TAG, "STATE_DISCONNECTED onDefaultError");
							if (Authanticating) {
								ioBusy = false;
								Authanticating = false;
								mCallBack.onError(ERROR_DEVICE_CONNECTION);
							}
						}
					} else {
						if (!updatingFirmware && !pendingWriteCharacterstics) {
							mCallBack.onStateChanged(STATE_DISCONNECTED);
							mCallBack.onError(ERROR_UNSUPPORTED_DEVICE);
						}
					}
					mBinder.disconnectAndClose();
					TAG_UPDATE_IN_PROGRESS = false;
					if (pendingWriteCharacterstics) {
						firmProgress.onError(mBluetoothDevice.getAddress(), UPDATE_ERROR_RE_CONFIGURE_ERROR);
					}
					Log.d(TAG, "disconnectAndClose");
				}
			}
		};

		IntentFilter f = new IntentFilter();
		f.addAction("gistic.veltafen.SDK.ACTION_STATE_CHANGED");
		f.addAction("gistic.veltafen.SDK.ACTION_DONE");
		f.addAction("gistic.veltafen.SDK.ACTION_UUID_READY");
		f.addAction("gistic.veltafen.SDK.ACTION_MAJOR_MINOR_READY");
		f.addAction("gistic.veltafen.SDK.ACTION_RSSI_READY");
		f.addAction("gistic.veltafen.SDK.ACTION_INTERVAL_READY");
		f.addAction("gistic.veltafen.SDK.ACTION_TX_POWER_READY");
		f.addAction("gistic.veltafen.SDK.ACTION_GATT_ERROR");
		f.addAction("gistic.veltafen.SDK.ACTION_CONNECTABLE_TIME_READY");
		f.addAction("gistic.veltafen.SDK.ACTION_VOLTAGE_READY");
		f.addAction("gistic.veltafen.SDK.ACTION_TAG_INFO_READY");
		f.addAction("gistic.veltafen.SDK.ACTION_AUTHUNTICATION_READY");
		f.addAction("gistic.veltafen.SDK.ACTION_COMBINE_DATA_READY");
		f.addAction("gistic.veltafen.SDK.ACTION_WRITE_DONE");
		f.addAction("gistic.veltafen.SDK.ACTION_UPDATE_AVAILABLE");
		f.addAction("gistic.veltafen.SDK.ACTION_UART_DATA_RCVD");
		f.addAction("gistic.veltafen.SDK.ACTION_UART_DATA_SENT");

		// LocalBroadcastManager delivers only broadcasts sent within this process, on the main
		// thread.
		LocalBroadcastManager bm = LocalBroadcastManager.getInstance(mActivity);
		bm.registerReceiver(mServiceBroadcastReceiver, f);
	}

	/**
	 * The receiver is unregistered before "dc" is sent, so this instance does not receive it. The
	 * link is closed, the service unbound if bound, and the singleton slot cleared.
	 */
	public void onDestroy() {
		LocalBroadcastManager bm = LocalBroadcastManager.getInstance(mActivity);
		bm.unregisterReceiver(mServiceBroadcastReceiver);

		Intent intent = new Intent();
		intent.setAction("dc");
		bm.sendBroadcast(intent);
		DfuServiceListenerHelper.unregisterProgressListener(mActivity, mDfuProgressListener);
		try {
			if (mBinder != null) {
				mBinder.disconnectAndClose();
			}
			if (mBinded)
				mActivity.unbindService(mServiceConnection);
		} catch (Exception e) {
			e.printStackTrace();
		}
		mServiceBroadcastReceiver = null;
		mCorebluiBeaconConfiguration = null;
	}

	/**
	 * If the link is not fully disconnected, or an update is running, only the current state is
	 * reported. Otherwise the service is started with the device and key, then bound with no
	 * flags, so binding does not create it. ioBusy stays set until tag info or a disconnect clears
	 * it, and a 15 s timer guards the attempt.
	 */
	public void connect() {
		if (TAG_UPDATE_IN_PROGRESS == true) {
			if (mCallBack != null)
				mCallBack.onError(ERROR_TAG_UPDATE_IN_PROGRESS);
		}
		if (CONNECTION_STATE != STATE_DISCONNECTED || updatingFirmware) {
			mCallBack.onStateChanged(CONNECTION_STATE);
		} else {
			ioBusy = true;
			Intent intent = new Intent(mActivity, VeltafenBeaconService.class);
			intent.putExtra("gistic.veltafen.SDK.EXTRA_DATA", mBluetoothDevice);
			intent.putExtra("gistic.veltafen.SDK.EXTRA_AUTHENTICATION_KEY", AuthenticationKey);
			mActivity.startService(intent);
			mBinded = true;
			mActivity.bindService(intent, mServiceConnection, 0);
			mHandler.postDelayed(connectionTimeOutRunnable, 15 * 1000);
		}
	}

	/**
	 * Same start-and-bind as connect, without the state check or connection timeout.
	 */
	private void connectDuringTagUpdate() {
		ioBusy = true;
		Intent intent = new Intent(mActivity, VeltafenBeaconService.class);
		intent.putExtra("gistic.veltafen.SDK.EXTRA_DATA", mBluetoothDevice);
		intent.putExtra("gistic.veltafen.SDK.EXTRA_AUTHENTICATION_KEY", AuthenticationKey);
		mActivity.startService(intent);
		mBinded = true;
		mActivity.bindService(intent, mServiceConnection, 0);
	}

	/**
	 * Fires 15 s after connect unless a connected or disconnected state cancels it. With a binder
	 * it closes the link; without one it reports the disconnect directly.
	 */
	private final Runnable connectionTimeOutRunnable = new Runnable() {

		@Override
		public void run() {
			if (mBinder != null) {
				mBinder.disconnectAndClose();
			} else if (mCallBack != null) {
				mCallBack.onStateChanged(STATE_DISCONNECTED);
			}

		}
	};

	/**
	 * Blocks the calling thread for the given milliseconds.
	 */
	private void delay(int time) {
		try {
			Thread.sleep(time);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Fires 40 s after firmware mode was requested. If the disconnect has not cleared
	 * disconnectForFirmwareUpdate, the update is abandoned and reported as complete with whatever
	 * otaResult holds.
	 */
	private Runnable FirmwareModeTimeout = new Runnable() {

		@Override
		public void run() {
			if (disconnectForFirmwareUpdate) {
				disconnectForFirmwareUpdate = false;
				TAG_UPDATE_IN_PROGRESS = false;
				pendingWriteCharacterstics=false;
				stopDfuService();


				if (firmProgress != null) {
					firmProgress.onOperationComplete(otaResult);
				}
			}

		}
	};

	/**
	 * Fires 40 s after DFU starts. If no DFU callback has set TagUpdateStarted, the update flags
	 * are cleared, the service stopped and the operation reported complete.
	 */
	private Runnable FirmwareStartUpdateTimeOut = new Runnable() {

		@Override
		public void run() {
			if (!TagUpdateStarted) {
				if (firmProgress != null) {
					firmProgress.onOperationComplete(otaResult);
				}
				disconnectForFirmwareUpdate = false;
				TAG_UPDATE_IN_PROGRESS = false;
				pendingWriteCharacterstics=false;
				stopDfuService();
			}

		}
	};

	/**
	 * Relays DFU progress to firmProgress. Completion stops the service and schedules a reconnect
	 * 5 s later; abort and error reset state and reconnect at once. Each of these sets
	 * TagUpdateStarted, so the start timeout does not fire its cleanup.
	 */
	private final DfuProgressListener mDfuProgressListener = new DfuProgressListenerAdapter() {
		@Override
		public void onDeviceConnecting(String deviceAddress) {
			Logger.LOG("DFU", "onDeviceConnecting");
			if (firmProgress != null) {
				firmProgress.onDeviceConnecting(deviceAddress);
			}
		}

		@Override
		public void onDfuProcessStarting(String deviceAddress) {
			Logger.LOG("DFU", "onDfuProcessStarting");
			if (firmProgress != null) {
				firmProgress.onUpdateStart(deviceAddress);
			}
			TagUpdateStarted = true;
		}

		@Override
		public void onEnablingDfuMode(String deviceAddress) {
			Logger.LOG("DFU", "onEnablingDfuMode");
		}

		@Override
		public void onFirmwareValidating(String deviceAddress) {
			Logger.LOG("DFU", "onFirmwareValidating");
		}

		@Override
		public void onDeviceDisconnecting(String deviceAddress) {
			Logger.LOG("DFU", "onDeviceDisconnecting");
		}

		@Override
		public void onDfuCompleted(String deviceAddress) {
			stopDfuService();
			updatingFirmware = false;
			Logger.LOG("DFU", "onDfuCompleted");
			// reconnect after the tag restarts to write the configuration back
			mHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					connect();
				}
			}, 5000);
			firmProgress.onUpdateComplete(deviceAddress);
			firmProgress.OnReConfiguring("Connecting.. to reconfigure tag");
			TagUpdateStarted = true;
			// This flag is read by the app through onOperationComplete after the write-back
			// finishes.
			otaResult.setOtaSuccessfull(true);
		}

		@Override
		public void onDfuAborted(String deviceAddress) {
			Logger.LOG("DFU", "onDfuAborted");
			updatingFirmware = false;
			pendingWriteCharacterstics = false;
			TAG_UPDATE_IN_PROGRESS = false;
			stopDfuService();
			if (firmProgress != null) {
				firmProgress.onError(deviceAddress, UPDATE_ERROR_UPDATE_ABORTED);
			}
			// Forced to disconnected so that connect passes its state check and rebinds.
			CONNECTION_STATE = STATE_DISCONNECTED;
			connect();
			TagUpdateStarted = true;
		}

		@Override
		public void onProgressChanged(String deviceAddress, int percent, float speed, float avgSpeed, int currentPart, int partsTotal) {
			Logger.LOG("DFU", "onProgressChanged " + percent + "%");
			if (firmProgress != null) {
				// One is added to the library's percentage, so 0 is shown as 1 and 99 as 100.
				firmProgress.onProgressChanged(deviceAddress, percent + 1, speed, avgSpeed, currentPart, partsTotal);
			}
			TagUpdateStarted = true;
		}

		@Override
		public void onError(String deviceAddress, int error, int errorType, String message) {
			Logger.LOG("DFU", "onError");
			if (firmProgress != null) {
				firmProgress.onError(deviceAddress, UPDATE_ERROR_CONNECTION_ERROR);
			}
			stopDfuService();
			pendingWriteCharacterstics = false;
			TAG_UPDATE_IN_PROGRESS = false;
			// Reset so the following connect starts a fresh connection.
			CONNECTION_STATE = STATE_DISCONNECTED;
			connect();
			TagUpdateStarted = true;
		}
	};

	/**
	 * Returns true in every case; an exception from the blocking path is reported as a write with
	 * the default response.
	 */
	public boolean setiBeaconCharacteristic(CorebluiBeaconCharacteristic ch) {
		try {
			setiBeaconCharacteristicBlocking(ch);
		} catch (Exception e) {
			CharacteristicsResponce cr = new CharacteristicsResponce();
			mCallBack.onCharacteristicsWrite(cr);
		}

		return true;
	}

	/**
	 * Each null field of ch falls back to the value last read from the tag, so callers may change
	 * a single setting.
	 */
	private boolean setiBeaconCharacteristicBlocking(CorebluiBeaconCharacteristic ch) {
		if (TAG_UPDATE_IN_PROGRESS == true) {
			if (mCallBack != null)
				mCallBack.onError(ERROR_TAG_UPDATE_IN_PROGRESS);
		}
		Integer Major = (-1), Minor = (-1), Connecttime = (-99), ledbuzzer = (-99), WbuzzerTag = (-99), WledTag = (-99);
		float Interval;
		if (ch.Major == null) {
			Major = MAJOR;
		} else {
			Major = ch.Major;
		}
		if (ch.Minor == null) {
			Minor = MINOR;
		} else {
			Minor = ch.Minor;
		}
		// An Interval of 0 means keep the current one; otherwise caller units are scaled to raw
		// tenths, so 100.0 becomes 1000.
		if (ch.Interval == 0) {
			Interval = INTERVAL;
		} else {
			Interval = ch.Interval * 10;
		}
		Integer mTxPower;
		if (ch.txPower == null) {
			mTxPower = txPower;
		} else {
			mTxPower = ch.txPower;
		}

		if (ch.ConnectTimeout == null) {
			Connecttime = connectTimeout;
		} else {
			Connecttime = ch.ConnectTimeout;
		}
		Integer calibratedRSSi = 0;
		if (ch.calibratedRSSI == null) {
			calibratedRSSi = RSSI;
		} else {
			calibratedRSSi = ch.calibratedRSSI;
		}
		UUID mUUIDs;

		// The queue is cleared so that write only adds the characteristics that changed.
		mBinder.clearCharacteristicToWrite();
		if (ch.mUUID != null) {
			mUUIDs = ch.mUUID;
		} else
			mUUIDs = UUIDs;
		Logger.LOG("dbg_wr", "callingWrite");
		return write(Major, Minor, mTxPower, Interval, Connecttime, calibratedRSSi, mUUIDs);

	}

	/**
	 * Fires 15 s after a write unless verification cancels it, and closes the link. During a
	 * write-back it clears every pending mHandler callback, including the delayed reconnect and
	 * I/O release, and ends the update. Otherwise it reports a failed write and a disconnect.
	 */
	private Runnable configurationTimeout = new Runnable() {

		@Override
		public void run() {
			Logger.LOG("dbg_wr", "configurationTimeout");
			if (mBinder != null) {
				mBinder.disconnectAndClose();
			}

			if (pendingWriteCharacterstics) {
				if(firmProgress!=null){
					mHandler.removeCallbacksAndMessages(null);
					firmProgress.onOperationComplete(otaResult);
				}
				disconnectForFirmwareUpdate = false;
				TAG_UPDATE_IN_PROGRESS = false;
				pendingWriteCharacterstics=false;
				stopDfuService();
			} else {
				CharacteristicsResponce cr = new CharacteristicsResponce();
				mCallBack.onCharacteristicsWrite(cr);
				mCallBack.onStateChanged(STATE_DISCONNECTED);
			}
			Log.d(TAG, "configurationTimeout");
		}
	};

	/**
	 * Queues the UUID characteristic only when the UUID changed, and the combined characteristic
	 * when any of its six values changed. The float interval is cut to an int, so 1005.5 becomes
	 * 1005. The busy check comes after queueing, so a rejected call leaves those items in the
	 * queue.
	 */
	private boolean write(int Major, int Minor, int mTxPower, float Interval, int Connecttime, int calibratedRSSi, UUID mUUIDs) {
		Logger.LOG("dbg_wr", "write");

		int iInterval = (int) Interval;
		if (!UUIDs.equals(mUUIDs)) {
			mBinder.adduuidCharacteristic(mUUIDs);
		} else {
			mUUIDs = UUIDs;
		}

		if (calibratedRSSi != RSSI || Connecttime != connectTimeout || mTxPower != txPower || iInterval != INTERVAL || Minor != MINOR || Major != MAJOR) {
			mBinder.addcombineCharacteristic(Major, Minor, calibratedRSSi, mTxPower, iInterval, Connecttime);
		}

		if (ioBusy) {
			Logger.LOG("dbg_wr", "ioBusy");
			mCallBack.onError(ERROR_DEVICE_BUSY);
			CharacteristicsResponce cr = new CharacteristicsResponce();
			cr.setWriteResponce(CharacteristicsResponce.WRITE_FAILED);
			mCallBack.onCharacteristicsWrite(cr);
			return false;
		}

		// An empty queue means nothing changed: success is reported without touching the tag, and
		// a write-back ends the update after 100 ms.
		int cnt = mBinder.getCharacteristicToWriteCount();
		if (cnt == 0) {
			Logger.LOG("dbg_wr", "");
			if(pendingWriteCharacterstics && firmProgress!=null){
				mHandler.postDelayed(new Runnable() {
					@Override
					public void run() {
						firmProgress.onOperationComplete(otaResult);
					}
				},100);
				TAG_UPDATE_IN_PROGRESS = false;
				pendingWriteCharacterstics=false;
				Logger.LOG("DFU", "no need to write");
				Logger.LOG("dbg_wr", "no need to write");
			}else{
				CharacteristicsResponce cr = new CharacteristicsResponce();
				cr.setWriteResponce(CharacteristicsResponce.WRITE_OK);
				mCallBack.onCharacteristicsWrite(cr);
				Logger.LOG("dbg_wr", "WRITE_OK");
			}
			Logger.LOG("dbg_wr", "cnt=0");
			Logger.LOG(TAG, "mBinder.getCharacteristicToWriteCount()==0");
			return true;
		}
		// Otherwise the queue is sent, the expected values are recorded for the ifVerify check,
		// and a 15 s timeout is armed.
		ioBusy = true;
		mBinder.writeAllCharacterstics();
		CorebluiBeaconCharacteristicToVerify = new CorebluiBeaconCharacteristic(Major, Minor, calibratedRSSi, mUUIDs, mTxPower, Interval, Connecttime);
		ifVerify = true;
		mHandler.postDelayed(configurationTimeout, 15 * 1000);
		Logger.LOG("dbg_wr", "postDelayed");
		return true;
	}

	/**
	 * Does nothing while ioBusy is set. The busy flag is released by a 2 s timer rather than by a
	 * write result.
	 */
	public void TurnOnBuzzer() {
		if (TAG_UPDATE_IN_PROGRESS == true) {
			if (mCallBack != null)
				mCallBack.onError(ERROR_TAG_UPDATE_IN_PROGRESS);
		}
		if (!ioBusy) {
			ioBusy = true;
			mBinder.clearCharacteristicToWrite();
			mBinder.addLedBuzzerCharacteristic(false, true);
			mBinder.writeAllCharacterstics();
			freeIo(2 * 1000);
		}
	}

	/**
	 * Same as TurnOnBuzzer, with the two flag arguments swapped.
	 */
	public void TurnOnLED() {
		if (TAG_UPDATE_IN_PROGRESS == true) {
			if (mCallBack != null)
				mCallBack.onError(ERROR_TAG_UPDATE_IN_PROGRESS);
		}
		if (!ioBusy) {
			ioBusy = true;
			mBinder.clearCharacteristicToWrite();
			mBinder.addLedBuzzerCharacteristic(true, false);
			mBinder.writeAllCharacterstics();
			freeIo(2 * 1000);
		}
	}

	/**
	 * Same pattern with both flags set, and ioBusy raised without checking it first.
	 */
	private void notifyWriteDone() {
		ioBusy = true;
		mBinder.clearCharacteristicToWrite();
		mBinder.addLedBuzzerCharacteristic(true, true);
		mBinder.writeAllCharacterstics();
		freeIo(2 * 1000);
	}

	/**
	 * Releases ioBusy after the delay on mHandler, whatever the write outcome.
	 */
	private void freeIo(int time) {
		mHandler.postDelayed(new Runnable() {

			@Override
			public void run() {
				ioBusy = false;
			}
		}, time);
	}


	/**
	 * Pads the data to a 20-byte frame with zeros: 3 bytes become 3 data bytes and 17 zeros. Input
	 * of 20 bytes or more is not sent.
	 */
	public void writeUart(byte[] data) {
		byte[] arr = new byte[20];
		if (data.length < 20) {
			for (int i = 0; i < arr.length; i++) {
				if (i < data.length) {
					arr[i] = data[i];
				} else {
					arr[i] = 0x00;
				}
			}
			mBinder.clearCharacteristicToWrite();
			mBinder.addTxCharacteristic(arr);
			mBinder.writeAllCharacterstics();
		}
	}


	/**
	 * Closes the GATT link and unbinds if bound; mBinder and mBinded keep their values here.
	 */
	private void disconnect(boolean clearState) {
		try {
			if (mBinder != null) {
				mBinder.disconnectAndClose();
			}
			if (mBinded)
				mActivity.unbindService(mServiceConnection);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Calls driven by the receiver arrive on the main thread; timeout calls arrive on mHandler's
	 * thread.
	 */
	public interface CallBack {
		public void onCharacteristicsWrite(CharacteristicsResponce characteristicsResponce);

		public void onUuidReady(String UUID);

		public void onMajorMinorReady(int major, int minor);

		public void onIntervalReady(float interval);

		public void onConnectTimeoutReady(int conTime);

		public void onTagInfoReady(TagInfo info);

		public void onTxPowerReady(int txPower);

		public void onRssiReady(int rssi);

		public void onError(int error);

		public void onStateChanged(int state);

		public void onUartRead(byte[] data);

		public void onUartWrite(byte[] data);

		/**
		 * The first argument gets the offered firmware version and the second TAG_INFO's tag
		 * version.
		 */
		public void onFirmwareUpdateAvailable(String tagVersion, String tagFirmware);
	}

	/**
	 * onOperationComplete is the last call of each update that gets past the start, carrying the
	 * otaResult flags.
	 */
	public interface FirmwareUpdateProgress {
		public void OnDownloadStart();

		public void OnDownloadProgressUpdate(int progress);

		public void OnDownloadError(String error);

		public void OnReConfiguring(String error);

		public void onUpdateComplete(String errors);
		
		
		public void onOperationComplete(OtaResult result);

		public void EnteringUpdateMode();

		public void onDeviceConnecting(String deviceAddress);

		public void onUpdateStart(String deviceAddress);

		public void onProgressChanged(String deviceAddress, int percent, float speed, float speedmean, int currentPart, int totalPart);

		public void onError(String deviceAddress, int errorCode);
	}

	/**
	 * Downloads the offered firmware into a file named "hex" in the app's private "firm"
	 * directory, replacing any earlier file. Errors are kept in fields for onPostExecute.
	 */
	class DownloadTask extends AsyncTask<String, Integer, String> {
		private boolean error = false;
		private String errorMSG = "";

		@Override
		protected void onPreExecute() {
			firmProgress.OnDownloadStart();
		}

		@Override
		protected String doInBackground(String... sUrl) {
			InputStream input = null;
			OutputStream output = null;
			HttpURLConnection connection = null;
			File ftpdir = mActivity.getDir("firm", Context.MODE_PRIVATE);
			final File file = new File(ftpdir, "hex");
			// Set before the download, so the DFU step always reads this path.
			downloadedFirmware = file;
			try {
				URL url = new URL(OtaAvailableInfo.getFtpURL());
				connection = (HttpURLConnection) url.openConnection();
				connection.connect();

				// expect HTTP 200 OK, so we don't mistakenly save error report
				// instead of the file
				if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
					error = true;
					errorMSG = "Server returned HTTP " + connection.getResponseCode() + " " + connection.getResponseMessage();
					return errorMSG;
				}

				// this will be useful to display download percentage
				// might be -1: server did not report the length
				int fileLength = connection.getContentLength();

				// download the file
				input = connection.getInputStream();
				output = new FileOutputStream(file);

				byte data[] = new byte[4096];
				long total = 0;
				int count;
				while ((count = input.read(data)) != -1) {
					total += count;
					// publishing the progress....
					if (fileLength > 0) // only if total length is known
						if (firmProgress != null) {
							publishProgress((int) (total * 100 / fileLength));
						}
					output.write(data, 0, count);
				}
				
				long length=file.length();
				// A size mismatch marks an error, though the method still returns null;
				// onPostExecute reads the flag, not the result.
				if(fileLength != -1 && length!=fileLength){
					error = true;
					errorMSG = "Invalid file length";
					
				}

			} catch (Exception e) {
				errorMSG = e.getMessage();
				error = true;
				return e.toString();
			} finally {
				try {
					if (output != null)
						output.close();
					if (input != null)
						input.close();
				} catch (IOException ignored) {
				}

				if (connection != null)
					connection.disconnect();
			}
			return null;
		}

		@Override
		protected void onProgressUpdate(Integer... progress) {
			super.onProgressUpdate(progress);
			firmProgress.OnDownloadProgressUpdate(progress[0]);
		}

		@Override
		protected void onPostExecute(String result) {
			// A good download moves straight to firmware mode; a failure clears the update flag
			// and reports the message.
			if (error != true) {
				EnableFirmwareMode();
				if(firmProgress!=null){
					firmProgress.EnteringUpdateMode();
				}
			} else {
				TAG_UPDATE_IN_PROGRESS = false;
				if(firmProgress!=null){
					firmProgress.OnDownloadError("Error downloading file:"+errorMSG);
				}
			}
		}
	}

	/**
	 * Keeps the binder. A service that is disconnected is told to connect; one already connected
	 * is left as is, and its values are not read again here.
	 */
	private ServiceConnection mServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			VeltafenBeaconService.ServiceBinder binder = (VeltafenBeaconService.ServiceBinder) service;
			mBinder = binder;
			final int state = binder.getState();
			switch (state) {
				case STATE_DISCONNECTED:
					Log.i(TAG, "SERVICE_STATE_DISCONNECTED");
					binder.connect();
					break;
				case STATE_CONNECTED:
					Log.i(TAG, "STATE_CONNECTED");
					return;
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0) {
			// Clears the binder, so later writes through it throw until the service is bound
			// again.
			mBinder = null;

		}
	};


	/**
	 * The no-argument form keeps empty strings and marks LED and buzzer as available; it is used
	 * when the tag-info string cannot be parsed.
	 */
	public class TagInfo {
		String HardwareVersion = "", TagVersion = "", HardwareRevision = "";
		boolean ledAvailable = true, buzzerAvailable = true;

		public TagInfo() {
		}

		public TagInfo(String HardwareVersion, String TagVersion, String HardwareRevision, boolean ledAvailable, boolean buzzerAvailable) {
			this.HardwareVersion = HardwareVersion;
			this.TagVersion = TagVersion;
			this.HardwareRevision = HardwareRevision;
			this.ledAvailable = ledAvailable;
			this.buzzerAvailable = buzzerAvailable;
		}

		public String getHardwareVersion() {
			return HardwareVersion;
		}

		public String getTagVersion() {
			return TagVersion;
		}

		public String getHardwareRevision() {
			return HardwareRevision;
		}

		public boolean isLedAvailable() {
			return ledAvailable;
		}

		public boolean isBuzzerAvailable() {
			return buzzerAvailable;
		}
	}

}
