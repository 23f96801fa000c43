/*
 * Carries the e-mail and password of a LoginUser call, set one by one. A field left unset is null,
 * and default Gson omits it from the body.
 */
package com.veltafen.beaconmanager.APIs.RequestModels;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class LoginUserRequest {

    @SerializedName("email")
    @Expose
    private String email;

    @SerializedName("password")
    @Expose
    private String password;

    public void setEmail(String email) {
        this.email = email;
    }

    public void setPassword(String password) {
        this.password = password;
    }
}
