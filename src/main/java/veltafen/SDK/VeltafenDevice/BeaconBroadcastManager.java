/*
 * Builds a 23-byte manufacturer-data frame once at construction from the identity number, company
 * id, region UUID, a random code, a verification sum and the current time, then advertises it over
 * Bluetooth LE for a given number of seconds. startAdvertising and the AdvertiseCallback it
 * creates share the isAdvertising and startingAdvertising flags, which make a second start return
 * early while one is pending or running. A Handler posts the timed stopAdvertising.
 * sendOverInternet instead posts a JSON record built from the same inputs to a web service on a
 * background thread, and reports the parsed result on the main thread through a listener.
 */
package veltafen.SDK.VeltafenDevice;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.AdvertiseCallback;
import android.bluetooth.le.AdvertiseData;
import android.bluetooth.le.AdvertiseSettings;
import android.bluetooth.le.BluetoothLeAdvertiser;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.gson.Gson;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import veltafen.SDK.SMS.Decrypt;
import veltafen.SDK.Utils.Logger;
import veltafen.SDK.Utils.UuidUtils;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.nio.ByteBuffer;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Random;

import org.json.JSONException;
import org.json.JSONObject;

public class BeaconBroadcastManager {

    private BluetoothAdapter mBluetoothAdapter;

    /**
     * These are the class's own error codes handed to AdvertiseListener.onError. onStartFailure
     * maps the platform's codes onto them, and ADVERTISE_NOT_SUPPORTED is used when there is no
     * Bluetooth manager or LE advertiser.
     */
    public static final int ADVERTISE_FAILED_ALREADY_STARTED = 1;
    public static final int ADVERTISE_FAILED_DATA_TOO_LARGE = 2;
    public static final int ADVERTISE_FAILED_FEATURE_UNSUPPORTED = 3;
    public static final int ADVERTISE_FAILED_INTERNAL_ERROR = 4;
    public static final int ADVERTISE_FAILED_TOO_MANY_ADVERTISERS = 5;
    public static final int ADVERTISE_NOT_SUPPORTED = 6;

    private AdvertiseListener mAdvertiseListener;
    private BluetoothLeAdvertiser mBluetoothLeAdvertiser;
    private AdvertiseData mAdvertiseData;
    private AdvertiseSettings mAdvertiseSettings;
    private AdvertiseCallback callback;
    /**
     * Only the start callback sets this and only stopAdvertising clears it; together with
     * startingAdvertising it makes startAdvertising return early.
     */
    private boolean isAdvertising = false;
    private boolean startingAdvertising = false;
    private String identityNo;
    private int companyID;
    private Region region;
    private Context context;

    /**
     * Created with new Handler(), so it binds to the Looper of the thread that builds this object,
     * and the timed stop runs on that thread.
     */
    private final Handler mHandler;
    private int advertiseInterval;

    /** * ADVERTISING SECTION*/
    public BeaconBroadcastManager(String identityNo, int companyId, Region region, Context context) {
        this.identityNo = identityNo;
        this.companyID = companyId;
        this.region = region;
        this.context = context;
        mHandler = new Handler();
        // The frame is built only here, so the time, random code and day it carries stay the same
        // for every later startAdvertising call on this instance. The identity and company checks
        // throw out of this constructor.
        setAdvertiseData();
        setAdvertiseSettings();
    }

    public void setAdvertiseListener(AdvertiseListener listener) {
       this.mAdvertiseListener = listener;
    }

