/*
 * Blocking wrapper around UpdateFirmware: doOta starts a 120 s timer thread, launches the update,
 * then spins until OnComplete delivers an OtaResult or the timer fires. Both signals arrive
 * through volatile fields written on other threads.
 */
package com.veltafen.beaconmanager.OTA;

import android.content.Context;
import android.os.Handler;

import com.veltafen.beaconmanager.Console.Console;

import veltafen.SDK.Configuration.CorebluiBeaconCharacteristic;
import veltafen.SDK.Configuration.OtaResult;

import java.io.File;

public class OTAHelper {
    private volatile OtaResult result;
    private volatile boolean done = false;
    private volatile boolean timeout = false;
    private final int timeout_time = 120000;


    public OTAHelper() {
    }

    public OtaResult doOta(Context ctx, String macAddress, Console console, File FIRMWARE, CorebluiBeaconCharacteristic config, Handler uihandler) {

        runTimeOut();
        new UpdateFirmware(uihandler, ctx, macAddress, new UpdateFirmware.FirmwareUpdateListener() {
            @Override
            public void OnComplete(OtaResult result1) {
                result = result1;
                done = true;

            }

        }, console, FIRMWARE, config);


        // Returns the OtaResult from OnComplete, or null when 120000 ms pass first.
        while (result == null) {
            if (done) {
                break;
            } else if (timeout) {
                break;
            }
        }
        return result;

    }


    public void runTimeOut() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Thread.sleep(timeout_time);
                    timeout = true;


                } catch (InterruptedException e) {
                    // An interrupted sleep also ends the wait at once rather than leaving doOta
                    // spinning.
                    timeout = true;
                    e.printStackTrace();
                }
            }
        }).start();
    }
}
