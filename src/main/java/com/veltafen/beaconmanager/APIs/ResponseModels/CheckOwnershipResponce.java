/*
 * Gson response for an ownership check, holding a response code and an access flag; error handling
 * comes from ResponseErrorHandler.
 */
package com.veltafen.beaconmanager.APIs.ResponseModels;

import com.veltafen.beaconmanager.APIs.ResponseErrorHandler;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class CheckOwnershipResponce extends ResponseErrorHandler {

    @SerializedName("response_code")
    @Expose
    private Integer responseCode;

    @SerializedName("access")
    @Expose
    private Boolean access = false;


    public Integer getResponseCode() {
        return responseCode;
    }

    public void setResponseCode(Integer responseCode) {
        this.responseCode = responseCode;
    }

    public Boolean isAccessGaranted() {
        return access;
    }

    public void setOwnership(Boolean access) {
        this.access = access;
    }
}
