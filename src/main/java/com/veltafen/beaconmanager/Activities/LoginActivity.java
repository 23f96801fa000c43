/*
 * Collects an email and password, checks them locally, and sends them to the login endpoint
 * through the Retrofit service. On success it stores the credentials with the returned API key and
 * finishes with RESULT_OK. The form is prefilled from the saved user details when they are
 * non-empty. A non-cancelable progress dialog covers the time between enqueueing the call and its
 * callback, and each callback path dismisses it before reporting. Back press and the toolbar back
 * icon both end the screen with RESULT_CANCELED, so a caller that started it for a result can tell
 * a login from an abandonment.
 */
package com.veltafen.beaconmanager.Activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.veltafen.beaconmanager.APIs.BeaconManagerApi;
import com.veltafen.beaconmanager.APIs.NoNetworkException;
import com.veltafen.beaconmanager.APIs.RequestModels.LoginUserRequest;
import com.veltafen.beaconmanager.APIs.ResponseModels.LoginResponse;
import com.veltafen.beaconmanager.APIs.RetrofitHelper;
import com.veltafen.beaconmanager.CurrentUser.UserDetails;
import com.veltafen.beaconmanager.CurrentUser.UserDetailsHelper;
import com.veltafen.beaconmanager.Misc.Logger;
import com.veltafen.beaconmanager.Misc.Utils;
import com.veltafen.beaconmanager.R;
import com.veltafen.beaconmanager.basicutils.SimpleAlertDialog;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Activity which displays a login screen to the user.
 */
public class LoginActivity extends AppCompatActivity {

    // UI references.
    private AutoCompleteTextView mEmailView;
    private EditText mPasswordView;
    /**
     * Only looked up to be hidden in onCreate; the no-sign-in option is not offered on this
     * screen.
     */
    private View withoutSignIn;
    /**
     * Holds the dialog from the latest showLoginProgressView call so the request callbacks can
     * dismiss it; null until a request is first sent.
     */
    private SimpleAlertDialog configuringProgress;

    /**
     * Builds a fresh dialog on each call from the shared write-result layout, hiding its result
     * area and showing its in-progress area. The user cannot cancel it, so it stays up until a
     * request callback dismisses it.
     */
    private void showLoginProgressView() {
        configuringProgress = new SimpleAlertDialog(this, R.layout.dalog_write_result, Window.FEATURE_NO_TITLE);
        configuringProgress.getDialog().setCancelable(false);
        TextView header_text = (TextView) configuringProgress.getView(R.id.header_text);
        header_text.setText(getString(R.string.logging_in));
        ImageView header_image = (ImageView) configuringProgress.getView(R.id.header_image);
        header_image.setImageResource(R.drawable.ic_login);
        configuringProgress.getView(R.id.write_resp_view).setVisibility(View.GONE);
        configuringProgress.getView(R.id.writing_view).setVisibility(View.VISIBLE);

        configuringProgress.show();
    }

    private void hideLoginProgressView() {

        // Guards the case where no dialog was ever built.
        if (configuringProgress != null) {
            configuringProgress.dismiss();
        }
    }

    @Override
    public void onBackPressed() {
        // Gives the same result as the toolbar back icon, so both ways out report a cancel.
        setResult(RESULT_CANCELED);
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.sign_in);

        //setting toolbar
        Toolbar toolbar = (Toolbar) findViewById(R.id.app_bar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(false);

        TextView toolbarTitle = (TextView) findViewById(R.id.toolbar_title);
        toolbarTitle.setVisibility(View.VISIBLE);
        toolbarTitle.setText("Login");

        ImageView backButton = (ImageView) findViewById(R.id.back);
        backButton.setVisibility(View.VISIBLE);

        backButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                setResult(RESULT_CANCELED);
                finish();
            }
        });
        // Set up the login form.
        mEmailView = (AutoCompleteTextView) findViewById(R.id.email);

        // Pans the window rather than resizing it when the keyboard opens.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);

        mPasswordView = (EditText) findViewById(R.id.password);
        withoutSignIn = findViewById(R.id.no_sign_in);
        withoutSignIn.setVisibility(View.GONE);

        View mEmailSignInButton = findViewById(R.id.email_sign_in_button);
        mEmailSignInButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                attemptLogin();
            }
        });

        //auto population

        UserDetails details = UserDetailsHelper.getUserDetails(getApplicationContext());
        // Only non-empty saved values are copied in, so an empty saved value leaves the field as
        // the layout defines it.
        String email = details.getID();
        if (email != null && !email.equals("")) {
            mEmailView.setText(email);
        }

        String pass = details.getpassword();
        if (pass != null && !pass.equals("")) {
            mPasswordView.setText(pass);
        }
    }


    private void attemptLogin() {
        final String email = mEmailView.getText().toString();
        final String password = mPasswordView.getText().toString();

        // The checks run in order and stop at the first failure. The password rule rejects
        // anything shorter than three characters, so "ab" fails and "abc" passes.
        if (!Utils.isEmailValid(email)) {
            Utils.showToast(getApplicationContext(), "Invalid Email");
            return;
        }
        if (password.equals("") || password.length() < 3) {
            Utils.showToast(getApplicationContext(), "Invalid Password");
            return;
        }

        BeaconManagerApi apiService = null;
        try {
            // On NoNetworkException its message is toasted, and no request is built or sent.
            apiService = RetrofitHelper.getApiService(getApplicationContext());
        } catch (NoNetworkException e) {
            e.printStackTrace();
            Utils.showToast(getApplicationContext(), e.getMessage());
            return;
        }

        LoginUserRequest request = new LoginUserRequest();
        request.setEmail(email);
        request.setPassword(password);

        Call<LoginResponse> repos = apiService.LoginUser(request);
        // Shown just before enqueueing, so it covers exactly the time the request is in flight.
        showLoginProgressView();


        repos.enqueue(new Callback<LoginResponse>() {
            @Override
            public void onResponse(Response<LoginResponse> response) {
                Logger.LOG("API_DEBUG", response.message() + "");
                // Dismissed first on every response, whatever the status, so a failed login leaves
                // the form usable again.
                hideLoginProgressView();

                if (response.code() == 200) {

                    // A 200 reply can still carry an application-level error code. When the code
                    // is present and hasError accepts it, the server's message is toasted and the
                    // screen stays open; only otherwise does the login count as successful.
                    if (response.body().getResponseCode() != null && response.body().hasError(response.body().getResponseCode())) {
                        Utils.showToast(getApplicationContext(), response.body().getErrorMessage(response.body().getResponseCode()));
                    } else {
                        LoginResponse userLoginResposne = response.body();
                        // Stores the typed email and password together with the API key the server
                        // returned.
                        UserDetailsHelper.saveCredentials(email, password, userLoginResposne.getApikey(), getApplicationContext());

                        Intent intent = getIntent();
                        // Returns the launching intent unchanged as the result data.
                        setResult(RESULT_OK, intent);
                        finish();

                    }
                } else {
                    // Any status other than 200 is reported the same way, with no detail taken
                    // from the response.
                    Utils.showToast(getApplicationContext(), "Service temporarily down.");
                }
            }

            @Override
            public void onFailure(Throwable t) {
                // Transport-level failures arrive here rather than in onResponse, and the
                // throwable's message is appended to the toast.
                Utils.showToast(getApplicationContext(), "Network error. :" + t.getMessage());
                hideLoginProgressView();
            }
        });

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        System.gc();
    }

}
