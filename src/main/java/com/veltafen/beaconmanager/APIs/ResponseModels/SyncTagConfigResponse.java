/*
 * Parses only the response_code of a SyncTagConfig reply. Gson ignores any other keys, and a
 * missing code leaves the field null.
 */
package com.veltafen.beaconmanager.APIs.ResponseModels;

import com.veltafen.beaconmanager.APIs.ResponseErrorHandler;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class SyncTagConfigResponse extends ResponseErrorHandler {

    @SerializedName("response_code")
    @Expose
    private Integer responseCode;

    public Integer getResponseCode() {
        return responseCode;
    }
}
