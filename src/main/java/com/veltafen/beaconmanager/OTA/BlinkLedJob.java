/*
 * Connects to one BLE tag through CorebluiBeaconConfiguration and runs a UART exchange until the
 * tag answers with a frame starting 10, 0. It then reports success or failure once through
 * CalBack. The constructor does all the work on the calling thread: it starts a private looper
 * thread for timeout posts, pauses, and calls blink, which connects. SDK callbacks update the
 * shared state field and reconnect on disconnect. blink_timeout, posted on the looper thread,
 * resends the empty UART frame or reconnects when no reply arrives. Both paths share
 * reconnect_counter and stop after max_reconnect reconnects.
 */
package com.veltafen.beaconmanager.OTA;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.veltafen.beaconmanager.Console.Console;
import com.veltafen.beaconmanager.Misc.Logger;
import com.veltafen.beaconmanager.basicutils.BasicUtils;

import veltafen.SDK.Configuration.CharacteristicsResponce;
import veltafen.SDK.Configuration.CorebluiBeaconConfiguration;

public class BlinkLedJob
{

    /**
     * Volatile because it is assigned on the thread started by createHandler and read from SDK
     * callback threads; it stays null until that thread has run Looper.prepare.
     */
    private volatile Handler mhandler;

    /**
     * Blocks the calling thread for about 2.2 s in total: 200 ms here plus 2 s inside blink.
     */
    public BlinkLedJob(Handler uihandler,Context ctx,BluetoothDevice device,CalBack callback, Console console)
    {
        this.ctx=ctx;
        mBluetoothDevice=device;
        this.calback=callback;
        mConsole=console;
        createHandler(uihandler);
        try { Thread.sleep(200); } catch (InterruptedException e) { e.printStackTrace(); }
        blink(console, uihandler);

    }

    /**
     * The isFinished check means the callback fires and the configuration is torn down at most
     * once, even if a timeout and a UART reply both reach here.
     */
    private void finish(boolean isPass)
    {
        if(!isFinished)
        {
            if(!isPass)
            {
                if(calback!=null)
                    calback.onFail();
            }
            else
            {
                if(calback!=null)
                    calback.onSuccess();
            }
            if(config!=null)
                config.onDestroy();
        }
        isFinished=true;

    }

    /**
     * Starts a thread that owns its own Looper, so delayed timeout runnables can be posted to it
     * through mhandler.
     */
    private void createHandler(Handler uihandler)
    {
        Thread t1 = new Thread(new Runnable() {
            @Override
            public void run() {
                Looper.prepare();
                mhandler = new Handler();
                Looper.loop();
            }
        });
        t1.start();
    }

    /**
     * Reconnects allowed per job; the counter is shared by the state callback and blink_timeout,
     * so attempts from both count toward the same limit.
     */
    final int max_reconnect=7;
    Context ctx;
    volatile int reconnect_counter=0;
    BluetoothDevice mBluetoothDevice;
    volatile int state;
    Console mConsole;
    /**
     * Runs on mhandler 10 s after tag info or 15 s after an unexpected UART reply. It does not
     * repost itself, so the next timer is armed only by a later callback. In the connecting state
     * it does nothing.
     */
    final Runnable blink_timeout =new Runnable()
    {
        @Override
        public void run()
        {
            if(state== CorebluiBeaconConfiguration.STATE_CONNECTED)
            {
                config.writeUart(new byte[]{});
            }
            else if(state== CorebluiBeaconConfiguration.STATE_DISCONNECTED)
            {
                // With max_reconnect at 7, reconnects happen while the counter is 0 through 6; the
                // first disconnect seen with the counter at 7 fails the job.
                if(reconnect_counter<max_reconnect)
                {
                    config.connect();
                    reconnect_counter++;
                }
                else
                {
                    finish(false);
                }

            }
        }
    };
    CalBack calback;


    public interface CalBack
    {
        void onSuccess();
        void onFail();
    }
    CorebluiBeaconConfiguration config;

