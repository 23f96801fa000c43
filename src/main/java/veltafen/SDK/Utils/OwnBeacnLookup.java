/*
 * Remembers a set of device addresses across app runs by storing them as keys of a map saved as
 * JSON in default SharedPreferences. The constructor loads the map once. isOwnBeacon checks
 * membership in memory, and addOwnBeacon adds an address and then rewrites the stored JSON.
 */
package veltafen.SDK.Utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;

public class OwnBeacnLookup {

    private final String key = "_key";
    private ReadWriteLockedMap<String, String> ownBeacons;
    private Context ctx;

    public OwnBeacnLookup(Context ctx) {
        this.ctx = ctx;
        ownBeacons = getOwnBeaconLookup();
    }

    private ReadWriteLockedMap<String, String> getOwnBeaconLookup(){
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(ctx);

        Gson gson = new Gson();
        String json = preferences.getString(key, "");
        Type type = new TypeToken<ReadWriteLockedMap<String, String>>(){}.getType();
        // Also assigns the field directly; when nothing is stored, Gson yields null and the check
        // below replaces it with an empty map.
        ownBeacons = gson.fromJson(json, type);

        if(ownBeacons == null){
            ownBeacons = new ReadWriteLockedMap<>();
        }
        return ownBeacons;
    }

    private void putHashMap(ReadWriteLockedMap<String, String> hashMap) {
        Gson gson = new Gson();
        String json = gson.toJson(hashMap);
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(ctx);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(key, json);
        editor.apply();
    }

    public boolean isOwnBeacon(String address){
       return ownBeacons.get(address) == null ? false : true;
    }

    public void addOwnBeacon(String address) {
       // Values are empty strings used only as markers; put returns null only for a new address,
       // so adding the same address again skips rewriting preferences.
       if(ownBeacons.put(address, "") == null){
           putHashMap(ownBeacons);
       }
    }
}
