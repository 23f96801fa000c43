/*
 * Runs an over-the-air firmware update on one Bluetooth device, found by its MAC address, and
 * reports a single OtaResult to a FirmwareUpdateListener. The constructor resolves the device and
 * calls ota. ota builds a state callback, recreates the configuration manager and connects. The
 * first onTagInfoReady then calls doOta, which passes the firmware file and characteristic values
 * to updateFirmwareLocally. A disconnect before tag info triggers a reconnect, up to max_reconnect
 * times. A disconnect after tag info, or onOperationComplete, ends the job through finish.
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
import veltafen.SDK.Configuration.OtaResult;

import java.io.File;

public class UpdateFirmware {

    private Context ctx;
    private CorebluiBeaconConfiguration configManager;
    private FirmwareUpdateListener listener;

    private String Mac;
    private Console mConsole;
    File firmware;
    CorebluiBeaconCharacteristic values;

    volatile int state;

    /**
     * Counts reconnects after disconnects and is incremented after each connect call, so attempts
     * run while it is 0 through 11, twelve in all; the thirteenth disconnect ends the job.
     */
    int reconnect_counter=0;
    final int max_reconnect=12;

    /**
     * Cleared when tag info has been read; from then on any disconnect goes straight to finish
     * instead of reconnecting.
     */
    private volatile boolean canReconnect=true;
    private volatile boolean isFinished=false;
    /**
     * Makes repeated onTagInfoReady callbacks start doOta only once.
     */
    private volatile boolean isOtaStarted=false;

    /**
     * Starts the job at once. The calling thread blocks for about two seconds inside ota, and the
     * result arrives later through listener.OnComplete.
     */
    public UpdateFirmware(Handler handler, Context ctx, String mac, FirmwareUpdateListener listener, Console console, File firmware, CorebluiBeaconCharacteristic values){


        this.ctx=ctx;
        this.Mac=mac;
        this.listener=listener;
        this.mConsole=console;
        this.firmware=firmware;
        this.values=values;




        // A malformed address makes getRemoteDevice throw IllegalArgumentException out of the
        // constructor rather than reaching the failure report below.
        BluetoothAdapter bluetoothAdapter= BluetoothAdapter.getDefaultAdapter();
        BluetoothDevice device= bluetoothAdapter.getRemoteDevice(Mac);

        if (device==null){
            // configManager is still null here, so finish only notifies the listener, with a
            // default-constructed OtaResult.
            finish(new OtaResult());
        }else {

            ota(device,handler);
        }
    }

    /**
     * Synchronized because the disconnect callback and the update result can both call this. Only
     * the first call reports and releases configManager.
     */
    private synchronized void finish(OtaResult otaResult){
        if (!isFinished){

            if (listener!=null){
                listener.OnComplete(otaResult);
            }
            if (configManager!=null){
                configManager.onDestroy();
            }



        }
        // Set after the first report, so a second caller waiting on the monitor finds it true and
        // does nothing.
        isFinished=true;
    }




    public interface FirmwareUpdateListener{

        public void OnComplete(OtaResult result);
    }

    private void ota(BluetoothDevice device, Handler handler){

        CorebluiBeaconConfiguration.CallBack callBack=new CorebluiBeaconConfiguration.CallBack() {
            @Override
            public void onTagInfoReady(CorebluiBeaconConfiguration.TagInfo tagInfo) {

                mConsole.write("Read Done");
                mConsole.write("Starting OTA");
                // Set before the update starts, so a drop during flashing ends the job instead of
                // reconnecting.
                canReconnect=false;
                if (!isOtaStarted){
                    doOta();
                }

                isOtaStarted=true;
            }

            @Override
            public void onError(int status) {

            }

            @Override
            public void onStateChanged(int state) {

                if (state==CorebluiBeaconConfiguration.STATE_CONNECTING){
                    mConsole.write("fw:STATE_CONNECTING");
                }else if (state==CorebluiBeaconConfiguration.STATE_CONNECTED){
                    mConsole.write("fw:STATE_CONNECTED");
                }else if (state==CorebluiBeaconConfiguration.STATE_DISCONNECTED){
                    mConsole.write("fw:STATE_DISCONNECTED");
                    // Once tag info has been read, a disconnect is final. Whichever of this call
                    // and onOperationComplete reaches finish first decides the reported result.
                    if (!canReconnect){
                        finish(new OtaResult());

                    }else {
                        if (reconnect_counter<max_reconnect){

                            // On the sixth attempt (counter value 5), the Bluetooth stack is reset
                            // before connecting again.
                            if (reconnect_counter==5){
                                mConsole.write("fw: resetting bluetooth");
                                BasicUtils.resetBluetooth();
                            }

                            // Reuses the same configManager and callback, so this handler runs
                            // again on the next state change.
                            configManager.connect();
                            reconnect_counter++;
                            mConsole.write("fw:reconecting.."+reconnect_counter);

                        }else {

                            //failed
                            finish(new OtaResult());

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

            }
        };



        // The instance is fetched and destroyed at once, then fetched again with the same callback
        // after a two-second pause on the calling thread.
        configManager=CorebluiBeaconConfiguration.getInstance(ctx,device,callBack);
        configManager.onDestroy();

        try {
            Thread.sleep(2000);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        configManager=CorebluiBeaconConfiguration.getInstance(ctx,device,callBack);
        // From here on, all progress arrives through callBack; the constructor returns before any
        // of it.
        configManager.connect();


    }

    /**
     * Only the logging hooks and onOperationComplete act. The error and download callbacks do
     * nothing, so the outcome comes from onOperationComplete or from a disconnect.
     */
    private void doOta(){
        configManager.updateFirmwareLocally(new CorebluiBeaconConfiguration.FirmwareUpdateProgress() {
            @Override
            public void OnDownloadStart() {

            }

            @Override
            public void OnDownloadProgressUpdate(int progress) {

            }

            @Override
            public void OnDownloadError(String errorMsg) {

            }

            @Override
            public void onDeviceConnecting(String deviceAddress) {

            }

            @Override
            public void onUpdateStart(String deviceAddress) {
                mConsole.write("Starting update");
            }

            @Override
            public void onProgressChanged(String deviceAddress, int percent, float speed, float avgSpeed, int currentPart, int partsTotal) {
                mConsole.write("Updating Firmware " + percent + "% done");
            }

            @Override
            public void onUpdateComplete(String deviceAddress) {
                mConsole.write("OTA success");
            }

            @Override
            public void onOperationComplete(OtaResult operationResult) {


                // Passes the result through unchanged; finish also destroys configManager.
                finish(operationResult);
            }

            @Override
            public void onError(String operationType, int errorCode) {

            }

            @Override
            public void OnReConfiguring(String message) {
                mConsole.write("Writing Values:" +message);
            }

            @Override
            public void EnteringUpdateMode() {
                mConsole.write("Entering Update Mode..");
            }
        },firmware,values);
    }

}