    void blink(Console console, Handler uhandler)
    {
        final CorebluiBeaconConfiguration.CallBack callback1=new CorebluiBeaconConfiguration.CallBack()
        {
            @Override
            public void onStateChanged(int state)
            {
                // Events after finish are ignored, so a late callback cannot reconnect or report
                // again.
                if(isFinished)return;
                BlinkLedJob.this.state=state;
                if(state== CorebluiBeaconConfiguration.STATE_CONNECTING)
                {
                    console.write("led:STATE_CONNECTING");
                }
                else if(state==CorebluiBeaconConfiguration.STATE_CONNECTED)
                {

                    console.write("led:STATE_CONNECTED");
                }
                else if(state==CorebluiBeaconConfiguration.STATE_DISCONNECTED)
                {
                    console.write("led:STATE_DISCONNECTED");
                    if(reconnect_counter<max_reconnect)
                    {
                        // On the sixth reconnect (counter 5) the Bluetooth stack is reset first,
                        // and connect still proceeds afterwards.
                        if(reconnect_counter==5)
                        {
                            mConsole.write("led: resetting bluetooth");
                            BasicUtils.resetBluetooth();
                        }
                        config.connect();
                        reconnect_counter++;
                        console.write("led:reconecting.."+reconnect_counter);
                    }
                    else
                    {
                        finish(false);
                    }

                }
            }

            @Override
            public void onCharacteristicsWrite(CharacteristicsResponce charac)
            {
            }

            @Override
            public void onRssiReady(int rssi)
            {

            }

            @Override
            public void onTagInfoReady(CorebluiBeaconConfiguration.TagInfo Taginfo)
            {
                // Tag info is where the exchange starts: the first empty UART frame is sent and a
                // 10 s reply timeout is armed.
                if(isFinished)return;
                config.writeUart(new byte[]{});
                mhandler.postDelayed(blink_timeout, 10000);
            }

            @Override
            public void onIntervalReady(float interval)
            {

            }

            @Override
            public void onMajorMinorReady(int major, int minor) {

            }

            @Override
            public void onUuidReady(String UUID) {

            }

            @Override
            public void onTxPowerReady(int txpower)
            {

            }

            @Override
            public void onConnectTimeoutReady(int ConnetcTimeout) {

            }

            @Override
            public void onUartRead(byte[] data)
            {
                if(isFinished)return;
                // Any reply cancels the pending timeout before it is checked; data[0] and data[1]
                // are read, so a reply needs at least two bytes.
                mhandler.removeCallbacks(blink_timeout);
                // Only a reply whose first two bytes are 10 and 0 completes the job. Anything else
                // resends the empty frame and waits 15 s again, with no limit on the number of
                // such rounds.
                if(data[0]==10&&data[1]==0)
                {
                    Logger.LOG("UART"," Write Total Energy consumed");
                    finish(true);
                }
                else
                {
                    config.writeUart(new byte[]{});
                    mhandler.postDelayed(blink_timeout,15000);
                }

            }

            @Override
            public void onUartWrite(byte[] data) {

            }

            @Override
            public void onError(int e)
            {

            }

            @Override
            public void onFirmwareUpdateAvailable(String functionmajorversion, String mFirmwareVersion) {

            }


        };

        // The first instance is torn down, and a new one with the same callback is obtained after
        // a 2 s pause; connect is called only on the second one.
        config=CorebluiBeaconConfiguration.getInstance(ctx,mBluetoothDevice,callback1);
        config.onDestroy();
        try { Thread.sleep(2000); } catch (InterruptedException e) { e.printStackTrace(); }
        config=CorebluiBeaconConfiguration.getInstance(ctx,mBluetoothDevice,callback1);
        config.connect();
    }


     /**
      * Set by finish and read from SDK and looper threads, hence volatile; every callback above
      * checks it.
      */
     volatile boolean isFinished=false;
}
