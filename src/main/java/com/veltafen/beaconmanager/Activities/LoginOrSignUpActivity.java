/*
 * Hosts one of three framework fragments (sign in, sign up or change password) in a single
 * container. The first fragment is picked from the intent action on launch, and the fragments can
 * swap it later through the public show methods. The current fragment is kept in a field so back
 * presses can be forwarded to it.
 */
package com.veltafen.beaconmanager.Activities;

import android.app.Fragment;
import android.app.FragmentTransaction;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.veltafen.beaconmanager.Fragments.ChangePassword;
import com.veltafen.beaconmanager.Fragments.SignIn;
import com.veltafen.beaconmanager.Misc.Utils;
import com.veltafen.beaconmanager.R;

public class LoginOrSignUpActivity extends AppCompatActivity {
    /**
     * The value differs from the constant's name, so callers must pass SIGN_IN_ACTION itself
     * rather than a string spelled like its name.
     */
    public static final String SIGN_IN_ACTION = "LOGIN_ACTION";
    public static final String SIGN_UP_ACTION = "SIGN_UP_ACTION";
    public static final String CHANGE_PASSWORD_ACTION = "CHANGE_PASSWORD_ACTION";
    /**
     * Must implement onOnActivityStateChange, because onBackPressed casts it to that interface.
     */
    android.app.Fragment fragment = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sign_in_or_sign_up);

        Utils.changeStatusBarColor(this, R.color.status_bar_color);

        //setting toolbar
        Toolbar toolbar = (Toolbar) findViewById(R.id.app_bar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(false);

        String action = getIntent().getAction();

        if (action.equals(SIGN_IN_ACTION)) fragment = new SignIn();
        else if (action.equals(CHANGE_PASSWORD_ACTION)) fragment = new ChangePassword();
        else if (action.equals(SIGN_UP_ACTION)) fragment = new com.veltafen.beaconmanager.Fragments.SignUp();
        else {
            // Any other action closes the screen; the return keeps the null fragment out of the
            // transaction.
            finish();
            return;
        }

        getFragmentManager().beginTransaction().replace(R.id.frame_container, fragment).commit();
    }

    /**
     * Each show method also replaces the tracked fragment, so later back presses reach the one now
     * visible.
     */
    public void showSignIN() {
        fragment = new SignIn();
        changeFragment(fragment);
    }

    public void showSignUP() {
        fragment = new com.veltafen.beaconmanager.Fragments.SignUp();
        changeFragment(fragment);
    }

    public void showForgetPassword() {
        fragment = new ChangePassword();
        changeFragment(fragment);
    }

    private void changeFragment(Fragment f) {

        android.app.FragmentManager fragmentManager = getFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        // Replaces without adding to the back stack; going back is left to the current fragment's
        // own onBackPressed.
        fragmentTransaction.replace(R.id.frame_container, f);
        fragmentTransaction.commit();

    }

    @Override
    public void onBackPressed() {
        ((onOnActivityStateChange) fragment).onBackPressed();
    }

    public interface onOnActivityStateChange {
        void onBackPressed();
    }

}
