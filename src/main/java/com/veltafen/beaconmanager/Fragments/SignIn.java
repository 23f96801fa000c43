/*
 * Sign-in screen hosted by LoginOrSignUpActivity. It prefills email and password from stored user
 * details, checks them locally and sends a login request through Retrofit while a non-cancellable
 * progress dialog is shown. On success it stores the email, password and returned API key and
 * finishes the activity with RESULT_OK. The toolbar back button and onBackPressed both finish it
 * with RESULT_CANCELED.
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
import com.veltafen.beaconmanager.APIs.RequestModels.LoginUserRequest;
import com.veltafen.beaconmanager.APIs.ResponseModels.LoginResponse;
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

public class SignIn extends Fragment implements LoginOrSignUpActivity.onOnActivityStateChange {

    private AutoCompleteTextView mEmailView;
    private EditText mPasswordView;
    private View withoutSignIn;
    private View signUp;
    /**
     * Holds the dialog from the latest login attempt; each attempt builds a new one and replaces
     * this reference.
     */
    private SimpleAlertDialog configuringProgress;

    public SignIn() {
    }

    /**
     * Reuses the write-result dialog layout as a spinner by hiding its result section and showing
     * its in-progress section. Because it cannot be cancelled, only hideLoginProgressView closes
     * it.
     */
    private void showLoginProgressView() {
        configuringProgress = new SimpleAlertDialog(getActivity(), R.layout.dalog_write_result, Window.FEATURE_NO_TITLE);
        configuringProgress.getDialog().setCancelable(false);
        ((TextView) configuringProgress.getView(R.id.header_text)).setText(getString(R.string.logging_in));
        ((ImageView) configuringProgress.getView(R.id.header_image)).setImageResource(R.drawable.ic_login);
        configuringProgress.getView(R.id.write_resp_view).setVisibility(View.GONE);
        configuringProgress.getView(R.id.writing_view).setVisibility(View.VISIBLE);
        configuringProgress.show();
    }

    private void hideLoginProgressView(){
        // The null check covers a call made before any attempt has shown a dialog.
        if(configuringProgress != null){
            configuringProgress.dismiss();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.sign_in, container, false);
        Toolbar toolbar = (Toolbar) getActivity().findViewById(R.id.app_bar);
        // This screen uses the activity's shared toolbar, so it makes the bar, back button and
        // title visible itself.
        toolbar.setVisibility(View.VISIBLE);
        View back = toolbar.findViewById(R.id.back);
        back.setVisibility(View.VISIBLE);
        TextView title = (TextView) toolbar.findViewById(R.id.toolbar_title);
        title.setText(getString(R.string.signin_title));
        title.setVisibility(View.VISIBLE);

        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Back cancels the whole activity rather than returning to an earlier fragment.
                getActivity().setResult(Activity.RESULT_CANCELED);
                getActivity().finish();
            }
        });


        v.findViewById(R.id.bt_forget_password).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((LoginOrSignUpActivity) getActivity()).showSignUP();

            }
        });

        v.findViewById(R.id.signUp).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((LoginOrSignUpActivity) getActivity()).showSignUP();
            }
        });

        mEmailView = (AutoCompleteTextView) v.findViewById(R.id.email);
        // ADJUST_PAN shifts the window when the keyboard opens instead of resizing the layout.
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        mPasswordView = (EditText) v.findViewById(R.id.password);
        withoutSignIn = v.findViewById(R.id.no_sign_in);
        withoutSignIn.setVisibility(View.GONE);


        v.findViewById(R.id.email_sign_in_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                attemptLogin();
            }
        });

        UserDetails userDetails = UserDetailsHelper.getUserDetails(getActivity().getApplicationContext());
        String tmp = userDetails.getID();
        // Stored values are copied into the fields only when they are non-null and non-empty, so
        // blank entries leave the fields empty.
        if(tmp != null && !tmp.equals("")){
            mEmailView.setText(tmp);
        }
        tmp = userDetails.getpassword();
        if(tmp != null && !tmp.equals("")){
            mPasswordView.setText(tmp);
        }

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
        // Gives the same cancelled result as the toolbar back button.
        getActivity().setResult(Activity.RESULT_CANCELED);
        getActivity().finish();
    }

    private void attemptLogin() {
        String email = mEmailView.getText().toString();
        String pwd = mPasswordView.getText().toString();
        // Email is checked first, so a bad email and a bad password together report only the
        // email. A password must have at least 6 characters; "abc12" (5) is rejected, and the
        // empty-string test is already covered by the length test.
        if (!Utils.isEmailValid(email)) {
            Utils.showToast(getActivity().getApplicationContext(), "Invalid Email");
        } else if (pwd.equals("") || pwd.length() < 6) {
            Utils.showToast(getActivity().getApplicationContext(), "Invalid Password");
        } else {
            BeaconManagerApi apiService = null;
            try {
                // Without a network the attempt stops here with a toast, before any dialog is
                // shown.
                apiService = RetrofitHelper.getApiService(getActivity().getApplicationContext());
            } catch (NoNetworkException e) {
                e.printStackTrace();
                Utils.showToast(getActivity().getApplicationContext(), e.getMessage());
                return;
            }
            LoginUserRequest req = new LoginUserRequest();
            req.setEmail(email);
            req.setPassword(pwd);
            // email and pwd are effectively final, which lets the callback below use them after
            // the request completes.
            final Call<LoginResponse> call = apiService.LoginUser(req);

            // The dialog opens before enqueue; each callback path hides it unless the activity is
            // already gone.
            showLoginProgressView();
            call.enqueue(new Callback<LoginResponse>() {
                @Override
                public void onResponse(Response<LoginResponse> response) {
                    // the screen may have been closed while the request was pending
                    if (getActivity() == null) {
                        return;
                    }
                    Logger.LOG("API_DEBUG", "" + response.message());
                    hideLoginProgressView();
                    // Any status other than 200 is reported as a service outage and the body is
                    // not read.
                    if(response.code() != 200){
                        Utils.showToast(getActivity().getApplicationContext(), "Service temporarily down." );
                        return;
                    }

                    // An error is reported only when the body carries a response code that
                    // hasError flags; a null code falls through to the success branch.
                    if(response.body().getResponseCode() != null && response.body().hasError(response.body().getResponseCode())){
                        Utils.showToast(getActivity().getApplicationContext(), response.body().getErrorMessage(response.body().getResponseCode()));
                    }
                    else {
                        LoginResponse body = response.body();
                        UserDetailsHelper.saveCredentials(email, pwd, body.getApikey(), getActivity().getApplicationContext());
                        // The activity's own launching intent is returned as the result data.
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

}
