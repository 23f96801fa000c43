/*
 * Writes a set of beacon characteristic values to one Bluetooth device and reports success or
 * failure once to a WriteConfigurationListener. The constructor resolves the device and calls
 * doConfig, which recreates the configuration manager and connects. When tag info arrives, the
 * values are written with setiBeaconCharacteristic, and the write response ends the job. The
 * connecting, connected and reconnect steps each post the 20-second timeout Runnable on the
 * caller's handler, and it fails the job unless a later disconnect clears it. A disconnect before
 * tag info triggers up to max_reconnect reconnects; a later disconnect ends the job.
 */
package com.veltafen.beaconmanager.OTA;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.os.Handler;

import com.veltafen.beaconmanager.Console.Console;
import com.veltafen.beaconmanager.basicutils.BasicUtils;

import veltafen.SDK.Configuration.CharacteristicsResponce;
import veltafen.SDK.Configuration.CorebluiBeaconCharacteristic;
import veltafen.SDK.Configuration.CorebluiBeaconConfiguration;

import java.io.File;

public class WriteConfiguration {

    private Context ctx;
    private CorebluiBeaconConfiguration configManager;
    private WriteConfigurationListener listener;

    private String Mac;
    private Console mConsole;
    File firmware;
    CorebluiBeaconCharacteristic values;

    volatile int state;

    /**
     * Incremented after each reconnect call, so reconnects happen for values 0 through 11; the
     * thirteenth disconnect fails the job.
     */
    volatile int reconnect_counter=0;
    final int max_reconnect=12;

    /**
     * Cleared once the write is issued; after that, any disconnect fails the job instead of
     * reconnecting.
     */
    private volatile boolean canReconnect=true;
    volatile boolean isFinished=false;
    volatile boolean isWriteStarted=false;



    /**
     * Starts the job at once. The calling thread blocks about two seconds inside doConfig, and the
     * outcome arrives later through listener.OnComplete.
     */
    public WriteConfiguration(Handler handler, Context ctx, String mac, WriteConfigurationListener listener, Console console, CorebluiBeaconCharacteristic values){


        this.ctx=ctx;
        this.Mac=mac;
        this.listener=listener;
        this.mConsole=console;
        this.values=values;




        BluetoothAdapter bluetoothAdapter= BluetoothAdapter.getDefaultAdapter();
        BluetoothDevice device= bluetoothAdapter.getRemoteDevice(Mac);

        if (device==null){
            // configManager is still null, so finish only notifies the listener and logs.
            finish(false);
        }else {

            doConfig(device,handler);
        }
    }

    /**
     * Synchronized because write results, disconnects, the watchdog and setup can all end the job.
     * Only the first call reports and releases configManager; the result is logged on every call.
     */
    private synchronized void finish(boolean res){
        if (!isFinished){
            // Set inside the guard before the listener runs, so a nested or later call skips the
            // report.
            isFinished=true;

            if (listener!=null){
                listener.OnComplete(res);
            }
            if (configManager!=null){
                configManager.onDestroy();
            }



        }


        mConsole.write("config:jobFinished success::"+res);
        mConsole.write("config:isFinished:"+isFinished);
    }




    public interface WriteConfigurationListener{

        public void OnComplete(boolean success);
    }