    private void setAdvertiseData() {

        // identityNo is later parsed as a decimal long and its last four characters as an int, so
        // it must be numeric and at least four characters long. Twelve decimal digits at most
        // still fit the ten hex digits reserved for it below.
        if (identityNo.length() > 12) {
            throw new RuntimeException("identityNo must be < 12");
        }
        // the frame holds the company id in one byte, two hex digits
        if (companyID < 0 || companyID > 0xFF) {
            throw new RuntimeException("companyId must be 0 - 255");
        }

        AdvertiseData.Builder dataBuilder = new AdvertiseData.Builder();
        // The 23 bytes are two header bytes, sixteen payload bytes taken from the hex string, and
        // five trailing bytes.
        ByteBuffer manufacturerData = ByteBuffer.allocate(23);
        String epochTime = Long.toHexString(System.currentTimeMillis() / 1000L);
        Random random = new SecureRandom();
        // The range is 4096–65535, so the hex form is always exactly four digits (0x1000–0xFFFF).
        int randomNo = random.nextInt(61440) + 4096;
        // Stores the same code as decimal text in the static Decrypt.code, which is shared with
        // that class.
        Decrypt.code = randomNo + "";
        String smsCode = Integer.toHexString(randomNo);
        String hexCompanyId = String.format("%02x", companyID);
        // The last four characters of the region UUID are read as hex; a UUID ending in "1a2b"
        // gives 6699.
        String hex_site_id = region.getUuid().substring(region.getUuid().length() - 4, region.getUuid().length());
        String hexIdentityNo = Long.toHexString(Long.parseLong(identityNo));
        int identityNo1 = Integer.parseInt(identityNo.substring(identityNo.length() - 4, identityNo.length()));
        int intSiteId = Integer.decode("0x" + hex_site_id);
        int pendingValue = Integer.decode("0x" + epochTime.substring(epochTime.length() - 4, epochTime.length() - 2));
        int day = Calendar.getInstance().get(Calendar.DATE);
        // Adds the random code, site id, last four identity digits, company id and day of the
        // month. For example, 4660 + 6699 + 5678 + 7 + 15 = 17059, which is hex "42a3" and is
        // padded to "0042a3". The largest possible sum, 65535 + 65535 + 9999 + 255 + 31 = 141355,
        // still fits in six hex digits.
        int verificationCode = randomNo + intSiteId + identityNo1 + companyID + day;

        // These are two random decimal digits, placed one before and one after the identity field,
        // each taking a single hex digit.
        int startStop1 = 0 + new Random().nextInt(10);
        int startStop2 = 0 + new Random().nextInt(10);
        String hex_verification_code = Long.toHexString(verificationCode);
        // These loops left-pad each field with zeros to a fixed width of 6, 10 or 8 hex digits.
        // They never truncate, so the widths depend on the value ranges above.
        int hex_verification_code_length = 6 - hex_verification_code.length();
        if (hex_verification_code_length > 0) {
            for (int i = 0; i < hex_verification_code_length; i++) {
                hex_verification_code = "0" + hex_verification_code;
            }
        }
        int identity_no_before_hex_padding = 10 - hexIdentityNo.length();
        if (identity_no_before_hex_padding > 0) {
            for (int i = 0; i < identity_no_before_hex_padding; i++) {
                hexIdentityNo = "0" + hexIdentityNo;
            }
        }

        int epochTime_length = 8 - epochTime.length();
        if (epochTime_length > 0) {
            for (int i = 0; i < epochTime_length; i++) {
                epochTime = "0" + epochTime;
            }
        }

        // 1 + 10 + 1 + 2 + 4 + 6 + 8 = 32 hex digits, which become the 16 bytes copied into
        // positions 2 to 17.
        String adv_data = startStop1 + hexIdentityNo + startStop2 + hexCompanyId + smsCode + hex_verification_code + epochTime;

        manufacturerData.put(0, (byte) (0x02));
        manufacturerData.put(1, (byte) (0x15));

        byte[] b = UuidUtils.hexStringToByteArray(adv_data.toUpperCase());

        for (int i = 2; i <= 17; i++) {
            manufacturerData.put(i, b[i - 2]);
        }

        manufacturerData.put(18, (byte) (0xAA));
        manufacturerData.put(19, (byte) (0xAA));
        manufacturerData.put(20, (byte) (0xAA));
        manufacturerData.put(21, (byte) (0xAA));
        manufacturerData.put(22, (byte) (0xB5));

        dataBuilder.addManufacturerData(76, manufacturerData.array());
        mAdvertiseData = dataBuilder.build();
    }

    private void setAdvertiseSettings() {
        AdvertiseSettings.Builder settingsBuilder = new AdvertiseSettings.Builder();
        settingsBuilder.setAdvertiseMode(AdvertiseSettings.ADVERTISE_MODE_LOW_LATENCY);
        settingsBuilder.setConnectable(false);
        // A timeout of 0 sets no platform time limit; the duration comes from the delayed stop
        // posted in onStartSuccess.
        settingsBuilder.setTimeout(0);
        settingsBuilder.setTxPowerLevel(AdvertiseSettings.ADVERTISE_TX_POWER_HIGH);
        mAdvertiseSettings = settingsBuilder.build();
    }

