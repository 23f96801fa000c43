/*
 * Registers a new account by collecting email, user name, password and confirmation and validating
 * them locally. It then posts them to the create-user endpoint and, on success, stores the
 * credentials with the returned API key and closes. Validation marks the first offending field
 * with an error and toasts the same message. A non-cancelable progress dialog covers the request,
 * and every callback path dismisses it before reporting. A sign-in link swaps this screen for
 * LoginActivity, while back and the toolbar back icon finish with RESULT_CANCELED.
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
import com.veltafen.beaconmanager.APIs.RequestModels.CreateUserRequest;
import com.veltafen.beaconmanager.APIs.ResponseModels.CreateUserResponse;
import com.veltafen.beaconmanager.APIs.RetrofitHelper;
import com.veltafen.beaconmanager.CurrentUser.UserDetailsHelper;
import com.veltafen.beaconmanager.Misc.Logger;
import com.veltafen.beaconmanager.Misc.Utils;
import com.veltafen.beaconmanager.R;
import com.veltafen.beaconmanager.basicutils.SimpleAlertDialog;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class SignUp extends AppCompatActivity {

    private AutoCompleteTextView email, user_name;
    private EditText password, confirm_password;
    private TextView sigin_in_account;
    /**
     * Latest progress dialog, kept so the callbacks can dismiss it; null until the first request.
     */
    private SimpleAlertDialog configuringProgress;

    /**
     * Same dialog as the login screen apart from its header text. It is rebuilt on each call and
     * cannot be cancelled, so only hideLoginProgressView removes it.
     */
    private void showLoginProgressView() {
        configuringProgress = new SimpleAlertDialog(this, R.layout.dalog_write_result, Window.FEATURE_NO_TITLE);
        configuringProgress.getDialog().setCancelable(false);
        TextView header_text = (TextView) configuringProgress.getView(R.id.header_text);
        header_text.setText(getString(R.string.prompt_registring));
        ImageView header_image = (ImageView) configuringProgress.getView(R.id.header_image);
        header_image.setImageResource(R.drawable.ic_login);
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
    public void onBackPressed() {
        setResult(RESULT_CANCELED);
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Reuses the sign_in layout, which must therefore also contain the user name,
        // confirmation, sign-up and sign-in-link views looked up below.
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
        // Set up the sign up form.
        email = (AutoCompleteTextView) findViewById(R.id.email);
        user_name = (AutoCompleteTextView) findViewById(R.id.user_name);

        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);

        password = (EditText) findViewById(R.id.password);
        confirm_password = (EditText) findViewById(R.id.confirm_password);

        // Starts LoginActivity normally, not for a result, then finishes, so backing out of login
        // does not return here.
        sigin_in_account = (EditText) findViewById(R.id.sigin_in_account);
        sigin_in_account.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(SignUp.this, LoginActivity.class));
                finish();
            }
        });
        View mEmailSignUnButton = findViewById(R.id.sign_up);
        mEmailSignUnButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                attemptSignUp();
            }
        });

    }

    /**
     * Returns the message of the first rule that fails and sets it as the error on that field, or
     * returns null when all rules pass. Rules are checked in the order email, user name, password,
     * confirmation, so only one field is marked per attempt. Example: a valid email, user name
     * "bob", password "ab" and confirmation "ab" stop at "Invalid Password", and the match check
     * is never reached.
     */
    private String Valadiate(String email, String password, String confirm_password, String userName) {
        String error = null;
        if (!Utils.isEmailValid(email)) {
            error = "Invalid Email";
            this.email.setError(error);
            return error;
        } else if (userName == null || userName.equals("")) {
            error = "Invalid User name";
            this.user_name.setError(error);
            return error;
        } else if (password.equals("") || password.length() < 3) {
            error = "Invalid Password";
            this.password.setError(error);
            return error;
        } else if (!password.equals(confirm_password)) {
            error = "Password does not match";
            this.confirm_password.setError(error);
            return error;
        }


        return error;
    }

    private void attemptSignUp() {
        final String email = this.email.getText().toString();
        final String password = this.password.getText().toString();
        String confirmpassword = this.confirm_password.getText().toString();
        String userName = this.user_name.getText().toString();

        // A non-null result means validation failed; the message is shown as a toast as well as on
        // the field.
        String Errors = Valadiate(email, password, confirmpassword, userName);
        if (Errors != null) {
            Utils.showToast(getApplication(), Errors);
            return;
        }

        BeaconManagerApi apiService = null;
        try {
            // On NoNetworkException the message is toasted and no request is sent.
            apiService = RetrofitHelper.getApiService(getApplicationContext());
        } catch (NoNetworkException e) {
            e.printStackTrace();
            Utils.showToast(getApplicationContext(), e.getMessage());
            return;
        }

        // The constructor takes its arguments in the order user name, email, password.
        CreateUserRequest createUserRequest = new CreateUserRequest(userName, email, password);

        Call<CreateUserResponse> repos = apiService.createUser(createUserRequest);
        // Shown only after the call is built, so a failed validation or service lookup never
        // leaves a dialog up.
        showLoginProgressView();


        repos.enqueue(new Callback<CreateUserResponse>() {
            @Override
            public void onResponse(Response<CreateUserResponse> response) {
                Logger.LOG("API_DEBUG", response.message() + "");
                // Dismissed on every response before the status is examined.
                hideLoginProgressView();

                if (response.code() == 200) {

                    // A 200 reply is treated as an error when its response code is present and
                    // hasError accepts it. The server's message for that code is toasted and the
                    // screen stays open for another try.
                    if (response.body().getResponseCode() != null && response.body().hasError(response.body().getResponseCode())) {
                        Utils.showToast(getApplicationContext(), response.body().getErrorMessage(response.body().getResponseCode()));
                    } else {
                        CreateUserResponse createUserResponse = response.body();
                        // Saves the registered email and password with the new API key, then
                        // closes without setting a result.
                        UserDetailsHelper.saveCredentials(email, password, createUserResponse.getApikey(), getApplicationContext());

                        finish();

                    }
                } else {
                    // Any non-200 status gets this generic message.
                    Utils.showToast(getApplicationContext(), "Service temporarily down.");
                }
            }

            @Override
            public void onFailure(Throwable t) {
                // Called for transport failures; the throwable's message is appended to the toast.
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
