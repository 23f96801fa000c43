/*
 * Parses the CreateUser reply into the response_code, which goes to hasError and getErrorMessage,
 * and the account's api_key. A missing key leaves its field null.
 */
package com.veltafen.beaconmanager.APIs.ResponseModels;

import com.veltafen.beaconmanager.APIs.ResponseErrorHandler;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class CreateUserResponse extends ResponseErrorHandler {

    @SerializedName("response_code")
    @Expose
    private Integer responseCode;

    @SerializedName("api_key")
    @Expose
    private String apikey;

    public Integer getResponseCode() {
        return responseCode;
    }

    public String getApikey() {
        return apikey;
    }
}