    /**
     * Clears every pending handler message first, so a delayed stop left over from a session
     * cannot fire later. onAdvertiseStop is called even when nothing was advertising, and any
     * exception is printed and dropped.
     */
    public void stopAdvertising() {
        try {
            mHandler.removeCallbacksAndMessages(null);
            if (isAdvertising && mBluetoothLeAdvertiser != null) {
                mBluetoothLeAdvertiser.stopAdvertising(callback);
                Logger.LOG("ADV","ADV_STOP");
            }
            if (mAdvertiseListener != null) {
                mAdvertiseListener.onAdvertiseStop();
            }
            isAdvertising = false;
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * sec is the advertising duration in seconds. A call made while a start is pending or a
     * session is live returns without effect, but it still overwrites advertiseInterval.
     */
    public synchronized void startAdvertising(int sec) {

        this.advertiseInterval = sec;

        if (isAdvertising || this.startingAdvertising) {
            return;
        } else {
            this.startingAdvertising = true;
        }

        final BluetoothManager bluetoothManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        // Every early exit clears startingAdvertising so that a later call can try again.
        if (bluetoothManager != null ) {
            mBluetoothAdapter = bluetoothManager.getAdapter();
        }else {
            this.startingAdvertising = false;
            if (mAdvertiseListener != null) {
                mAdvertiseListener.onError(ADVERTISE_NOT_SUPPORTED, "Advertise not supported on device");
            }
            return;
        }

        mBluetoothLeAdvertiser = mBluetoothAdapter.getBluetoothLeAdvertiser();
        if (mBluetoothLeAdvertiser == null) {
            if (mAdvertiseListener != null) {
                mAdvertiseListener.onError(ADVERTISE_NOT_SUPPORTED, "Advertise not supported on device");
            }
            this.startingAdvertising = false;
            return;
        }

        // Stops any session tied to the previous callback before a new one replaces it, because
        // the platform identifies a session by its callback object.
        if(callback != null) {
            try{
                mBluetoothLeAdvertiser.stopAdvertising(callback);
            }catch (Exception e){
                e.printStackTrace();
            }
        }

        callback = new AdvertiseCallback() {
            @Override
            public void onStartSuccess(AdvertiseSettings settingsInEffect) {
                super.onStartSuccess(settingsInEffect);
                isAdvertising = true;
                startingAdvertising = false;
                if (mAdvertiseListener != null) {
                    mAdvertiseListener.onAdvertiseStart();
                }
                // Stops advertising after sec seconds.
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        stopAdvertising();
                    }
                }, sec * 1000);
            }

            @Override
            public void onStartFailure(int errorCode) {
                super.onStartFailure(errorCode);
                startingAdvertising = false;
                String errorMessage;
                int error;
                // Maps each platform failure code to this class's constant of the same name; any
                // other code becomes 0 with "Unknown Error".
                switch (errorCode) {
                    case AdvertiseCallback.ADVERTISE_FAILED_DATA_TOO_LARGE:
                        errorMessage = "error:ADVERTISE_FAILED_DATA_TOO_LARGE";
                        error = ADVERTISE_FAILED_DATA_TOO_LARGE;
                        break;
                    case AdvertiseCallback.ADVERTISE_FAILED_TOO_MANY_ADVERTISERS:
                        errorMessage = "error:ADVERTISE_FAILED_TOO_MANY_ADVERTISERS";
                        error = ADVERTISE_FAILED_TOO_MANY_ADVERTISERS;
                        break;
                    case AdvertiseCallback.ADVERTISE_FAILED_ALREADY_STARTED:
                        errorMessage = "error:ADVERTISE_FAILED_ALREADY_STARTED";
                        error = ADVERTISE_FAILED_ALREADY_STARTED;
                        break;
                    case AdvertiseCallback.ADVERTISE_FAILED_INTERNAL_ERROR:
                        errorMessage = "error:ADVERTISE_FAILED_INTERNAL_ERROR";
                        error = ADVERTISE_FAILED_INTERNAL_ERROR;
                        break;
                    case AdvertiseCallback.ADVERTISE_FAILED_FEATURE_UNSUPPORTED:
                        errorMessage = "error:ADVERTISE_FAILED_FEATURE_UNSUPPORTED";
                        error = ADVERTISE_FAILED_FEATURE_UNSUPPORTED;
                        break;
                    default:
                        errorMessage = "Unknown Error";
                        error = 0;
                }

                if (mAdvertiseListener != null) {
                    mAdvertiseListener.onError(error, errorMessage);
                }
                // Stops only when an earlier session is still flagged as running.
                if (isAdvertising) {
                    stopAdvertising();
                }

            }
        };

