package com.veltafen.beaconmanager.basicutils;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Build;
import android.util.Log;

import com.veltafen.beaconmanager.R;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResult;
import com.google.android.gms.location.LocationSettingsStatusCodes;

/**
 * Collection of methods for Bluetooth.
 */
public class BluetoothUtils {

    private static final String TAG = "BluetoothUtils";

    /**
     * These request codes must match the ones the activity checks in its permission and activity
     * result callbacks.
     */
    public static final int REQUEST_CODE_PERMISSION_WRITE_EXTERNAL_STORAGE = 1;
    public static final int REQUEST_CODE_PERMISSION_FINE_LOCATION = 3;
    public static final int REQUEST_CODE_PLAY_SERVICES_RESOLUTION = 6;

    /**
     * Turn Bluetooth off & on.
     */
    public static void resetBluetooth(){
        disableBT();
        BasicUtils.delay_ms(500);
        // No pause after enabling, so the adapter may still be turning on when this returns.
        enableBT();
    }

    /**
     * Turn Bluetooth off & on.
     * @param delay         not used; the pause between turning off and on is fixed at 500 ms
     */
    public static void resetBluetoothAsync(final long delay){
        // Runs on the calling thread and blocks it for 500 ms.
        disableBT();
        BasicUtils.delay_ms(500);
        enableBT();
    }

    /** Activate Bluetooth if it's disabled */
    public static void enableBT(){
        if(BluetoothAdapter.getDefaultAdapter() == null){
            return;
        }
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if(!adapter.isEnabled()){
            adapter.enable();
        }
    }

    /** Deactivate Bluetooth if it's enabled */
    public static void disableBT(){
        if(BluetoothAdapter.getDefaultAdapter() == null){
            return;
        }
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if(adapter.isEnabled()){
            adapter.disable();
        }
    }

    /** Returns true if Bluetooth is enabled, or false if disabled/not supported. */
    public static boolean isBluetoothEnabled(){
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        return adapter != null && adapter.isEnabled();
    }

