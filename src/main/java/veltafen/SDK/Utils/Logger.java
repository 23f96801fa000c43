/*
 * Thin wrapper over Android logging with info and error calls. Each call uses the class name as
 * the default tag or a tag the caller gives, and logs only while the global flag is on.
 */
package veltafen.SDK.Utils;

import android.util.Log;

public class Logger {
    private static String TAG = Logger.class.getSimpleName();

    public static boolean LOG_ENABLED = false;

    public static void LOG(String message){
        if(LOG_ENABLED){
            Log.i(TAG,message);
        }
    }

    public static void LOG(String tag, String message){
        if(LOG_ENABLED){
            Log.i(tag,message);
        }
    }

    public static void LOGE(String message){
        if(LOG_ENABLED){
            Log.e(TAG,message);
        }
    }

    public static void LOGE(String tag, String message){
        if(LOG_ENABLED){
            Log.e(tag,message);
        }
    }

}
