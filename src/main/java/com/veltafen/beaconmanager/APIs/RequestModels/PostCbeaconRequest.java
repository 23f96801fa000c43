/*
 * Request body that sends a list of PostCbeaconModel entries under rawData together with the
 * api_key.
 */
package com.veltafen.beaconmanager.APIs.RequestModels;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

public class PostCbeaconRequest {

    @SerializedName("api_key")
    @Expose
    private String apiKey;
    @SerializedName("rawData")
    @Expose
    private List<PostCbeaconModel> rawData = new ArrayList<>();

    /**
     * The constructor replaces the empty default list with the caller's list, so passing null
     * leaves rawData null. getRawData then hands back that same list object.
     */
    public PostCbeaconRequest(String apiKey, List<PostCbeaconModel> rawData) {
        this.apiKey = apiKey;
        this.rawData = rawData;
    }

    public String getApiKey() {
        return apiKey;
    }

    public void setApiKey(String apiKey) {
        this.apiKey = apiKey;
    }

    public List<PostCbeaconModel> getRawData() {
        return rawData;
    }

    public void setRawData(ArrayList<PostCbeaconModel> rawData) {
        this.rawData = rawData;
    }

}
