package com.veltafen.beaconmanager.Misc;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * Static access to the default shared preferences. Unlike SharedPreferencesHelper, a missing key
 * returns the given default.
 */
public class SharedPreferenceHelper {

    public static String getString(String key, String defaultValue, Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getString(key, defaultValue);
    }

    public static void putString(String key, String value, Context context) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString(key, value).commit();
    }
}
