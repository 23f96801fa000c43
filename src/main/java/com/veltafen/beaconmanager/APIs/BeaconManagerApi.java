/*
 * Declares the six POST endpoints of the beacon-manager server as a Retrofit interface, and
 * RetrofitHelper.getApiService builds the implementation against the configured base URL. Each
 * method sends its request model as a JSON body to the relative path in its annotation. It returns
 * an unstarted Call, so nothing reaches the network until the caller executes or enqueues it.
 * Replies are parsed by Gson into the response models, where a missing key leaves a field null.
 */
package com.veltafen.beaconmanager.APIs;

import com.veltafen.beaconmanager.APIs.RequestModels.ChangePasswordRequest;
import com.veltafen.beaconmanager.APIs.RequestModels.ConfigSuccessRequest;
import com.veltafen.beaconmanager.APIs.RequestModels.CreateUserRequest;
import com.veltafen.beaconmanager.APIs.RequestModels.IsConfigAvailableRequest;
import com.veltafen.beaconmanager.APIs.RequestModels.LoginUserRequest;
import com.veltafen.beaconmanager.APIs.RequestModels.SyncTagConfigRequest;
import com.veltafen.beaconmanager.APIs.ResponseModels.ChangePasswordResponse;
import com.veltafen.beaconmanager.APIs.ResponseModels.ConfigSuccessResponce;
import com.veltafen.beaconmanager.APIs.ResponseModels.CreateUserResponse;
import com.veltafen.beaconmanager.APIs.ResponseModels.IsConfigAvailableResponse;
import com.veltafen.beaconmanager.APIs.ResponseModels.LoginResponse;
import com.veltafen.beaconmanager.APIs.ResponseModels.SyncTagConfigResponse;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.POST;

/**
 * The beacon-manager web API; every request is a JSON body.
 */
public interface BeaconManagerApi {

    @POST("LoginUser")
    Call<LoginResponse> LoginUser(@Body LoginUserRequest request);

    @POST("CreateUser")
    Call<CreateUserResponse> createUser(@Body CreateUserRequest request);

    /**
     * The reply's only field besides response_code is new_api_key.
     */
    @POST("ChangePassword")
    Call<ChangePasswordResponse> changePassword(@Body ChangePasswordRequest request);

    @POST("IsConfigAvailable")
    Call<IsConfigAvailableResponse> isConfigAvailable(@Body IsConfigAvailableRequest request);

    @POST("SyncTagConfig")
    Call<SyncTagConfigResponse> syncTagConfig(@Body SyncTagConfigRequest request);

    @POST("ConfigSuccess")
    Call<ConfigSuccessResponce> configSuccess(@Body ConfigSuccessRequest request);
}
