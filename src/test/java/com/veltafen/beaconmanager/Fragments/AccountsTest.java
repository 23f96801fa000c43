/*
 * Drives LoginOrSignUpActivity through sign-up, sign-in and password change, and BeaconsList's
 * toolbar log-in item, with real requests to an AccountServer whose address goes into the default
 * shared preferences under RetrofitHelper.API_BASE_URL_KEY. Each test begins with
 * AndroidHost.reset and a new server, and stops that server afterwards. submit lets the looper and
 * the app's threads run until the screen finishes or a toast appears. The outcome is then read
 * from the activity's result code, the latest toast and the UserDetails that UserDetailsHelper
 * keeps.
 */
package com.veltafen.beaconmanager.Fragments;

import static com.veltafen.beaconmanager.AndroidHost.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.MenuItem;
import android.widget.EditText;

import androidx.appcompat.widget.Toolbar;

import com.veltafen.beaconmanager.APIs.ResponseErrorHandler;
import com.veltafen.beaconmanager.APIs.RetrofitHelper;
import com.veltafen.beaconmanager.Activities.BeaconsList;
import com.veltafen.beaconmanager.Activities.LoginOrSignUpActivity;
import com.veltafen.beaconmanager.AndroidHost;
import com.veltafen.beaconmanager.CurrentUser.UserDetails;
import com.veltafen.beaconmanager.CurrentUser.UserDetailsHelper;
import com.veltafen.beaconmanager.Misc.SharedPreferenceHelper;
import com.veltafen.beaconmanager.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import standins.AccountServer;

/**
 * The account screens and BeaconsList's log-in item, through the real Retrofit client, against
 * the stand-in API server on 127.0.0.1.
 */
@RunWith(RobolectricTestRunner.class)
public class AccountsTest {

    /**
     * The same address is used for every sign-up, so a second sign-up in the same test is refused
     * with "Already exists".
     */
    static final String EMAIL = "ann@example.com";
    AccountServer server;

    @Before
    public void serverAndSetting() throws Exception {
        AndroidHost.reset();
        server = new AccountServer(0);
        // The base URL is built from server.port(), so no port is fixed. putString commits at
        // once, so the setting is in place before any screen is built.
        SharedPreferenceHelper.putString(RetrofitHelper.API_BASE_URL_KEY, "http://127.0.0.1:" + server.port() + "/",
                RuntimeEnvironment.getApplication());
    }

    @After
    public void stopServer() {
        // Each test gets a new server, so accounts made in one test are gone in the next.
        server.stop();
    }

    static Activity screen(Intent intent) {
        // setup runs the activity up to resumed; the intent's action chooses which form the screen
        // shows.
        return Robolectric.buildActivity(LoginOrSignUpActivity.class, intent).setup().get();
    }

    static Activity screen(String action) {
        return screen(new Intent(RuntimeEnvironment.getApplication(), LoginOrSignUpActivity.class).setAction(action));
    }

    static void type(Activity screen, int id, String text) {
        ((EditText) screen.findViewById(id)).setText(text);
    }

    /** Taps the button and waits for the screen to close or a toast to come. */
    static void submit(Activity screen, int button) {
        // Clears the earlier toasts, so the wait below cannot end on an old one and
        // getTextOfLatestToast reads this submit's toast.
        ShadowToast.reset();
        screen.findViewById(button).performClick();
        // Each round moves the fake clock 50 ms; waitFor fails after 60 s of real time.
        waitFor(() -> screen.isFinishing() || ShadowToast.getLatestToast() != null, 50);
    }

    static UserDetails saved() {
        return UserDetailsHelper.getUserDetails(RuntimeEnvironment.getApplication());
    }

    /**
     * Both password fields get the same value and the user name is always "Ann".
     */
    static Activity signUp(String email, String password) {
        Activity up = screen(LoginOrSignUpActivity.SIGN_UP_ACTION);
        type(up, R.id.email, email);
        type(up, R.id.user_name, "Ann");
        type(up, R.id.password, password);
        type(up, R.id.confirm_password, password);
        submit(up, R.id.sign_up);
        return up;
    }

    /**
     * Takes an existing screen, so a test can retry on the same screen with new input.
     */
    static Activity signIn(Activity in, String email, String password) {
        type(in, R.id.email, email);
        type(in, R.id.password, password);
        submit(in, R.id.email_sign_in_button);
        return in;
    }

