/*
 * Writes user credentials to shared preferences under the KEYS names and keeps one cached
 * UserDetails read back from them.
 */
package com.veltafen.beaconmanager.CurrentUser;

import android.content.Context;

import com.veltafen.beaconmanager.Misc.SharedPreferenceHelper;

public class UserDetailsHelper {


    /**
     * The constant names are the preference keys, so renaming a constant changes the key and older
     * stored values are no longer read.
     */
    public static enum KEYS{ID,PASSWORD,ACCESS_TOKEN};

    private static UserDetails mUserDetails;
    public static void saveCredentials(String ID, String PWd, String token, Context applicationContext){
        SharedPreferenceHelper.putString(KEYS.ID.name(),ID,applicationContext);
        // the password itself is not kept; null also clears one stored before
        SharedPreferenceHelper.putString(KEYS.PASSWORD.name(), null, applicationContext);
        SharedPreferenceHelper.putString(KEYS.ACCESS_TOKEN.name(), token, applicationContext);
        // Rebuilt after the writes so the cached copy matches what was just stored.
        mUserDetails = new UserDetails(applicationContext);

    }

    public static UserDetails getUserDetails(Context context){
        // Built from preferences on first request when saveCredentials has not yet run in this
        // process.
        if(mUserDetails == null)
            mUserDetails = new UserDetails(context);

        return mUserDetails;
    }

}
