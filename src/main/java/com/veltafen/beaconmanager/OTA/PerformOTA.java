/*
 * Drives one beacon through an optional firmware update and then an optional settings write,
 * retrying across reconnects until each step succeeds or its retry budget runs out, and reports an
 * outcome through OtaCallback.OnUpdateComplete. start() builds a CorebluiBeaconConfiguration for
 * the device and connects. Each time tag info arrives, onTagInfoReady uses the shared IS_OTA_DONE
 * and IS_CONFIG_DONE flags and the three retry counters to pick the next step. performOTA hands
 * the hex file and the settings to the SDK, and its completion callback sets the flags and then
 * either finishes or reconnects to go round again. Disconnects schedule a reconnect on otaHandler
 * after three seconds while work and budget remain.
 */
package com.veltafen.beaconmanager.OTA;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.os.Handler;
import android.util.Log;

import com.veltafen.beaconmanager.Misc.Logger;

import veltafen.SDK.Configuration.CharacteristicsResponce;
import veltafen.SDK.Configuration.CorebluiBeaconConfiguration;
import veltafen.SDK.Configuration.OtaResult;

import java.io.File;

public class PerformOTA {
	/**
	 * Replaced by every start() call and null until the first one, so destory() and disconnect()
	 * need start() to have run.
	 */
	CorebluiBeaconConfiguration config;
	Context ctx;
	/**
	 * May be null at construction; start() then resolves it from the first ComboID entry, used as
	 * a Bluetooth address.
	 */
	BluetoothDevice bd;
	TagToUpdate tag;
	OtaCallback mcallback;
	/**
	 * Outcome flags set by the SDK callbacks and read by every result ladder; this class never
	 * sets them back to false.
	 */
	private boolean IS_OTA_DONE = false;
	private boolean IS_CONFIG_DONE = false;
	/**
	 * Retry limits are compared with <=, so a step can run one more time than its limit: config
	 * counters 0 through 20 allow 21 attempts, and OTA counters 0 through 15 allow 16.
	 */
	private final int MAX_CONFIG_RETRY=20;
	private final int MAX_OTA_RETRY=15;
	private final int MAX_CONNECTION_RETRY=15;
	/**
	 * Reset to 0 whenever tag info arrives, so it counts consecutive connection attempts without a
	 * successful read, not total connects.
	 */
	private int config_retry_counter=0;
	private int connection_retry_counter=0;
	private int ota_retry_counter=0;
	private final String TAG_OTA="TAG_OTA";
	int last_state;
	/**
	 * Handler() binds to the Looper of the constructing thread, so a PerformOTA must be built on a
	 * thread that has one; every delayed retry runs there.
	 */
	final Handler otaHandler=new Handler();
	private boolean blink_led=false;
	/**
	 * Guards startAgain: a delayed restart is skipped if start() or a state change set this to
	 * true in the meantime.
	 */
	private boolean running=false;
	/**
	 * Tears down the current connection and schedules a fresh start(); the connecting, connected
	 * and disconnected state callbacks remove it from otaHandler.
	 */
	final Runnable connectingTimeout=new Runnable() {
		
		@Override
		public void run() {

			if (config != null)
				config.onDestroy();
			// Cleared so that the delayed check in startAgain lets start() run.
			running=false;
			startAgain();
		}
	};
	/**
	 * Posts start() 3000 ms later on otaHandler; if running became true meanwhile, nothing
	 * happens.
	 */
	private void startAgain()
	{
		otaHandler.postDelayed(new Runnable() {
			
			@Override
			public void run() {
				if(!running)
				{
					start();
					log("startAgain ");
				}
				
				
			}
		}, 3000);
		
		
	}
	/**
	 * Public teardown of the SDK connection; config must already exist, which means start() must
	 * have been called.
	 */
	public void destory(){
		config.onDestroy();
	}