    /** Returns true if the network or GPS location provider is enabled. */
    public static boolean isLocationServicesEnabled(Context context){
        // A missing LocationManager counts as location being off.
        LocationManager manager = (LocationManager)context.getSystemService(Context.LOCATION_SERVICE);
        if(manager != null){
            return (manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)
                    || manager.isProviderEnabled(LocationManager.GPS_PROVIDER));
        }
        else {
            return false;
        }
    }

    /** Requests permissions needed to read beacons. */
    public static void showNeededPermissionsToReadBeacons(Context context){
        // Bluetooth is checked first; the permission chain runs only once it is on, or from the
        // dialog's yes button. The context must be an Activity wherever a permission request or
        // resolution dialog is reached.
        if(!isBluetoothEnabled()){
            // Alert bluetooth settings
            showSettingsAlertForBluetooth(context);
        } else {
            // Android M Permission check for Location Permission
            BluetoothUtils.showPermissionsForMarshmallow(context);
        }
    }

    /** For Android Marshmallow and above.
     *  Prompts user for location services permissions. */
    private static void showPermissionsForMarshmallow(Context context){
        // Marshmallow+ Runtime Permissions (ask for location services permission {android.permission.ACCESS_FINE_LOCATION})
        // Background location services for Android Q and above.
        if(isQOrAbove() && !isBackgroundLocationServicesGranted(context)) {
            // if permission have not been asked for yet: fine location first, as Android grants
            // background location only on top of it
            ((Activity) context).requestPermissions(new String[]{BluetoothUtils.isLocationServicesGranted(context)
                    ? Manifest.permission.ACCESS_BACKGROUND_LOCATION : Manifest.permission.ACCESS_FINE_LOCATION},
                    REQUEST_CODE_PERMISSION_FINE_LOCATION);
        }
        // with foreground location services
        else if (isMarshmallowOrAbove()) {
            // On Q and above this is reached only when background location is already granted; the
            // fine permission and the location setting are then checked.
            if (!BluetoothUtils.isLocationServicesGranted(context)) {
                // if permission have not been asked for yet
                BluetoothUtils.requestLocationPermission((Activity)context);
            }
            // permission has already been granted
            else {
                // Even with the permission granted, network and GPS providers both off still
                // trigger the settings dialog.
                if (!BluetoothUtils.isLocationServicesEnabled(context)) {
                    showSettingsAlertForLocation(context);
                }
            }
        }
    }

    /**
     * Checks the write external storage permission and requests it if it is missing.
     */
    public static boolean isStoragePermissionGranted(Activity activity) {
        // Below SDK 23 the install-time grant is enough. When the permission is missing, false is
        // returned while the request is pending, and the answer arrives later under code 1.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (activity.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    == PackageManager.PERMISSION_GRANTED) {
                Log.v(TAG,"Permission is granted");
                return true;
            } else {
                Log.v(TAG,"Permission is revoked");
                activity.requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQUEST_CODE_PERMISSION_WRITE_EXTERNAL_STORAGE);
                return false;
            }
        } else { //permission is automatically granted on devices lower than M_SDK 23
            Log.v(TAG,"Permission is granted");
            return true;
        }
    }

    /** Request for location permission on devices on Android Marshmallow and up. */
    public static void requestLocationPermission(Activity activity){
        // Only fine location is asked for.
        activity.requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, REQUEST_CODE_PERMISSION_FINE_LOCATION);
    }

    /**
     * Only the fine-location code is handled. An empty grantResults, as after a cancelled request,
     * shows nothing.
     */
    public static void onRequestPermissionsResult(int requestCode,
                                                  String[] permissions, int[] grantResults, Activity activity) {
        if (requestCode == REQUEST_CODE_PERMISSION_FINE_LOCATION) {
            if (grantResults != null && grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // Re-runs the check chain, so a disabled location setting still prompts. On Q and
                // above a missing background grant leads to its own request.
                Log.d("AppManager", "location access granted");
                // If still location services is disabled, show alert.
                showPermissionsForMarshmallow(activity);
            } else if (grantResults != null && grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_DENIED) {
                // A denial only informs the user; no new request is made.
                AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                builder.setTitle(R.string.request_location_permission_title);
                builder.setMessage(R.string.location_permission_denied_message);
                builder.setPositiveButton(android.R.string.ok, null);
                builder.show();
            }
        }
    }

    /** Check whether Marshmallow or above of Android version. (SDK >= 23) */
    public static boolean isMarshmallowOrAbove(){
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
    }

    private static boolean isQOrAbove() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q;
    }

    /** Checks if location services permission has been granted. */
    public static boolean isLocationServicesGranted(Context context){
        // Context.checkSelfPermission exists from API 23 on, so call this only when
        // isMarshmallowOrAbove() holds.
        return context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }
    private static boolean isBackgroundLocationServicesGranted(Context context){
        return context.checkSelfPermission(Manifest.permission.ACCESS_BACKGROUND_LOCATION)
                                            == PackageManager.PERMISSION_GRANTED;
    }

    /** Show Dialog to turn on Bluetooth settings. */
    private static void showSettingsAlertForBluetooth(final Context context){
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(R.string.enable_bluetooth_dialog_title);
        builder.setMessage(R.string.enable_bluetooth_dialog_message);
        builder.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                // Does not wait for the adapter to come on before moving to the location
                // permission check.
                enableBT();
                showPermissionsForMarshmallow(context);
            }
        });
        builder.setNegativeButton(android.R.string.no, null);
        builder.show();
    }

    /** Show Dialog to turn on location services. */
    private static void showSettingsAlertForLocation(final Context context){
        GoogleApiClient googleApiClient = new GoogleApiClient.Builder(context)
                .addApi(LocationServices.API)
                .build();
        // connect() returns at once; the settings check below is queued on the client.
        googleApiClient.connect();
        LocationRequest locationRequest = LocationRequest.create();
        locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder();
        builder.addLocationRequest(locationRequest);
        builder.setNeedBle(true);
        builder.setAlwaysShow(true); //this is the key ingredient
        PendingResult<LocationSettingsResult> result = LocationServices.SettingsApi
                .checkLocationSettings(googleApiClient, builder.build());
        result.setResultCallback(new ResultCallback<LocationSettingsResult>() {
            @Override
            public void onResult(LocationSettingsResult locationSettingsResult) {
                final Status status = locationSettingsResult.getStatus();
                // Only RESOLUTION_REQUIRED opens the dialog, and any other status ends silently.
                // The user's choice returns to the activity under code 6.
                if (status.getStatusCode() == LocationSettingsStatusCodes.RESOLUTION_REQUIRED) {
                    try {
                        // Show the dialog by calling startResolutionForResult(), and check the result
                        // in onActivityResult().
                        status.startResolutionForResult((Activity)context, REQUEST_CODE_PLAY_SERVICES_RESOLUTION);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }
}
