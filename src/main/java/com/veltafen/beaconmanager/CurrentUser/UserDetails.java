/*
 * Copies the stored user ID, password and access token out of shared preferences when constructed.
 * The getters return that copy, so later writes to preferences are not seen by an existing
 * instance. A value is null when its key was never stored, because null is passed as the default.
 */
package com.veltafen.beaconmanager.CurrentUser;

import android.content.Context;

import com.veltafen.beaconmanager.Misc.SharedPreferenceHelper;

public class UserDetails {

    private String id;
    private String token;
    private String pwd;

    public UserDetails(Context context){
        id = SharedPreferenceHelper.getString(UserDetailsHelper.KEYS.ID.name(),null,context);
        pwd = SharedPreferenceHelper.getString(UserDetailsHelper.KEYS.PASSWORD.name(), null, context);
        token = SharedPreferenceHelper.getString(UserDetailsHelper.KEYS.ACCESS_TOKEN.name(), null, context);
    }

    public String getpassword(){ return pwd;}
    public String getID(){ return id;}
    public String getAccessToken(){return  token;}

}