	private void disconnect() {
		config.onDestroy();
	}
	/**
	 * Receives progress text and the final job RESULT, and is called from both SDK callbacks and
	 * Handler callbacks.
	 */
	interface OtaCallback {
		void OnStatusUpdate(String message);
		void OnUpdateComplete(TagToUpdate tag, JobCalbacks.RESULT result);
	}

	/**
	 * Only stores its arguments; nothing connects until start() is called.
	 */
	public PerformOTA(Context ctx, BluetoothDevice bd, TagToUpdate tag,
                      OtaCallback mcallback) {
		this.mcallback = mcallback;
		this.tag = tag;

		this.ctx = ctx;
		this.bd = bd;
	}
	
	
	/**
	 * Each call counts as one connection attempt and replaces config with a new instance wired to
	 * the callback below, which holds the job's state machine.
	 */
	void start() {
		running=true; 
		if (bd == null) {
			bd = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(
					tag.getComboID()[0]);
			Log.i(TAG_OTA, "bd == null");
		}
		
		// Gives up once more than 15 attempts have run without tag info and reports the partial
		// outcome the flags show. Example: firmware requested, OTA done and settings never written
		// gives CONFIG_FAIL_OTA_PASS.
		if(connection_retry_counter>MAX_CONNECTION_RETRY)
		{
			log("connection_retry_counter>MAX_CONNECTION_RETRY");
			// Result ladder reused throughout: both flags set gives SUCCESS, neither gives FAIL,
			// settings written with no firmware requested gives SUCCESS, OTA done without settings
			// gives CONFIG_FAIL_OTA_PASS, and the remaining case gives OTA_FAIL_CONFIG_PASS.
			if( IS_CONFIG_DONE && IS_OTA_DONE)
			{
				mcallback.OnUpdateComplete(tag, JobCalbacks.RESULT.SUCCESS);
				
				
			}
			else if(!IS_CONFIG_DONE && !IS_OTA_DONE )
			{
				mcallback.OnUpdateComplete(tag, JobCalbacks.RESULT.FAIL);
				
			}
			
			else if(!tag.isFirmwareUpdate() && IS_CONFIG_DONE )
			{
				mcallback.OnUpdateComplete(tag, JobCalbacks.RESULT.SUCCESS);
			}
			else if(!IS_CONFIG_DONE && IS_OTA_DONE )//if we are here then its mean we need to configure but we configuration failed meaning IS_OTA_DONE should be true
			{
				mcallback.OnUpdateComplete(tag, JobCalbacks.RESULT.CONFIG_FAIL_OTA_PASS);
				
			}
			
			else if(!IS_OTA_DONE)// ota is not done
			{
				mcallback.OnUpdateComplete(tag, JobCalbacks.RESULT.OTA_FAIL_CONFIG_PASS);	
			}
			
			disconnect();
			return;
		}
		mcallback.OnStatusUpdate("Current TAG = " + bd.getAddress());
		// Counted before connecting, so the limit check above sees this attempt on the next call.
		connection_retry_counter++;
		        config = CorebluiBeaconConfiguration.getInstance(ctx, bd,
				new CorebluiBeaconConfiguration.CallBack() {

					
					@Override
					public void onUartWrite(byte[] data) {

					}

					@Override
					public void onUartRead(byte[] data) {

					}

					@Override
					public void onUuidReady(String protocolType) {

					}

					@Override
					public void onTxPowerReady(int txPower) {

					}

					@Override
					public void onTagInfoReady(CorebluiBeaconConfiguration.TagInfo info) {
						mcallback.OnStatusUpdate("Connected");
						// Tag info arriving restarts the budget of consecutive connection
						// attempts.
						connection_retry_counter = 0;
						log("onTagInfoReady");
						// Picks one step per connection: OTA first while it is pending and within
						// budget, then settings once OTA is done or was not requested, and
						// otherwise the final report. Example: firmware requested,
						// ota_retry_counter at 16 and settings unwritten skips both branches and
						// reports FAIL.
						if (ota_retry_counter <= MAX_OTA_RETRY
								&& !IS_OTA_DONE
								&& tag.isFirmwareUpdate())// firmware update pending
						{
							log("performOTA ota_retry_counter="+ota_retry_counter);
							performOTA(new File(tag.getHexPath()));
							// The counter is raised after OTA starts, so a nonzero value here
							// means this is a repeat attempt.
							if(ota_retry_counter>0){
								mcallback.OnStatusUpdate("retrying ota..." + ota_retry_counter );
							}
							ota_retry_counter++;

						}

						else if (config_retry_counter <= MAX_CONFIG_RETRY
								&& (IS_OTA_DONE || !tag.isFirmwareUpdate())
								&& !IS_CONFIG_DONE)// if
						// firmware
						// is
						// updated
						// then
						// config
						// only
						// if
						// OTA
						// is
						// done

						{
							
							log("configuring config_retry_counter="+config_retry_counter);
							// With no settings to write nothing is left, so endoperation reports
							// from the flags and disconnects.
							if (tag.getConfig() == null)
								endoperation();
							else
								config.setiBeaconCharacteristic(tag.getConfig());
							if(config_retry_counter>0){
								mcallback.OnStatusUpdate("retrying config..." + config_retry_counter );
							}
							config_retry_counter++;

						}

						else {

							// Budgets are spent or the steps are done, so the job reports and
							// releases the connection.
							if (IS_CONFIG_DONE && IS_OTA_DONE)
								mcallback.OnUpdateComplete(tag, JobCalbacks.RESULT.SUCCESS);
							else if (!IS_CONFIG_DONE && !IS_OTA_DONE)
								mcallback.OnUpdateComplete(tag, JobCalbacks.RESULT.FAIL);
							else if (!tag.isFirmwareUpdate()
									&& IS_CONFIG_DONE)
								mcallback.OnUpdateComplete(tag, JobCalbacks.RESULT.SUCCESS);
							else if (!IS_CONFIG_DONE )// if we are here then
																		// its mean
																		// we need
																		// to
																		// configure
																		// but we
																		// configuration
																		// failed
																		// meaning
																		// IS_OTA_DONE
																		// should
																		// be true
								mcallback.OnUpdateComplete(tag,
										JobCalbacks.RESULT.CONFIG_FAIL_OTA_PASS);
							else if (!IS_OTA_DONE)// meaning ota failed
								mcallback.OnUpdateComplete(tag,
										JobCalbacks.RESULT.OTA_FAIL_CONFIG_PASS);
							disconnect();
							log("configuring n ota try over IS_OTA_DONE"
									+ IS_OTA_DONE + " IS_CONFIG_DONE"
									+ IS_CONFIG_DONE);
						}
					}

					@Override
					public void onStateChanged(final int state) {
						running=true;
						// Checked on every state change: after a successful OTA with no settings
						// to write, any further connection event ends the job.
						if (IS_OTA_DONE && tag.getConfig()==null) {
							endoperation();
							return;

						}
						if (state == CorebluiBeaconConfiguration.STATE_CONNECTING) {
							mcallback.OnStatusUpdate("connecting...");
							log("STATE_CONNECTING");
							// Any connection progress cancels a pending connectingTimeout restart.
							otaHandler.removeCallbacks(connectingTimeout);
						}
						if (state == CorebluiBeaconConfiguration.STATE_CONNECTED) {
							mcallback.OnStatusUpdate("connected");
							log("STATE_CONNECTED");
							otaHandler.removeCallbacks(connectingTimeout);
						}
						
						if (state == CorebluiBeaconConfiguration.STATE_DISCONNECTED) {
							otaHandler.removeCallbacks(connectingTimeout);
							mcallback.OnStatusUpdate("disconnected");
							log("STATE_DISCONNECTED");
							// Same give-up rule as in start(); the counter includes the delayed
							// reconnects posted below as well as start() calls.
							if (connection_retry_counter > MAX_CONNECTION_RETRY)
							{
								log("connection_retry_counter>MAX_CONNECTION_RETRY");
								if( IS_CONFIG_DONE && IS_OTA_DONE)
								{
									mcallback.OnUpdateComplete(tag, JobCalbacks.RESULT.SUCCESS);
									
									
								}
								else if(!IS_CONFIG_DONE && !IS_OTA_DONE )
								{
									mcallback.OnUpdateComplete(tag, JobCalbacks.RESULT.FAIL);
									
								}
								
								else if(!tag.isFirmwareUpdate() && IS_CONFIG_DONE )
								{
									mcallback.OnUpdateComplete(tag, JobCalbacks.RESULT.SUCCESS);
								}
								else if(!IS_CONFIG_DONE && IS_OTA_DONE )//if we are here then its mean we need to configure but we configuration failed meaning IS_OTA_DONE should be true
								{
									mcallback.OnUpdateComplete(tag, JobCalbacks.RESULT.CONFIG_FAIL_OTA_PASS);
									
								}
								
								else if(!IS_OTA_DONE )
								{
									mcallback.OnUpdateComplete(tag, JobCalbacks.RESULT.OTA_FAIL_CONFIG_PASS);	
								}
								
								disconnect();
									return;
							}
							// OTA still pending within budget, so reconnect after 3000 ms; the
							// next tag info read resumes with performOTA.
							if (tag.isFirmwareUpdate() && ota_retry_counter <= MAX_OTA_RETRY
									&& !IS_OTA_DONE) {
								log("tag.isFirmwareUpdate() && ota_retry_counter<=MAX_OTA_RETRY && !IS_OTA_DONE");
								otaHandler.postDelayed(new Runnable() {

									@Override
									public void run() {
										// Each delayed reconnect counts toward
										// MAX_CONNECTION_RETRY, so a device that keeps dropping
										// before tag info arrives is given up after 16 attempts.
										connection_retry_counter++;
										mcallback.OnStatusUpdate("reconnecting.." + connection_retry_counter );
										log("connection_retry_counter="+connection_retry_counter);
										otaHandler.removeCallbacks(connectingTimeout);
										config.connect();
									}
								}, 3000);

							} else if (config_retry_counter <= MAX_CONFIG_RETRY
									&& !IS_CONFIG_DONE) {
								// Settings still pending, so the same delayed reconnect is used;
								// onTagInfoReady decides what to run once connected.
								log("config_retry_counter <= MAX_CONFIG_RETRY && !IS_CONFIG_DONE");
								otaHandler.postDelayed(new Runnable() {

									@Override
									public void run() {
										connection_retry_counter++;
										mcallback.OnStatusUpdate("reconnecting.." + connection_retry_counter );
										log("connection_retry_counter="+connection_retry_counter);
										otaHandler.removeCallbacks(connectingTimeout);
										
										config.connect();
									}
								}, 3000);

							} else {
								// No step is left to retry, so report from the flags and
								// disconnect.
								log("done from connection state IS_CONFIG_DONE="
										+ IS_CONFIG_DONE + " IS_OTA_DONE"
										+ IS_OTA_DONE);
								if( IS_CONFIG_DONE && IS_OTA_DONE)
								{
									mcallback.OnUpdateComplete(tag, JobCalbacks.RESULT.SUCCESS);
									
									
								}
								else if(!IS_CONFIG_DONE && !IS_OTA_DONE )
								{
									mcallback.OnUpdateComplete(tag, JobCalbacks.RESULT.FAIL);
									
								}
								
								else if(!tag.isFirmwareUpdate() && IS_CONFIG_DONE )
								{
									mcallback.OnUpdateComplete(tag, JobCalbacks.RESULT.SUCCESS);
								}
								else if(!IS_CONFIG_DONE )//if we are here then its mean we need to configure but we configuration failed meaning IS_OTA_DONE should be true
								{
									mcallback.OnUpdateComplete(tag, JobCalbacks.RESULT.CONFIG_FAIL_OTA_PASS);
									
								}
								
								else if(!IS_OTA_DONE)// meaning ota failed
								{
									mcallback.OnUpdateComplete(tag, JobCalbacks.RESULT.OTA_FAIL_CONFIG_PASS);	
								}
								
								disconnect();
							}// else over

						}// disconnected over

						

					}// state changed over

					@Override
					public void onCharacteristicsWrite(CharacteristicsResponce c) {
						// IF WE ARE HERE THEN ITS MEAN GOT IBEACON WRITE
						// RESPONCE.
						if (c.getWriteResponce() == CharacteristicsResponce.WRITE_OK) {
							// The settings write was acknowledged. With IS_CONFIG_DONE now true,
							// the ladder gives SUCCESS when OTA is done or was not requested, and
							// OTA_FAIL_CONFIG_PASS otherwise.
							log("onCharacteristicsWrite WRITE_OK");
							IS_CONFIG_DONE = true;
							if( IS_CONFIG_DONE && IS_OTA_DONE)
							{mcallback.OnUpdateComplete(tag, JobCalbacks.RESULT.SUCCESS);
								
								
							}
							else if(!IS_CONFIG_DONE && !IS_OTA_DONE )
							{
								mcallback.OnUpdateComplete(tag, JobCalbacks.RESULT.FAIL);
								
							}
							
							else if(!tag.isFirmwareUpdate() && IS_CONFIG_DONE )
							{
								mcallback.OnUpdateComplete(tag, JobCalbacks.RESULT.SUCCESS);
							}
							
						
							else if(!IS_CONFIG_DONE  )
							{
								mcallback.OnUpdateComplete(tag, JobCalbacks.RESULT.CONFIG_FAIL_OTA_PASS);	
							}
							
							else if(!IS_OTA_DONE)// meaning ota failed 
							{
								mcallback.OnUpdateComplete(tag, JobCalbacks.RESULT.OTA_FAIL_CONFIG_PASS);	
							}
							// the result is reported: a later disconnect must not report it again
							disconnect();
							
						} 
						else {
							// A rejected write reconnects, and the next tag info read retries the
							// write while config_retry_counter allows.
							config.connect();// retry

							log("onCharacteristicsWrite WRITE_FAIL");
						}

					}

					@Override
					public void onRssiReady(int rssi) {

					}

					@Override
					public void onMajorMinorReady(int major, int minor) {

					}

					@Override
					public void onIntervalReady(float advInt) {

					}

					@Override
					public void onError(int errorCode) {
						// SDK errors appear only as status text; recovery depends on the
						// disconnect and retry paths.
						mcallback.OnStatusUpdate("error");

					}

					@Override
					public void onFirmwareUpdateAvailable(String version,
							String fIle) {
						

					}

					@Override
					public void onConnectTimeoutReady(int message) {

					}
				});

		config.connect();
	}// end

