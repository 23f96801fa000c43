/*
 * Gson response for the config-availability query. It reads a response code, an is_config value
 * kept as text, an error detail and a temporary config id, and it inherits from
 * ResponseErrorHandler.
 */
package com.veltafen.beaconmanager.APIs.ResponseModels;

import com.veltafen.beaconmanager.APIs.ResponseErrorHandler;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class IsConfigAvailableResponse extends ResponseErrorHandler {

    public String getTempCofigId() {
        return tempCofigId;
    }

    public void setTempCofigId(String tempCofigId) {
        this.tempCofigId = tempCofigId;
    }

    @SerializedName("error_detail")
    @Expose
    private String errorDetail;

    /**
     * The key is spelled temp_cofig_id, unlike the temp_config_id key that ConfigSuccessRequest
     * writes. Each spelling must stay as it is for its own mapping to work.
     */
    @SerializedName("temp_cofig_id")
    @Expose
    private String tempCofigId;


    @SerializedName("is_config")
    @Expose
    private String isConfig;
    @SerializedName("response_code")
    @Expose
    private Integer responseCode;

    public Integer getResponseCode() {
        return responseCode;
    }

    public void setResponseCode(Integer responseCode) {
        this.responseCode = responseCode;
    }

    public String getIsConfig() {
        return isConfig;
    }

    public void setIsConfig(String isConfig) {
        this.isConfig = isConfig;
    }

    public String getErrorDetail() {
        return errorDetail;
    }

    public void setErrorDetail(String errorDetail) {
        this.errorDetail = errorDetail;
    }

}