    @Test
    public void signUpCreatesTheAccountAndKeepsItsKey() {
        Activity up = signUp(EMAIL, "secret1");
        assertTrue(up.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(up).getResultCode());
        // The saved ID is the e-mail address.
        assertEquals(EMAIL, saved().getID());
        assertNotNull(saved().getAccessToken());

        Activity again = signUp(EMAIL, "secret1");
        assertFalse(again.isFinishing());
        assertEquals("Already exists", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void signInFromBeaconsListSavesTheKeyAndShowsLogOut() {
        signUp(EMAIL, "secret1");
        String key = saved().getAccessToken();
        // Clears the saved credentials while the server keeps the account, so BeaconsList opens
        // logged out.
        UserDetailsHelper.saveCredentials(null, null, null, RuntimeEnvironment.getApplication());

        BeaconsList list = AndroidHost.openTagList(false, false);
        // Menu looks each item up again on every call, so titles and visibility reflect the state
        // at that moment.
        Menu menu = new Menu(list);
        AndroidHost.clickMenu(list, R.id.toolbar_login);
        Intent request = shadowOf(list).getNextStartedActivity();
        assertEquals("LOGIN_ACTION", request.getAction());
        // The sign-in screen is built from the very intent BeaconsList started.
        Activity in = signIn(screen(request), EMAIL, "secret1");
        assertEquals(Activity.RESULT_OK, shadowOf(in).getResultCode());
        // Signing in hands back the same key that sign-up saved: the key stays the same until the
        // password changes.
        assertEquals(key, saved().getAccessToken());

        // Only when the result is delivered to BeaconsList does the menu switch to "Log out: "
        // plus the e-mail and show the change-password item.
        shadowOf(list).receiveResult(request, Activity.RESULT_OK, null);
        assertEquals("Log out: " + EMAIL, menu.item(R.id.toolbar_login).getTitle().toString());
        assertTrue(menu.item(R.id.toolbar_change_pwd).isVisible());
    }

    @Test
    public void changePasswordIssuesANewKeyAndOnlyTheNewPasswordSignsIn() {
        signUp(EMAIL, "secret1");
        String oldKey = saved().getAccessToken();
        Activity change = screen(LoginOrSignUpActivity.CHANGE_PASSWORD_ACTION);
        // The change-password screen fills in the e-mail from the saved details.
        assertEquals(EMAIL, ((EditText) change.findViewById(R.id.email)).getText().toString());
        type(change, R.id.old_password, "secret1");
        type(change, R.id.new_password, "better22");
        type(change, R.id.confirm_password, "better22");
        submit(change, R.id.change_password);
        assertEquals(Activity.RESULT_OK, shadowOf(change).getResultCode());
        assertNotEquals(oldKey, saved().getAccessToken());
        // the key is kept, the password itself is not
        assertFalse(android.preference.PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
                .getAll().containsValue("better22"));

        // After the change the old password is refused, and the screen stays open with the
        // server's message.
        Activity old = signIn(screen(LoginOrSignUpActivity.SIGN_IN_ACTION), EMAIL, "secret1");
        assertFalse(old.isFinishing());
        assertEquals("Wrong e-mail or password", ShadowToast.getTextOfLatestToast());
        Activity fresh = signIn(screen(LoginOrSignUpActivity.SIGN_IN_ACTION), EMAIL, "better22");
        assertEquals(Activity.RESULT_OK, shadowOf(fresh).getResultCode());
    }

    @Test
    public void aScreenClosedBeforeItsAnswerComesLeavesTheAnswerAlone() {
        org.robolectric.android.controller.ActivityController<LoginOrSignUpActivity> up = Robolectric.buildActivity(
                LoginOrSignUpActivity.class, new Intent().setAction(LoginOrSignUpActivity.SIGN_UP_ACTION)).setup();
        type(up.get(), R.id.email, EMAIL);
        type(up.get(), R.id.user_name, "Ann");
        type(up.get(), R.id.password, "secret1");
        type(up.get(), R.id.confirm_password, "secret1");
        up.get().findViewById(R.id.sign_up).performClick();
        // The screen is destroyed right after the tap, with no wait; the later sign-up still meets
        // "Already exists", which shows that the request reached the server.
        up.pause().stop().destroy();
        // the account was made: a second sign-up is refused, after the first answer came
        signUp(EMAIL, "secret1");
        assertEquals("Already exists", ShadowToast.getTextOfLatestToast());

        // Signs in first, so credentials are saved before the change-password screen opens.
        signIn(screen(LoginOrSignUpActivity.SIGN_IN_ACTION), EMAIL, "secret1");
        org.robolectric.android.controller.ActivityController<LoginOrSignUpActivity> change = Robolectric.buildActivity(
                LoginOrSignUpActivity.class, new Intent().setAction(LoginOrSignUpActivity.CHANGE_PASSWORD_ACTION)).setup();
        type(change.get(), R.id.old_password, "secret1");
        type(change.get(), R.id.new_password, "better22");
        type(change.get(), R.id.confirm_password, "better22");
        change.get().findViewById(R.id.change_password).performClick();
        change.pause().stop().destroy();
        // The new password signs in even though the change screen was destroyed straight after its
        // tap.
        Activity in = signIn(screen(LoginOrSignUpActivity.SIGN_IN_ACTION), EMAIL, "better22");
        assertEquals(Activity.RESULT_OK, shadowOf(in).getResultCode());
    }

    @Test
    public void logOutClearsTheCredentialsAndResetsTheMenu() {
        signUp(EMAIL, "secret1");
        BeaconsList list = AndroidHost.openTagList(false, false);
        Menu menu = new Menu(list);
        AndroidHost.clickMenu(list, R.id.toolbar_login);
        // signUp already saved the credentials, so RESULT_OK is delivered for the started request
        // without filling in a sign-in screen.
        shadowOf(list).receiveResult(shadowOf(list).getNextStartedActivity(), Activity.RESULT_OK, null);
        assertEquals("Log out: " + EMAIL, menu.item(R.id.toolbar_login).getTitle().toString());

        // A second tap while logged in logs out: the title goes back to "Log in", both saved
        // values become null and change-password is hidden.
        AndroidHost.clickMenu(list, R.id.toolbar_login);
        assertEquals("Log in", menu.item(R.id.toolbar_login).getTitle().toString());
        assertNull(saved().getID());
        assertNull(saved().getAccessToken());
        assertFalse(menu.item(R.id.toolbar_change_pwd).isVisible());
    }

    @Test
    public void theScreensRefuseWhatTheyCheck() {
        // "ann@" fails the e-mail check and, on the same screen, "12345" (five characters) fails
        // the password check. Valid input with no account then gets "Account does not exist".
        Activity in = signIn(screen(LoginOrSignUpActivity.SIGN_IN_ACTION), "ann@", "secret1");
        assertEquals("Invalid Email", ShadowToast.getTextOfLatestToast());
        signIn(in, EMAIL, "12345");
        assertEquals("Invalid Password", ShadowToast.getTextOfLatestToast());
        signIn(in, EMAIL, "secret1");
        assertEquals("Account does not exist", ShadowToast.getTextOfLatestToast());

        Activity up = screen(LoginOrSignUpActivity.SIGN_UP_ACTION);
        type(up, R.id.email, EMAIL);
        type(up, R.id.user_name, "Ann");
        type(up, R.id.password, "secret1");
        type(up, R.id.confirm_password, "secret2");
        submit(up, R.id.sign_up);
        assertEquals("Password does not match", ShadowToast.getTextOfLatestToast());
        // "short" is both under six characters and unlike "secret2"; the length message is the one
        // shown, and it is compared character for character, trailing space included.
        type(up, R.id.password, "short");
        submit(up, R.id.sign_up);
        assertEquals("Password must be atleast 6 characters long ", ShadowToast.getTextOfLatestToast());

        ConnectivityManager network = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network, the same sign-in that reached the server before now gets "No
        // network connection".
        shadowOf(network).setActiveNetworkInfo(null);
        signIn(in, EMAIL, "secret1");
        assertEquals("No network connection", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void responseCodesThatAreErrors() {
        ResponseErrorHandler codes = new ResponseErrorHandler();
        // Codes 0 and 1 count as success; each code in the list below counts as an error.
        assertFalse(codes.hasError(0));
        assertFalse(codes.hasError(1));
        for (int error : new int[]{-1, 2, 4, 5, 6, 7, 8, 10, 12, 13}) {
            assertTrue(codes.hasError(error));
        }
        assertEquals("Tag does not belong to your id", codes.getErrorMessage(13));
        // A code with no message of its own comes back as "Unknown error:" followed by the number,
        // so 99 gives "Unknown error:99".
        assertEquals("Unknown error:99", codes.getErrorMessage(99));
    }

    /** The toolbar menu of BeaconsList. */
    static class Menu {
        final BeaconsList list;

        Menu(BeaconsList list) {
            this.list = list;
        }

        MenuItem item(int id) {
            // The item is looked up in the toolbar's current menu on every call.
            return ((Toolbar) list.findViewById(R.id.app_bar)).getMenu().findItem(id);
        }
    }
}
