/*
 * Holds the JSON body of a ChangePassword call: the account's api_key, e-mail and both passwords,
 * filled through setters. With the default Gson that RetrofitHelper uses, a field never set stays
 * null and is left out of the body rather than sent as null.
 */
package com.veltafen.beaconmanager.APIs.RequestModels;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class ChangePasswordRequest {

    @SerializedName("api_key")
    @Expose
    private String apiKey;

    @SerializedName("email")
    @Expose
    private String email;

    @SerializedName("old_password")
    @Expose
    private String oldPassword;

    @SerializedName("new_password")
    @Expose
    private String newPassword;

    public void setApiKey(String apiKey) {
        this.apiKey = apiKey;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public void setOldPassword(String oldPassword) {
        this.oldPassword = oldPassword;
    }

    public void setNewPassword(String newPassword) {
        this.newPassword = newPassword;
    }
}
