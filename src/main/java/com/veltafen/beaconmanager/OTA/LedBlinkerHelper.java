/*
 * Turns the asynchronous BlinkLedJob into a blocking call. blinkLed starts a 40 s timer thread,
 * runs the job, then spins until a callback sets done or the timer sets timeout, and returns
 * whether the job succeeded. The volatile flags carry those signals across threads.
 */
package com.veltafen.beaconmanager.OTA;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.os.Handler;

import com.veltafen.beaconmanager.Console.Console;

public class LedBlinkerHelper
{
    private volatile boolean result = false;
    private volatile boolean done = false;
    private volatile boolean timeout = false;
    /**
     * 40000 ms, so blinkLed returns false after about 40 s without a callback.
     */
    private final int timeout_time = 40000;
    public LedBlinkerHelper()
    {

    }
    /**
     * Blocks the caller in a spin loop with no sleep. Without an adapter it returns done, which is
     * false on a fresh instance. getRemoteDevice throws IllegalArgumentException for a malformed
     * MAC.
     */
    public boolean blinkLed(Handler uihandler, Context context, String macAddress, Console console)
    {
         final BluetoothAdapter mBaAdapter = BluetoothAdapter.getDefaultAdapter();

        if(mBaAdapter!=null)
        {
            final BluetoothDevice mBluetoothDevice = mBaAdapter.getRemoteDevice(macAddress);
            if(mBluetoothDevice==null)return done;
            runTimeOut();
            new BlinkLedJob(uihandler, context, mBluetoothDevice, new BlinkLedJob.CalBack() {
                @Override
                public void onSuccess()
                {
                    result = true;
                    done = true;
                }

                @Override
                public void onFail()
                {

                    result = false;
                    done = true;

                }
            }, console);
            // The loop ends on success, on either callback, or on timeout; only a success leaves
            // result true.
            while (result == false)
            {
                if (done)
                {
                    break;
                } else if (timeout)
                {
                    break;
                }
            }
            return result;
        }
        else
        {
            return this.done;
        }

    }

    public void runTimeOut()
    {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try
                {
                    Thread.sleep(timeout_time);
                    timeout=true;


                }
                catch (InterruptedException e)
                {
                    e.printStackTrace();
                }
            }
        }).start();
    }
}