        mBluetoothLeAdvertiser.startAdvertising(mAdvertiseSettings, mAdvertiseData, callback);

    }

    /**
     * Gson turns a holder into {"Data":[{...}]} holding a single record, with keys taken from the
     * SerializedName annotations.
     */
    private class holder {

        public holder(long identityNo, int companyId, int randomNo, int verificationCode, long epochTime, String siteId) {
            data d = new data(identityNo, companyId, randomNo, verificationCode, epochTime, siteId);
            dataList = new ArrayList<data>();
            dataList.add(d);
        }

        private class data {

            public data(long identityNo, int companyId, int randomNo, int verificationCode, long epochTime, String siteId) {
                this.clientId = identityNo;
                this.companyCode = companyId;
                this.smsCode = randomNo;
                this.verificationCode = verificationCode;
                this.epocTime = epochTime;
                this.siteId = siteId;
            }

            @Expose
            @SerializedName("client_id")
            private Long clientId;
            @Expose
            @SerializedName("company_code")
            private Integer companyCode;
            @Expose
            @SerializedName("sms_code")
            private Integer smsCode;
            @Expose
            @SerializedName("verification_code")
            private Integer verificationCode;
            @Expose
            @SerializedName("epoc_time")
            private Long epocTime;
            @Expose
            @SerializedName("site_id")
            private String siteId;
        }

        @Expose
        @SerializedName("Data")
        List<data> dataList;

    }

    private String getJson(long identityNo, int companyId, int randomNo, int verificationCode, long epochTime, String siteId) {
        holder h = new holder(identityNo, companyId, randomNo, verificationCode, epochTime, siteId);
        Gson gson = new Gson();
        return gson.toJson(h);
    }

    /**
     * Joins the UUID, major and minor as text; for example, "ab12" + 3 + 7 gives "ab1237", and a
     * null major or minor adds "null".
     */
    private String getSiteId() {
        return region.getUuid() + region.getMajor() + region.getMinor();
    }

    /**
     * Runs the request on a new thread and returns at once. The listener gets the result on the
     * main thread, and the return value of the blocking method is discarded.
     */
    public void sendOverInternet(final HttpRequestListener listener) {

        new Thread(new Runnable() {
            @Override
            public void run() {
                sendOverInternetBlocking(listener);
            }
        }).start();

    }

    private String sendOverInternetBlocking(final HttpRequestListener listener) {

        long epochTime = System.currentTimeMillis() / 1000L;
        // A fresh random code in the same 4096–65535 range, drawn separately from the one in the
        // advertised frame and not stored in Decrypt.code.
        int smsCode = new SecureRandom().nextInt(61440) + 4096;
        String hex_site_id = region.getUuid().substring(region.getUuid().length() - 4, region.getUuid().length());
        int identityNo1 = Integer.parseInt(identityNo.substring(identityNo.length() - 4, identityNo.length()));
        int intSiteId = Integer.decode("0x" + hex_site_id);
        int day = Calendar.getInstance().get(Calendar.DATE);
        int verificationCode = intSiteId + smsCode + identityNo1 + companyID + day;
        // Here epochTime is sent as plain seconds rather than hex, and the site id is the text
        // that getSiteId builds.
        String json = getJson(Long.parseLong(identityNo), companyID, smsCode, verificationCode, epochTime, getSiteId());

        // HTTP URL connection
        try {
            URL url = new URL("https://lcs.vendor.example/api/v1/sendsms");
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/json");
            conn.setRequestProperty("Accept", "application/json");
            conn.setRequestMethod("POST");
            conn.connect();
            OutputStream os = conn.getOutputStream();
            BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
            writer.write(json);
            writer.close();
            os.close();

            // getInputStream throws IOException for an HTTP error status, which ends in the last
            // catch with code 23.
            BufferedReader br = new BufferedReader(new InputStreamReader(conn.getInputStream(), "UTF-8"));
            StringBuilder builder = new StringBuilder();
            String result;
            while ((result = br.readLine()) != null) {
                builder.append(result);
            }
            br.close();
            String response = builder.toString();
            try {
                JSONObject jsonObject = new JSONObject(response);
                int responseCode = jsonObject.getInt("Response_Code");
                // Server code 6 counts as success; any other value goes to onError unchanged.
                if (responseCode == 6) {
                    postSuccess(listener);
                } else {
                    postError(responseCode, "Error:" + responseCode, listener);
                }
                return response;
            } catch (JSONException e1) {
                e1.printStackTrace();
                // Code 20 covers a body that is not JSON or has no Response_Code; the raw body is
                // still returned.
                postError(20, "Error:invalid json response", listener);
            }
            return response;

        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            postError(21, "Error:UnsupportedEncodingException", listener);
            return null;
        } catch (SocketTimeoutException ste) {
            ste.printStackTrace();
            postError(22, "Error:Request timeout", listener);
            return null;
        } catch (IOException e) {
            e.printStackTrace();
            postError(23, "Error:" + e.getMessage(), listener);
            return null;
        }

    }

    /**
     * Posts to the main Looper so that onSuccess runs on the UI thread. The listener is not
     * checked for null, so callers must pass one.
     */
    private void postSuccess(final HttpRequestListener listener) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onSuccess();
            }
        });
    }

    /**
     * Errors are delivered on the main thread the same way, with either the server's Response_Code
     * or a local code from 20 to 23.
     */
    private void postError(final int code, final String msg, final HttpRequestListener listener) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onError(code, msg);
            }
        });
    }

    /**
     * onError receives one of the ADVERTISE_* constants, or 0 for an unknown platform failure.
     */
    public interface AdvertiseListener {
        void onAdvertiseStart();

        void onAdvertiseStop();

        void onError(int error, String msg);
    }

    public interface HttpRequestListener {

        void onSuccess();
        void onError(int code, String msg);

    }

}