	/**
	 * Reports the outcome from the current flags with the shared ladder, logs them, then
	 * disconnects.
	 */
	private void endoperation() {
		
		if( IS_CONFIG_DONE && IS_OTA_DONE)
			mcallback.OnUpdateComplete(tag, JobCalbacks.RESULT.SUCCESS);
		else if(!IS_CONFIG_DONE && !IS_OTA_DONE )
			mcallback.OnUpdateComplete(tag, JobCalbacks.RESULT.FAIL);
		else if(!tag.isFirmwareUpdate() && IS_CONFIG_DONE )
			mcallback.OnUpdateComplete(tag, JobCalbacks.RESULT.SUCCESS);
		else if(!IS_CONFIG_DONE  )
			mcallback.OnUpdateComplete(tag, JobCalbacks.RESULT.CONFIG_FAIL_OTA_PASS);	
		else if(!IS_OTA_DONE)
			mcallback.OnUpdateComplete(tag, JobCalbacks.RESULT.OTA_FAIL_CONFIG_PASS);	
		
		log("configuring n ota try over IS_OTA_DONE"
				+ IS_OTA_DONE + " IS_CONFIG_DONE"
				+ IS_CONFIG_DONE);
		disconnect();
	}

	/**
	 * Reports a result chosen by the caller instead of one derived from the flags; teardown
	 * exceptions are printed and swallowed.
	 */
	private void endOperation(TagToUpdate tag, JobCalbacks.RESULT result)
	{
		mcallback.OnUpdateComplete(tag, result);
		log("endOperation");
		try{
			disconnect();
		}
		catch(Exception e){
			e.printStackTrace();
		}
		
	}
	/**
	 * A missing hex file is only reported as status; the SDK call still runs.
	 */
	protected void performOTA(File hexFile) {

		if (hexFile.exists()) {
			mcallback.OnStatusUpdate("Updating firmware:" + hexFile.getName());
		} else
			mcallback.OnStatusUpdate("File not exists:"
					+ hexFile.getAbsolutePath());
		log("performOTA");
		// The tag's settings go along with the firmware, so one SDK run can report both OTA and
		// settings success.
		config.updateFirmwareLocally(new CorebluiBeaconConfiguration.FirmwareUpdateProgress() {
			@Override
			public void onUpdateStart(String message) {
				mcallback.OnStatusUpdate("Starting OTA....");
				log("onUpdateStart " + message);

			}

			@Override
			public void OnReConfiguring(String message) {

				mcallback.OnStatusUpdate(message);
				log("OnReConfiguring " + message);

			}

			@Override
			public void onUpdateComplete(String message) {
				mcallback.OnStatusUpdate("Firmware updated....");
				log("onUpdateComplete " + message);

			}

			@Override
			public void onProgressChanged(String deviceAddress, int percentage,
					float speed, float avgSpeed, int currentPart, int partsTotal) {

				mcallback.OnStatusUpdate("Updating..." + percentage + "%");

			}

			@Override
			public void onError(String message, int errorCode) {

				// Only logged here; retries are driven by onOperationComplete and by disconnects.
				log("onError " + message);

			}

			@Override
			public void onDeviceConnecting(String message) {

				mcallback.OnStatusUpdate("Connecting for ota");
				log("onDeviceConnecting " + message);

			}

			@Override
			public void onOperationComplete(OtaResult result) {
				// The flags only move from false to true here, so an earlier success survives a
				// later partial run.
				if(result.isOtaSuccessfull())
					IS_OTA_DONE=true;
				if(result.isWriteConfigSuccessful())
					IS_CONFIG_DONE=true;
				// Finishes when nothing is left: both steps done, settings done with no firmware
				// requested, or OTA done with no settings. Otherwise it reconnects and
				// onTagInfoReady picks the remaining step. For example, OTA done but settings not
				// written leads to a plain settings write.
				if(IS_OTA_DONE && IS_CONFIG_DONE)
					endOperation(tag,JobCalbacks.RESULT.SUCCESS);
				else if(!tag.isFirmwareUpdate() && IS_CONFIG_DONE)
					endOperation(tag,JobCalbacks.RESULT.SUCCESS);
				else if(IS_OTA_DONE && tag.getConfig() == null)// no config to write
					endOperation(tag,JobCalbacks.RESULT.SUCCESS);
				else
					config.connect();// have to retry
				log("onOperationComplete IS_OTA_DONE="+IS_OTA_DONE+" IS_CONFIG_DONE="+IS_CONFIG_DONE);
			}

			@Override
			public void OnDownloadProgressUpdate(int progress) {

			}

			@Override
			public void OnDownloadError(String message) {

			}

			@Override
			public void OnDownloadStart() {

			}

			@Override
			public void EnteringUpdateMode() {

				mcallback.OnStatusUpdate("Entring OTA mode....");
				log("Entring OTA mode....");

			}
		}, hexFile, tag.getConfig());

	}
	/**
	 * Sends every diagnostic through the app Logger under TAG_OTA.
	 */
	private void log(String string) {
		Logger.LOG(TAG_OTA, string);
	}

}// class over
