/*
 * Lets a user change the account password. It pre-fills the stored email, checks the entered email
 * and passwords, and then sends the old and new password together with the stored access token
 * through the Retrofit API. A non-cancelable progress dialog shows while the request is pending. A
 * successful reply stores the new password and API key and finishes the hosting activity with
 * RESULT_OK. Back navigation, from the toolbar arrow or the activity, finishes it with
 * RESULT_CANCELED.
 */
package com.veltafen.beaconmanager.Fragments;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.veltafen.beaconmanager.APIs.BeaconManagerApi;
import com.veltafen.beaconmanager.APIs.NoNetworkException;
import com.veltafen.beaconmanager.APIs.RequestModels.ChangePasswordRequest;
import com.veltafen.beaconmanager.APIs.ResponseModels.ChangePasswordResponse;
import com.veltafen.beaconmanager.APIs.RetrofitHelper;
import com.veltafen.beaconmanager.Activities.LoginOrSignUpActivity;
import com.veltafen.beaconmanager.CurrentUser.UserDetails;
import com.veltafen.beaconmanager.CurrentUser.UserDetailsHelper;
import com.veltafen.beaconmanager.Misc.Logger;
import com.veltafen.beaconmanager.Misc.Utils;
import com.veltafen.beaconmanager.R;
import com.veltafen.beaconmanager.basicutils.SimpleAlertDialog;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class ChangePassword extends Fragment implements LoginOrSignUpActivity.onOnActivityStateChange {
    // UI references.
    private AutoCompleteTextView mEmailView;
    private EditText new_password;
    private EditText old_password;
    private EditText confirm_password;
    // Progress View Dialog
    private SimpleAlertDialog configuringProgress;
    private View signUp;
    private View withoutSignIn;

    /**
     * Creates a new non-cancelable dialog on each call and keeps only the latest one in
     * configuringProgress, which hideLoginProgressView dismisses. Showing the writing view and
     * hiding the result view makes the dialog read as in progress.
     */
    private void showLoginProgressView() {
        configuringProgress = new SimpleAlertDialog(getActivity(), R.layout.dalog_write_result, Window.FEATURE_NO_TITLE);
        configuringProgress.getDialog().setCancelable(false);
        TextView headerText = (TextView) configuringProgress.getView(R.id.header_text);
        headerText.setText(getString(R.string.logging_in));
        ImageView headerImage = (ImageView) configuringProgress.getView(R.id.header_image);
        headerImage.setImageResource(R.drawable.ic_login);
        configuringProgress.getView(R.id.write_resp_view).setVisibility(View.GONE);
        configuringProgress.getView(R.id.writing_view).setVisibility(View.VISIBLE);
        configuringProgress.show();
    }

    private void hideLoginProgressView() {
        // The null check covers the case where the dialog was never shown.
        if (configuringProgress != null) {
            configuringProgress.dismiss();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_change_password, container, false);

        // The toolbar belongs to the hosting activity. Its layout must therefore provide app_bar
        // with back and toolbar_title children, or the calls below fail on null.
        Toolbar mActionToobar = (Toolbar) getActivity().findViewById(R.id.app_bar);
        mActionToobar.setVisibility(View.VISIBLE);
        View back_arw = mActionToobar.findViewById(R.id.back);
        back_arw.setVisibility(View.VISIBLE);
        TextView txt_title = (TextView) mActionToobar.findViewById(R.id.toolbar_title);
        txt_title.setVisibility(View.VISIBLE);
        txt_title.setText(getString(R.string.change_password_title));

        // The back arrow cancels the whole activity, the same as onBackPressed.
        back_arw.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().setResult(Activity.RESULT_CANCELED);
                getActivity().finish();
            }
        });

        v.findViewById(R.id.change_password).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                attemptChangePassword();
            }
        });

        mEmailView = (AutoCompleteTextView) v.findViewById(R.id.email);

        // Pan mode keeps the focused password field visible above the keyboard without resizing
        // the layout.
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);

        old_password = (EditText) v.findViewById(R.id.old_password);
        new_password = (EditText) v.findViewById(R.id.new_password);
        confirm_password = (EditText) v.findViewById(R.id.confirm_password);

        // The email field is pre-filled only when the stored ID is non-null and non-empty. The
        // user can still edit it, and the edited text is what gets checked and sent.
        UserDetails details = UserDetailsHelper.getUserDetails(getActivity().getApplicationContext());
        String email = details.getID();
        if (email != null && (!email.equals(""))) {
            mEmailView.setText(email);
        }
        String pass = details.getpassword();

        return v;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onStart() {
        super.onStart();
    }


    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {   //implemented common method of onOnActivityStateChange in LoginOrSignUpActivity
        getActivity().setResult(Activity.RESULT_CANCELED);
        getActivity().finish();
    }

    private void attemptChangePassword() {
        String email = mEmailView.getText().toString();
        String old_pass = old_password.getText().toString();
        String new_pass = new_password.getText().toString();
        String conf_pass = confirm_password.getText().toString();

        if (!Utils.isEmailValid(email)) {
            Utils.showToast(getActivity().getApplicationContext(), "Invalid Email");
            return;
        }

        // Passwords need at least 6 characters. For example, "abc12" (5) is rejected and "abc123"
        // passes.
        if (old_pass.equals("") || (old_pass.length() < 6)) {
            old_password.setError("Invalid password");
            Utils.showToast(getActivity().getApplicationContext(), "Invalid Password");
            return;
        }

        if (new_pass.equals("") || (new_pass.length() < 6)) {
            new_password.setError("Password must be atleast 6 characters long");
            Utils.showToast(getActivity().getApplicationContext(), "Invalid Password");
            return;
        }
        // Only the confirmation has to match the new password; the new password may equal the old
        // one.
        if (!conf_pass.equals(new_pass)) {
            confirm_password.setError("Password does not match");
            Utils.showToast(getActivity().getApplicationContext(), "Invalid Password");
            return;
        }

        BeaconManagerApi beaconManagerApi = null;
        // If getting the API service throws NoNetworkException, its message is shown and no
        // request is sent.
        try {
            beaconManagerApi = RetrofitHelper.getApiService(getActivity().getApplicationContext());
        } catch (NoNetworkException e) {
            e.printStackTrace();
            Utils.showToast(getActivity().getApplicationContext(), e.getMessage());
            return;
        }

        //get apikey
        UserDetails details = UserDetailsHelper.getUserDetails(getActivity().getApplicationContext());
        // The stored access token goes into the request as the API key. On success the reply
        // supplies a new key, which replaces it.
        String apikey = details.getAccessToken();
        ChangePasswordRequest request = new ChangePasswordRequest();
        request.setApiKey(apikey);
        request.setEmail(email);
        request.setNewPassword(new_pass);
        request.setOldPassword(old_pass);
        Call<ChangePasswordResponse> call = beaconManagerApi.changePassword(request);
        // The dialog is shown after the call is built and before it is enqueued, so whichever
        // callback fires can dismiss it.
        showLoginProgressView();

        // The callbacks run after the request completes. Each one first checks that the fragment
        // is still attached, since getActivity() returns null once it is detached.
        call.enqueue(new Callback<ChangePasswordResponse>() {
            @Override
            public void onResponse(Response<ChangePasswordResponse> response) {
                // the screen may have been closed while the request was pending
                if (getActivity() == null) {
                    return;
                }
                Logger.LOG("API_DEBUG", "" + response.message());
                hideLoginProgressView();

                // Any HTTP status other than 200 is reported as a service outage without reading
                // the body.
                if (response.code() != 200) {   // service is down
                    Utils.showToast(getActivity().getApplicationContext(), "Service temporarily down.");
                    return;
                }

                // A 200 reply can still carry an error. When its response code is flagged by
                // hasError, the matching message is shown and the user stays on the screen to
                // retry.
                if (response.body().getResponseCode() != null && response.body().hasError(response.body().getResponseCode())) {
                    Utils.showToast(getActivity().getApplicationContext(), response.body().getErrorMessage(response.body().getResponseCode()));
                } else {
                    ChangePasswordResponse model = response.body();
                    // Saves the new password and the new API key from the reply so later requests
                    // use them. The activity's own launch intent is returned as the result data.
                    UserDetailsHelper.saveCredentials(email, new_pass, model.getNewApikey(), getActivity().getApplicationContext());
                    Intent data = getActivity().getIntent();
                    getActivity().setResult(Activity.RESULT_OK, data);
                    getActivity().finish();
                }
            }

            @Override
            public void onFailure(Throwable t) {
                // Transport failures show the throwable's message and close the dialog, leaving
                // the entered fields in place for another attempt.
                if (getActivity() == null) {
                    return;
                }
                Utils.showToast(getActivity().getApplicationContext(), "error:" + t.getMessage());
                hideLoginProgressView();
            }
        });
    }
}