    public void doConfig(BluetoothDevice device, final Handler uiHandler){

        CorebluiBeaconConfiguration.CallBack callBack=new CorebluiBeaconConfiguration.CallBack() {
            @Override
            public void onTagInfoReady(CorebluiBeaconConfiguration.TagInfo tagInfo) {

                if (!isWriteStarted){
                    mConsole.write("config:Read Done");
                    mConsole.write("config:Writing Config");
                    canReconnect=false;
                    // The write result comes back through onCharacteristicsWrite, which ends the
                    // job.
                    configManager.setiBeaconCharacteristic(values);
                }else {
                    mConsole.write("Write alredy started");
                }

            }

            @Override
            public void onError(int status) {

            }

            @Override
            public void onStateChanged(int state) {

                if (state==CorebluiBeaconConfiguration.STATE_CONNECTING){
                    mConsole.write("config:STATE_CONNECTING");

                    // Posts the 20-second watchdog without clearing earlier posts. If neither
                    // CONNECTED nor DISCONNECTED clears it in time, the job fails.
                    uiHandler.postDelayed(timeout,20000);
                }else if (state==CorebluiBeaconConfiguration.STATE_CONNECTED){
                    mConsole.write("config:STATE_CONNECTED");
                    // removeCallbacksAndMessages(null) clears everything queued on uiHandler, not
                    // only timeout. The watchdog is then posted again for the read and write
                    // phase.
                    uiHandler.removeCallbacksAndMessages(null);
                    uiHandler.postDelayed(timeout,20000);
                }else if (state==CorebluiBeaconConfiguration.STATE_DISCONNECTED){
                    // Clears the pending watchdog so it cannot fail the job during a reconnect;
                    // the reconnect branch posts it again.
                    uiHandler.removeCallbacksAndMessages(null);
                    mConsole.write("config:STATE_DISCONNECTED");
                    if (!canReconnect){
                        finish(false);

                    }else {
                        if (reconnect_counter<max_reconnect){

                            // On the sixth reconnect (counter value 5), the Bluetooth stack is
                            // reset before connecting again.
                            if (reconnect_counter==5){
                                mConsole.write("config: resetting bluetooth");
                                BasicUtils.resetBluetooth();
                            }

                            configManager.connect();
                            // Each reconnect gets its own 20-second limit.
                            uiHandler.postDelayed(timeout,20000);
                            reconnect_counter++;
                            mConsole.write("config:reconecting.."+reconnect_counter);

                        }else {

                            //failed
                            finish(false);

                        }
                    }



                }

            }

            @Override
            public void onUuidReady(String uuid) {

            }

            @Override
            public void onMajorMinorReady(int major, int minor) {

            }

            @Override
            public void onTxPowerReady(int txPower) {

            }

            @Override
            public void onIntervalReady(float interval) {

            }

            @Override
            public void onConnectTimeoutReady(int timeout) {

            }

            @Override
            public void onFirmwareUpdateAvailable(String cuurentVersion, String newVersion) {

            }

            @Override
            public void onRssiReady(int rssi) {

            }

            @Override
            public void onUartRead(byte[] data) {

            }

            @Override
            public void onUartWrite(byte[] data) {

            }

            @Override
            public void onCharacteristicsWrite(CharacteristicsResponce characteristicsResponce) {
                // Any response other than WRITE_OK counts as failure. finish runs before the log
                // line, so the listener hears first.
                if (characteristicsResponce.getWriteResponce()==CharacteristicsResponce.WRITE_OK){
                    finish(true);
                    mConsole.write("config:WRITE_OK");
                }else {
                    finish(false);
                    mConsole.write("config:WRITE_FAIL");
                }


            }


        };



        // Fetched and destroyed at once, then fetched again with the same callback after a
        // two-second pause that blocks the calling thread.
        configManager=CorebluiBeaconConfiguration.getInstance(ctx,device,callBack);
        configManager.onDestroy();

        try {
            Thread.sleep(2000);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        configManager=CorebluiBeaconConfiguration.getInstance(ctx,device,callBack);
        configManager.connect();


    }



    /**
     * Ends the job as a failure through finish, which releases configManager; after the job has
     * ended it reports nothing.
     */
    final Runnable timeout=new Runnable() {
        @Override
        public void run() {
            // The watchdog is not cleared on success. Example: the write is acknowledged 5 s after
            // CONNECTED, and finish(true) reports. At 20 s this runs, and finish only logs
            // success::false with isFinished true.
            finish(false);
        }
    };

}
