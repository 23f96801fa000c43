/*
 * Static wrappers around Android's info and error logging, all skipped while the shared
 * LOG_ENABLED flag is false. The one-argument forms tag messages with this class's simple name.
 */
package com.veltafen.beaconmanager.Misc;

import android.util.Log;

public class Logger {

    private static String TAG = Logger.class.getSimpleName();
    public static  boolean LOG_ENABLED = true;

    public static void LOG(String msg){
        if(LOG_ENABLED)
            Log.i(TAG ,msg);
    }

    public static void LOG(String Tag , String msg){
        if(LOG_ENABLED)
            Log.i(Tag ,msg);
    }

    public static void LOGE(String msg){
        if(LOG_ENABLED)
            Log.e(TAG ,msg);
    }

    public static void LOGE(String Tag , String msg){
        if(LOG_ENABLED)
            Log.e(Tag ,msg);
    }
}
