/*
 * Turns an SMS code into a numeric verification code once the device is found inside one of the
 * regions read from a JSON file. lbaDecrypt starts an iBeacon scan over those regions and a timer,
 * and whichever fires first decides the result. Entering a region stops the scan, cancels the
 * timer and reports the code. The timer stops the scan and reports an error unless isDone shows a
 * region was entered. The shared Handler and isDone carry this state between the scan callback and
 * the timer.
 */
package veltafen.SDK.SMS;

import android.content.Context;
import android.os.Handler;
import android.widget.Toast;

import veltafen.SDK.Beacons.iBeacon;
import veltafen.SDK.VeltafenDevice.VeltafenDeviceManager;
import veltafen.SDK.VeltafenDevice.Region;
import veltafen.SDK.VeltafenDevice.Utils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;

public class Decrypt {

    public static final int ERROR_NOT_IN_AUTHORIZE_ZONE = 0;
    public static String code = "";
    private final Handler scanHandler = new Handler();
    private Context context;
    private DecryptListener listener;
    /**
     * Time in milliseconds allowed to find a region: 60 seconds.
     */
    private int scanTime = 60000;
    private boolean isDone = false;

    public Decrypt(Context ctx) {
        context = ctx;
    }

    /**
     * If the regions cannot be read, shows a toast and returns an empty list; lbaDecrypt then
     * returns without calling the listener.
     */
    private ArrayList<Region> read() {
        ArrayList<Region> regionArrayList = Utils.getRegionsFromJSON(context);
        if (regionArrayList != null)
            return regionArrayList;
        else {
            Toast.makeText(context, "Please check json file", Toast.LENGTH_LONG).show();
        }
        return new ArrayList<>();
    }

    public void lbaDecrypt(final String smsCode, final String userID, final int companyID, final DecryptListener listener) {
        this.listener = listener;
        // a new request: an earlier one's result and pending timeout are over
        isDone = false;
        scanHandler.removeCallbacksAndMessages(null);
        if (read().size() == 0) {
            return;
        }
        final VeltafenDeviceManager veltafenDeviceManager = VeltafenDeviceManager.getInstance(context);
        // Stops any earlier scan before starting a new one.
        veltafenDeviceManager.stopScan();
        veltafenDeviceManager.startiBeaconScan(new VeltafenDeviceManager.IBeaconsInRegionListener() {

            @Override
            public void didEnterRegion(Region region) {
                veltafenDeviceManager.stopScan();
                // Cancels the pending timeout so no error follows a success.
                scanHandler.removeCallbacksAndMessages(null);
                int verificationCode = getVerificationCode(smsCode, userID, region, companyID);
                if (listener != null) {
                    listener.onDecryptionDone(verificationCode);
                }
                isDone = true;
            }

            @Override
            public void IBeaconsInRegion(Collection<iBeacon> iBeacons, Region region) {
            }

            @Override
            public void didExitRegion(Region region) {

            }

            @Override
            public void onError(int errorCode) {

            }
        }, read());
        scanHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                veltafenDeviceManager.stopScan();
                if (!isDone) {
                    if (listener != null) {
                        listener.onDecryptError(ERROR_NOT_IN_AUTHORIZE_ZONE, "Un Authorize region");
                    }
                }
            }
        }, scanTime);
    }

    private int getVerificationCode(String smsCode, String userID, Region region, int companyID) {
        // The region code is the last four hex digits of the region UUID; for example, a UUID
        // ending in 1A2F gives 0x1A2F, which is 6703.
        int regionCode = Integer.decode("0x" + (region.getUuid().substring(region.getUuid().length() - 4, region.getUuid().length()))).intValue();
        // The user code is the last four decimal digits of userID; for example, an ID ending in
        // 0042 gives 42.
        int userCode = Integer.parseInt(userID.substring(userID.length() - 4, userID.length()));
        String seconds = Long.toHexString(System.currentTimeMillis() / 1000);
        Integer.decode("0x" + (seconds.substring(seconds.length() - 4, seconds.length() - 2))).intValue();
        int day = Calendar.getInstance().get(Calendar.DAY_OF_MONTH);
        // Example: smsCode 1000, regionCode 6703, userCode 42, companyID 5 and day 14 give 7764.
        // The day of the month comes from the device calendar, so the same inputs give a different
        // code on another day.
        return Integer.parseInt(smsCode) + regionCode + userCode + companyID + day;
    }


    /**
     * Callbacks run on the thread whose Looper the Handler was bound to when this Decrypt was
     * constructed.
     */
    public interface DecryptListener {
        void onDecryptionDone(int verificationCode);

        void onDecryptError(int errorCode, String message);
    }
}
