/*
 * Parses the ChangePassword reply into response_code, for the inherited error checks, and
 * new_api_key. Gson leaves either field null when its key is missing from the JSON.
 */
package com.veltafen.beaconmanager.APIs.ResponseModels;

import com.veltafen.beaconmanager.APIs.ResponseErrorHandler;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class ChangePasswordResponse extends ResponseErrorHandler {

    @SerializedName("response_code")
    @Expose
    private Integer responseCode;

    @SerializedName("new_api_key")
    @Expose
    private String newApikey;

    public Integer getResponseCode() {
        return responseCode;
    }

    public String getNewApikey() {
        return newApikey;
    }
}
