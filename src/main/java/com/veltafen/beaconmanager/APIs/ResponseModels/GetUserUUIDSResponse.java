/*
 * Gson response holding a response code and a list of GetUserUUIDModel entries read from the JSON
 * key UUID.
 */
package com.veltafen.beaconmanager.APIs.ResponseModels;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

public class GetUserUUIDSResponse
{

    @SerializedName("response_code")
    @Expose
    private Integer responseCode;
    @SerializedName("UUID")
    @Expose
    private List<GetUserUUIDModel> uUIDModel = new ArrayList<>();

    /**
     * No args constructor for use in serialization
     *
     */
    public GetUserUUIDSResponse() {
    }

    public GetUserUUIDSResponse(Integer responseCode, List<GetUserUUIDModel> uUIDModel) {
        this.responseCode = responseCode;
        this.uUIDModel = uUIDModel;
    }

    public Integer getResponseCode() {
        return responseCode;
    }

    public void setResponseCode(Integer responseCode) {
        this.responseCode = responseCode;
    }

    public List<GetUserUUIDModel> getUUID() {
        return uUIDModel;
    }

    public void setUUID(List<GetUserUUIDModel> uUID) {
        this.uUIDModel = uUID;
    }

}
