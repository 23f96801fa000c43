/*
 * Wraps the asynchronous WriteConfiguration in a blocking call that returns whether the
 * configuration write succeeded. doConfig starts a watchdog thread, launches the write, then spins
 * on the volatile flags. It stops when the listener sets done or the watchdog sets timeout.
 */
package com.veltafen.beaconmanager.OTA;

import android.content.Context;
import android.os.Handler;

import com.veltafen.beaconmanager.Console.Console;

import veltafen.SDK.Configuration.CorebluiBeaconCharacteristic;

public class WriteConfigHelper {

    private volatile boolean result=false;
    private volatile boolean done=false;
    private volatile boolean timeout=false;
    /**
     * 1000*100 = 100,000 ms, which is 100 seconds.
     */
    private final int timeout_time=1000*100;

    public WriteConfigHelper() {
    }

    public boolean  doConfig(final Handler uiHandler, final Context ctx, final String Mac, final Console mConsole, final CorebluiBeaconCharacteristic config){

        // Started before the write, so the limit also covers the two-second pause inside
        // WriteConfiguration's constructor.
        runTimeOut();
        new WriteConfiguration(uiHandler, ctx, Mac, new WriteConfiguration.WriteConfigurationListener() {
            @Override
            public void OnComplete(boolean success) {

                result=success;
                done=true;

            }
        },mConsole,config);

        // busy-wait until the write completes or the timeout elapses
        while (!done && !timeout){

        }

        // When the watchdog fires first, result is still false, so the call reports failure.
        return result;
    }

    public void runTimeOut(){
        new Thread(new Runnable() {
            @Override
            public void run() {

                try {
                    Thread.sleep(timeout_time);
                    timeout=true;
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }
}
