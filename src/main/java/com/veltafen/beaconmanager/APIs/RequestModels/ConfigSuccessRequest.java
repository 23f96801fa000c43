/*
 * Gson-mapped request body carrying an API key and a temporary configuration id, serialized under
 * the keys api_key and temp_config_id; the constructor fills both fields and the setters can
 * replace either before the object is serialized.
 */
package com.veltafen.beaconmanager.APIs.RequestModels;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class ConfigSuccessRequest {

    @SerializedName("api_key")
    @Expose
    private String apiKey;


    @SerializedName("temp_config_id")
    @Expose
    private String tempConfigId;


    public ConfigSuccessRequest(String apiKey, String tempConfigId) {
        this.apiKey = apiKey;
        this.tempConfigId = tempConfigId;
    }

    public String getApiKey() {
        return apiKey;
    }

    public void setApiKey(String apiKey) {
        this.apiKey = apiKey;
    }

    public String getTempConfigId() {
        return tempConfigId;
    }

    public void setTempConfigId(String tempConfigId) {
        this.tempConfigId = tempConfigId;
    }

}
