/*
 * Builds a BeaconManagerApi client only when the phone is online, and throws NoNetworkException
 * otherwise. Every call builds a new Retrofit and reads the base URL setting again, so a changed
 * URL applies to the next request.
 */
package com.veltafen.beaconmanager.APIs;

import android.content.Context;

import com.veltafen.beaconmanager.Misc.SharedPreferenceHelper;
import com.veltafen.beaconmanager.basicutils.BasicUtils;

import retrofit2.GsonConverterFactory;
import retrofit2.Retrofit;
import veltafen.SDK.Utils.constants;

public class RetrofitHelper {

    /**
     * The setting that holds the API's base URL; unset, the SDK's BASE_URL is used.
     */
    public static final String API_BASE_URL_KEY = "API_BASE_URL";

    public static BeaconManagerApi getApiService(Context context) throws NoNetworkException {
        if (!BasicUtils.isConnectedToNetwork(context)) {
            throw new NoNetworkException();
        }
        // The default gains a trailing "/" so that relative paths like "LoginUser" resolve beneath
        // BASE_URL. A stored value is used unchanged and needs its own trailing slash.
        String baseUrl = SharedPreferenceHelper.getString(API_BASE_URL_KEY, constants.BASE_URL + "/", context);
        return new Retrofit.Builder()
                .baseUrl(baseUrl)
                .addConverterFactory(GsonConverterFactory.create())
                .build()
                .create(BeaconManagerApi.class);
    }
}
