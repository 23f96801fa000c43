/*
 * Registration screen hosted by LoginOrSignUpActivity. Valadiate checks the four inputs in a fixed
 * order and marks the first bad field. A valid form is sent as a create-user request through
 * Retrofit while a non-cancellable progress dialog is shown. A successful reply stores the email,
 * password and API key and finishes the activity with RESULT_OK, and back finishes it with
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
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.veltafen.beaconmanager.APIs.BeaconManagerApi;
import com.veltafen.beaconmanager.APIs.NoNetworkException;
import com.veltafen.beaconmanager.APIs.RequestModels.CreateUserRequest;
import com.veltafen.beaconmanager.APIs.ResponseModels.CreateUserResponse;
import com.veltafen.beaconmanager.APIs.RetrofitHelper;
import com.veltafen.beaconmanager.Activities.LoginOrSignUpActivity;
import com.veltafen.beaconmanager.CurrentUser.UserDetailsHelper;
import com.veltafen.beaconmanager.Misc.Logger;
import com.veltafen.beaconmanager.Misc.Utils;
import com.veltafen.beaconmanager.R;
import com.veltafen.beaconmanager.basicutils.SimpleAlertDialog;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class SignUp extends Fragment implements LoginOrSignUpActivity.onOnActivityStateChange {

    private AutoCompleteTextView email;
    private AutoCompleteTextView user_name;
    private EditText password;
    private EditText confirm_password;
    private TextView sigin_in_account;
    /**
     * Replaced on every attempt; hideLoginProgressView dismisses whichever dialog was stored last.
     */
    private SimpleAlertDialog configuringProgress;

    public SignUp() {
        // Required empty public constructor
    }

    /**
     * Same spinner setup as sign-in but with the registering text; the dialog cannot be cancelled,
     * so only hideLoginProgressView closes it.
     */
    private void showLoginProgressView() {
        configuringProgress = new SimpleAlertDialog(getActivity(), R.layout.dalog_write_result, Window.FEATURE_NO_TITLE);
        configuringProgress.getDialog().setCancelable(false);
        ((TextView) configuringProgress.getView(R.id.header_text)).setText(getString(R.string.prompt_registring));
        ((ImageView) configuringProgress.getView(R.id.header_image)).setImageResource(R.drawable.ic_login);
        configuringProgress.getView(R.id.write_resp_view).setVisibility(View.GONE);
        configuringProgress.getView(R.id.writing_view).setVisibility(View.VISIBLE);
        configuringProgress.show();
    }

    private void hideLoginProgressView() {
        if (configuringProgress != null) {
            configuringProgress.dismiss();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.activity_sign_up, container, false);
        Toolbar toolbar = (Toolbar) getActivity().findViewById(R.id.app_bar);
        toolbar.setVisibility(View.VISIBLE);
        View back = toolbar.findViewById(R.id.back);
        back.setVisibility(View.VISIBLE);
        TextView title = (TextView) toolbar.findViewById(R.id.toolbar_title);
        title.setText(getString(R.string.signup_title));
        title.setVisibility(View.VISIBLE);

        // The toolbar back button cancels the whole activity.
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().setResult(Activity.RESULT_CANCELED);
                getActivity().finish();
            }
        });
        email = (AutoCompleteTextView) v.findViewById(R.id.email);

        user_name = (AutoCompleteTextView) v.findViewById(R.id.user_name);

        password = (EditText) v.findViewById(R.id.password);
        confirm_password = (EditText) v.findViewById(R.id.confirm_password);

        sigin_in_account = (TextView) v.findViewById(R.id.sigin_in_account);
        // This link switches the activity to the sign-in fragment without finishing it.
        sigin_in_account.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                ((LoginOrSignUpActivity) getActivity()).showSignIN();
            }
        });

        v.findViewById(R.id.sign_up).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                attemptSignUp();
            }
        });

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
    public void onBackPressed() {
        getActivity().setResult(Activity.RESULT_CANCELED);
        getActivity().finish();
    }

    /**
     * Returns null when all four inputs pass; otherwise it returns the first failure's message and
     * sets the same text as the error on that field. The order is email, user name, password
     * length (at least 6), then confirmation. For example, "secret1" with confirmation "secret2"
     * passes the length check and returns "Password does not match".
     */
    private String Valadiate(String mEmail, String mPwd, String mPwdConf, String mUsername) {

        if (!Utils.isEmailValid(mEmail)) {
            email.setError("Invalid Email");
            return "Invalid Email";
        }

        if (mUsername == null || mUsername.equals("")) {
            user_name.setError("Invalid User name");
            return "Invalid User name";
        }

        if (mPwd.equals("") || mPwd.length() < 6) {
            password.setError("Password must be atleast 6 characters long ");
            return "Password must be atleast 6 characters long ";

        }

        if (!mPwd.equals(mPwdConf)) {
            confirm_password.setError("Password does not match");
            return "Password does not match";
        }

        return null;
    }

    private void attemptSignUp() {
        String mEmail = this.email.getText().toString();
        String mPwd = this.password.getText().toString();
        String mPwdConf = this.confirm_password.getText().toString();
        String mUsername = this.user_name.getText().toString();

        String res = null;
        // The assignment inside the condition keeps the message so it can be shown as a toast.
        if ((res = Valadiate(mEmail, mPwd, mPwdConf, mUsername)) != null) {
            Utils.showToast(getActivity().getApplication(), res);
            return;
        }

        BeaconManagerApi apiService = null;
        try {
            // With no network the attempt ends with a toast before the dialog opens.
            apiService = RetrofitHelper.getApiService(getActivity().getApplicationContext());
        } catch (NoNetworkException e) {
            e.printStackTrace();
            Utils.showToast(getActivity().getApplicationContext(), e.getMessage());
            return;
        }

        // The constructor takes user name, email and password in that order.
        CreateUserRequest req = new CreateUserRequest(mUsername, mEmail, mPwd);
        final Call<CreateUserResponse> call = apiService.createUser(req);


        // The dialog is shown before enqueue; both callbacks hide it once the activity is still
        // attached.
        showLoginProgressView();
        call.enqueue(new Callback<CreateUserResponse>() {
            @Override
            public void onResponse(Response<CreateUserResponse> response) {
                // the screen may have been closed while the request was pending
                if (getActivity() == null) {
                    return;
                }
                Logger.LOG("API_DEBUG", "" + response.message());
                hideLoginProgressView();

                // Non-200 statuses are all reported as a service outage without reading the body.
                if (response.code() != 200) {
                    Utils.showToast(getActivity().getApplicationContext(), "Service temporarily down.");
                    return;
                }
                // Only a non-null response code that hasError accepts counts as failure; a missing
                // code is treated as success.
                if (response.body().getResponseCode() != null && response.body().hasError(response.body().getResponseCode())) {
                    Utils.showToast(getActivity().getApplicationContext(), response.body().getErrorMessage(response.body().getResponseCode()));
                } else {
                    CreateUserResponse body = response.body();
                    // Stores the same email and password that were sent, along with the API key
                    // from the reply.
                    UserDetailsHelper.saveCredentials(mEmail, mPwd, body.getApikey(), getActivity().getApplicationContext());
                    Intent returnIntent = getActivity().getIntent();
                    getActivity().setResult(Activity.RESULT_OK, returnIntent);
                    getActivity().finish();
                }
            }

            @Override
            public void onFailure(Throwable t) {
                if (getActivity() == null) {
                    return;
                }
                Utils.showToast(getActivity().getApplicationContext(), "Network error. :" + t.getMessage());
                hideLoginProgressView();
            }
        });


    }

}
