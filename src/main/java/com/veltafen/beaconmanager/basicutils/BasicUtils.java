package com.veltafen.beaconmanager.basicutils;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import java.sql.Date;
import java.text.SimpleDateFormat;
import java.util.Locale;

public class BasicUtils {

    /** Hide keyboard. */
    public static void hideKeyboard(Activity activity) {
        InputMethodManager imm = (InputMethodManager)activity.getSystemService(
                Activity.INPUT_METHOD_SERVICE);
        //Find the currently focused view, so we can grab the correct window token from it.
        View view = activity.getCurrentFocus();
        // Only a focused EditText with a window token hides the keyboard directly; any other
        // focus, or none, falls back to the window's soft input mode.
        if (view != null && view.getWindowToken() != null && EditText.class.isAssignableFrom(view.getClass()) ) {
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
        else {
            // This keeps the keyboard hidden for the whole window, not just once, until another
            // mode is set.
            activity.getWindow().setSoftInputMode (WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        }
    }

    /** Sleeps thread by given period of milliseconds. */
    public static void delay_ms(int delay_ms){
        try {
            Thread.sleep(delay_ms);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /** Reset Bluetooth that is going off and on quickly.
     *  */
    public static void resetBluetooth(){
        // Blocks the calling thread for about one second: 500 ms after disabling and 500 ms after
        // enabling.
        BasicUtils.disableBT();
        BasicUtils.delay_ms(500);
        BasicUtils.enableBT();
        BasicUtils.delay_ms(500);
    }

    public static void enableBT(){
        // A device without Bluetooth has no default adapter, so there is nothing to switch.
        if(BluetoothAdapter.getDefaultAdapter() == null){
            return;
        }
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if(!adapter.isEnabled()){
            adapter.enable();
        }
    }

    public static void disableBT(){
        if(BluetoothAdapter.getDefaultAdapter() == null){
            return;
        }
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if(adapter.isEnabled()){
            adapter.disable();
        }
    }

    /** Format time to desired format. */
    public static String getSimpleDateTime(){
        final long imd = System.currentTimeMillis();
        // Local time to the second, with no zone offset or milliseconds. A new formatter on each
        // call means callers share no formatter state.
        SimpleDateFormat dateformat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.ENGLISH);
        return dateformat.format(new Date(imd));
    }

    /** Format time to desired format. */
    public static String FormatSimpleDateTime(long imd){
        SimpleDateFormat dateformat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.ENGLISH);
        return dateformat.format(new Date(imd));
    }

    /** Gets connection info and if it is able to connect with network. */
    public static boolean isConnectedToNetwork(Context context) {
        ConnectivityManager cm = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        // A network that is still connecting counts as connected, so true can come before traffic
        // can flow.
        return activeNetwork != null && activeNetwork.isConnectedOrConnecting();
    }

    /** Format time to desired format. Pass desired SimpleDateFormat. */
    public static String FormatSimpleDateTime(SimpleDateFormat dateformat, long imd){
        // The caller's formatter is used as given, so sharing one across threads needs outside
        // locking.
        return dateformat.format(new Date(imd));
    }
}
