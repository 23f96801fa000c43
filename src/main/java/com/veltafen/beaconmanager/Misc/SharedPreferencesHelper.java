/*
 * Reads and writes strings in the app's default SharedPreferences, fetching that object on first
 * use and caching it in pref.
 */
package com.veltafen.beaconmanager.Misc;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class SharedPreferencesHelper {
    private Context mContext;
    SharedPreferences pref;
    public SharedPreferencesHelper(Context context){
        this.mContext = context;
    }

    public void putString(String key, String value){
        if(pref == null)
            pref = PreferenceManager.getDefaultSharedPreferences(mContext);
        // commit writes synchronously on the calling thread; its success result is discarded.
        pref.edit().putString(key, value).commit();
    }

    public String getString(String key){
        if(pref == null)
            pref = PreferenceManager.getDefaultSharedPreferences(mContext);
        // A missing key yields an empty string, not null.
        return pref.getString(key, "");
    }
}
