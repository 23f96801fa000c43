/*
 * Connects to one Bluetooth beacon through CorebluiBeaconConfiguration, shows the values the
 * device reports, and writes a new set of values once the server allows it. onCreate starts the
 * connection. The library then calls the on...Ready methods, which fill the form and store each
 * value in an upper-case field. Those fields are the baseline the Apply handler compares the form
 * against. Apply validates the form and asks the server through isConfigAvailable; on a "yes"
 * answer the values go to the library, whose write result arrives in onCharacteristicsWrite and is
 * acknowledged to the server with a temporary id. When tag info arrives, the current device values
 * are also sent to the server by SyncAndAdvance, and debug builds add a hidden UART console whose
 * commands and replies pass through onUartWrite and onUartRead.
 */
package com.veltafen.beaconmanager.Fragments;

import android.app.Activity;
import android.app.Dialog;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothDevice;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.veltafen.beaconmanager.APIs.BeaconManagerApi;
import com.veltafen.beaconmanager.APIs.NoNetworkException;
import com.veltafen.beaconmanager.APIs.RequestModels.ConfigSuccessRequest;
import com.veltafen.beaconmanager.APIs.RequestModels.IbeaconSettings;
import com.veltafen.beaconmanager.APIs.RequestModels.IsConfigAvailableRequest;
import com.veltafen.beaconmanager.APIs.RequestModels.SyncTagConfigRequest;
import com.veltafen.beaconmanager.APIs.ResponseModels.ConfigSuccessResponce;
import com.veltafen.beaconmanager.APIs.ResponseModels.IsConfigAvailableResponse;
import com.veltafen.beaconmanager.APIs.ResponseModels.SyncTagConfigResponse;
import com.veltafen.beaconmanager.APIs.RetrofitHelper;
import com.veltafen.beaconmanager.Activities.VeltafenConfiguration;
import com.veltafen.beaconmanager.CurrentUser.UserDetailsHelper;
import com.veltafen.beaconmanager.Misc.CommonVariables;
import com.veltafen.beaconmanager.Misc.LevelsCalculator;
import com.veltafen.beaconmanager.Misc.Logger;
import com.veltafen.beaconmanager.Misc.SharedPreferencesHelper;
import com.veltafen.beaconmanager.Misc.Utils;
import com.veltafen.beaconmanager.R;
import com.veltafen.beaconmanager.basicutils.BasicUtils;
import com.veltafen.beaconmanager.basicutils.SimpleAlertDialog;

import veltafen.SDK.Beacons.iBeacon;
import veltafen.SDK.Configuration.CharacteristicsResponce;
import veltafen.SDK.Configuration.CorebluiBeaconCharacteristic;
import veltafen.SDK.Configuration.CorebluiBeaconConfiguration;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.UUID;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class iBeaconConfigurationFragmentNew extends Fragment implements CorebluiBeaconConfiguration.CallBack, VeltafenConfiguration.onOnActivityStateChange {
    /**
     * Sent as the third argument of both the isConfigAvailable and the syncTagConfig requests.
     */
    public static final String BEACONS_ENABLED_DEFAULT_IBEACON = "1";
    private final String TAG = this.getClass().getSimpleName();
    /**
     * Error texts set on the matching inputs when Apply validation fails; the major/minor,
     * interval and RSSI texts state the same ranges the Apply handler checks.
     */
    private final String MajorMinorError = "Value must be between 0 - 65535";
    private final String IntervalError = "Value must be between 0.1 to 10.2";
    private final String UuidError = "Invalid UUID";
    private final String INVALID_TIMEOUT_VALUE = "Value must be between 1 to 254";
    private final String INVALID_RSSI_ERROR = "Value must be between 0 to -128";
    private final String UuidError2 = "";
    ProgressDialog loading;
    private EditText Major, Minor, Interval, UserSpace;
    /**
     * Maps each connect-timeout code written to the device to the label shown in ConnectTimeout.
     * Insertion order is the spinner order, and getTimeout maps a selected label back to its code.
     * It stays null until updateTimeoutSpinner builds it.
     */
    private LinkedHashMap<Integer, String> ConnectableTimeValues;
    private Spinner txSpinner;
    Spinner ConnectTimeout;
    /**
     * Each adapter is created on first use only, so the list chosen the first time stays for the
     * fragment's lifetime even if later version info would pick another list.
     */
    private ArrayAdapter<String> ConnectableTimeAdapter;
    private ArrayAdapter<String> Txpoweradapter;
    private ImageView Apply;
    private ImageView Cancel;
    private ImageView Buzzer;
    private ImageView LED;
    private TextView StatusText;
    private ImageView StatusLED;
    private View reconnectButton;
    /**
     * Values last reported by the device callbacks. The Apply handler compares the form against
     * them to decide whether anything changed, and SyncAndAdvance sends them to the server.
     * TXPOWER holds the value after Utils.dbtoINT, the same form that getTxPowerToWrite returns.
     */
    private int MAJOR;
    private int MINOR;
    private int TXPOWER;
    private int CONNECTABLE_TIME;
    private float INTERVAL;
    private BluetoothDevice mBluetoothDevice;
    private Drawable CONNECT;
    private Drawable CONNECTING;
    private Drawable CONNECTED;
    /**
     * UI-level connection status, changed only through setStatus; the reconnect button and the
     * status text start a connection only when it is DISCONNECTED.
     */
    Status currentStatus;
    /**
     * Library object that owns the Bluetooth link. onCreate obtains it with this fragment as its
     * callback, and it is torn down through onDestroy on back press or after a reset command.
     */
    private CorebluiBeaconConfiguration miBeaconConfiguration;
    private TextView BatteryVoltage_tv;
    private TextView Firmware_tv;
    private TextView HardwareType_tv;
    /**
     * UUID string last read from the device; Apply compares the parsed form value against it.
     */
    private String mUUID;
    private TextView CalabritedRssi;
    private SimpleAlertDialog configuringProgress;
    /**
     * Last state code passed to onStateChanged. The Apply, buzzer, LED and UART actions compare it
     * with STATE_CONNECTED before touching the device.
     */
    private int STATE;
    /**
     * While this is true, a disconnect starts an automatic reconnect. onStateChanged clears it
     * after two disconnects and sets it again on a successful connection.
     */
    private boolean ConnectableBeacon = true;
    private int connect_attempts = 0;
    /**
     * Lets onCharacteristicsWrite show the result dialog and re-enable controls once per write. It
     * is reset to false right before each write is started.
     */
    private boolean writeDone = false;
    private int RSSI;
    private int dbg_count_value = 0;
    private boolean isDbgEnable = false;
    private boolean isAlive = true;
    /**
     * Temporary id the server returns when it allows a configuration. ackConfigDone sends it back
     * after a successful write, and it is cleared when that request finishes.
     */
    private String CONFIG_TEMP_ID = null;
    /**
     * Run-hours command queued by writeEnergyAndRunHours. onUartRead sends it after the next reply
     * while the debug dialog is open, then clears pendingCommand.
     */
    private byte[] pending_command = null;
    private boolean pendingCommand = false;
    private SimpleProgress apiProfressIndicator;
    /**
     * Views of the debug dialog. They stay null until showUartDialog opens it, which is why the
     * UART callbacks test them before use and decode replies only once parsed is set.
     */
    TextView sent, rcvd, parsed;



    /**
     * Hidden switch: taps on the debug area raise a counter, and once the counter passes 3, later
     * taps open the UART dialog. Traced: taps one to four raise the count to 4 and the fourth sets
     * isDbgEnable, so the fifth tap is the first one that opens the dialog.
     */
    private void setUpUartDbg(View layoutView) {
        layoutView.findViewById(R.id.uart_dbg).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isDbgEnable) {
                    showUartDialog();
                } else {
                    dbg_count_value++;
                    if (dbg_count_value > 3)
                        isDbgEnable = true;
                }
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // The screen is locked to portrait while this fragment is shown.
        getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        View layoutView = getLayoutView(inflater, container);
        String title = "Configuration";
        TextView titleView = (TextView) layoutView.findViewById(R.id.Title);
        titleView.setText(title + "");


        Major = (EditText) layoutView.findViewById(R.id.Major);
        Minor = (EditText) layoutView.findViewById(R.id.Minor);
        ConnectTimeout = (Spinner) layoutView.findViewById(R.id.sp_connectable_time);
        txSpinner = (Spinner) layoutView.findViewById(R.id.txSpinner);
        Interval = (EditText) layoutView.findViewById(R.id.Interval);
        UserSpace = (EditText) layoutView.findViewById(R.id.UserSpace);
        formatUUID();
        // Input is limited by the Utils hex filter and to 36 characters, the length of a UUID
        // written as 32 hex digits plus four dashes; formatUUID above adds those dashes as the
        // user types.
        UserSpace.setFilters(new InputFilter[]{Utils.getHexInputFilter(), new InputFilter.LengthFilter(36)});

        Apply = (ImageView) layoutView.findViewById(R.id.applyB);
        Cancel = (ImageView) layoutView.findViewById(R.id.cancelB);

        StatusText = (TextView) layoutView.findViewById(R.id.connection_text);
        StatusLED = (ImageView) layoutView.findViewById(R.id.iv_connection_led);
        reconnectButton = layoutView.findViewById(R.id.reconnect);

        CalabritedRssi = (TextView) layoutView.findViewById(R.id.RSSI2);
        Buzzer = (ImageView) layoutView.findViewById(R.id.Buzzer);
        LED = (ImageView) layoutView.findViewById(R.id.Led_B);
        HardwareType_tv = (TextView) layoutView.findViewById(R.id.HardwareType);
        Firmware_tv = (TextView) layoutView.findViewById(R.id.Firmware);

        BatteryVoltage_tv = (TextView) layoutView.findViewById(R.id.BatteryVoltage);
        // The hidden UART console is wired only in debug builds.
        if (CommonVariables.BUILD_TYPE_DEBUG)
            setUpUartDbg(layoutView);

        ImageView TitlePicture = (ImageView) layoutView.findViewById(R.id.TitleImage);
        // Replaces the title image's layout params with wrap-content ones that keep its top, right
        // and bottom margins but set the left margin to zero.
        LinearLayout.LayoutParams lp1 = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        LinearLayout.LayoutParams lp2 = (LinearLayout.LayoutParams) TitlePicture.getLayoutParams();
        lp1.setMargins(0, lp2.topMargin, lp2.rightMargin, lp2.bottomMargin);
        TitlePicture.setLayoutParams(lp1);
        TitlePicture.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().onBackPressed();
            }
        });

        View backView = layoutView.findViewById(R.id.back);
        backView.setVisibility(View.VISIBLE);
        backView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().onBackPressed();
            }
        });

        // Battery voltage comes from the fragment arguments and defaults to 0 when the key is
        // missing; LevelsCalculator picks the matching battery icon for that value.
        double battery = getArguments().getDouble("BATTERY_KEY", 0);
        BatteryVoltage_tv.setText(battery + "");
        ImageView battery_image = (ImageView) layoutView.findViewById(R.id.battery_image);

        LevelsCalculator levelsCalculator = new LevelsCalculator();
        battery_image.setImageResource(levelsCalculator.getBatteryDrawable(battery));
        iBeacon ibeacon = getActivity().getIntent().getParcelableExtra("BD_KEY1");

        // The view starts in the connecting state with controls disabled, because onCreate has
        // already asked the library to connect and no device values are shown yet.
        setStatus(Status.CONNECTING);
        enableControls(false);
        return layoutView;

    }

    /**
     * Non-cancelable dialog shown while the library writes the new values. It stays up until
     * hideConfigProgressView runs, which dismissLoadingDelayed triggers after a write result or an
     * error.
     */
    private void showConfigProgressView() {
        configuringProgress = new SimpleAlertDialog(getActivity(), R.layout.dalog_write_result, Window.FEATURE_NO_TITLE);
        configuringProgress.getDialog().setCancelable(false);
        ((TextView) configuringProgress.getView(R.id.header_text)).setText("Configuring Tag");
        ((ImageView) configuringProgress.getView(R.id.header_image)).setImageResource(R.drawable.ic_configuring);
        ((View) configuringProgress.getView(R.id.write_resp_view)).setVisibility(View.GONE);
        ((View) configuringProgress.getView(R.id.writing_view)).setVisibility(View.VISIBLE);
        configuringProgress.show();
    }

    private void hideConfigProgressView() {
        // Does nothing when no dialog is showing. Clearing the field lets a later
        // showConfigProgressView create a fresh dialog.
        if (configuringProgress != null) {
            configuringProgress.dismiss();
            configuringProgress = null;
        }
    }


    /**
     * Keeps currentStatus, the status text, the LED image and the reconnect button in step; the
     * reconnect button is visible only in the disconnected branch.
     */
    private void setStatus(Status status) {
        currentStatus = status;
        if (status == Status.CONNECTING) {
            reconnectButton.setVisibility(View.INVISIBLE);
            StatusText.setVisibility(View.VISIBLE);
            StatusText.setText("Connecting...");
            StatusText.setBackgroundColor(Color.parseColor(""));
            StatusText.setTextColor(Color.YELLOW);
            StatusLED.setImageResource(R.drawable.gray_led);
        } else if (status == Status.CONNECTED) {
            reconnectButton.setVisibility(View.INVISIBLE);
            StatusText.setVisibility(View.VISIBLE);
            StatusText.setText("Connected");

            StatusText.setBackgroundColor(Color.parseColor(""));
            StatusText.setTextColor(Color.GREEN);
            StatusLED.setImageResource(R.drawable.green_led);
        } else {
            StatusText.setText("Disconnected");
            StatusText.setTextColor(Color.RED);
            StatusLED.setImageResource(R.drawable.red_led);
            reconnectButton.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

      getActivity().setTitle("Configuration");

        // The device to configure comes from the arguments under BD_KEY. The library instance is
        // fetched with this fragment as callback, and the connection is started here, before
        // onCreateView builds the views.
        mBluetoothDevice = getArguments().getParcelable("BD_KEY");
        miBeaconConfiguration = CorebluiBeaconConfiguration.getInstance(getActivity(), mBluetoothDevice, iBeaconConfigurationFragmentNew.this);
        miBeaconConfiguration.connect();

        hideKeyboard(getActivity());

    }

    @Override
    public void onStart() {
        super.onStart();
        // Listeners are set in onStart, after onCreateView has created the views they use. A
        // reconnect starts only from the disconnected state, so taps while connecting or connected
        // do nothing.
        reconnectButton.setOnClickListener(new View.OnClickListener() {
            @Override
           public void onClick(View v) {
                if (currentStatus == Status.DISCONNECTED) {
                    setStatus(Status.CONNECTING);
                    miBeaconConfiguration.connect();
                }
            }
        });
        Apply.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The form is read only while connected. Each field is parsed and compared with
                // the value last read from the device, and change becomes true if any field
                // differs.
                if (STATE == CorebluiBeaconConfiguration.STATE_CONNECTED) {
                    // -1 marks a field left empty. An empty major, minor or interval therefore
                    // fails its range check further down.
                    int major = -1, minor = -1, txpower = -1, connectTimeout = -1;
                    float interval = -1;
                    UUID uuid = null;
                    Integer rssi = -1;
                    boolean change = false;
                    String eText = Major.getText().toString();
                    if (!eText.equals("")) {
                        try {
                            major = Integer.parseInt(eText);
                        } catch (NumberFormatException e) {
                            Major.setError(MajorMinorError);
                            return;
                        }
                    }
                    // change is set before the range checks, but any failed check still returns
                    // before anything is written.
                    if (major != MAJOR) {
                        change = true;
                    }

                    eText = Minor.getText().toString();
                    if (!eText.equals("")) {
                        try {
                            minor = Integer.parseInt(eText);
                        } catch (NumberFormatException e) {
                            Minor.setError(MajorMinorError);
                            return;
                        }
                    }
                    if (minor != MINOR) {
                        change = true;
                    }

                    // getTimeout maps the selected label back to its code and gives 255 when no
                    // label matches.
                    connectTimeout = getTimeout();
                    if (connectTimeout != CONNECTABLE_TIME) {
                        change = true;
                    }

                    eText = Interval.getText().toString();
                    if (!eText.equals("")) {
                        try {
                            interval = Float.parseFloat(eText);
                        } catch (NumberFormatException e) {
                            Interval.setError(IntervalError);
                            return;
                        }
                    }
                    // The interval is rounded to one decimal place by Utils.round before it is
                    // compared with INTERVAL, so both the comparison and the written value use the
                    // rounded number.
                    if (interval != -1) {
                        interval = Utils.round(interval, 1);
                    }

                    if (interval != INTERVAL) {
                        change = true;
                    }

                    // Major and minor must fit 0 to 65535, the range of two unsigned bytes; the
                    // interval must lie between 0.1 and 10.2.
                    if (major < 0 || major > 65535) {
                        Major.setError(MajorMinorError);
                        return;
                    }
                    if (minor < 0 || minor > 65535) {
                        Minor.setError(MajorMinorError);
                        return;
                    }
                    if (((double) interval) < 0.1 || ((double) interval) > 10.2) {
                        Interval.setError(IntervalError);
                        return;
                    }

                    // The UUID must be exactly 36 characters and must parse with UUID.fromString,
                    // which throws IllegalArgumentException on a malformed string; the catch turns
                    // that into an error on the field and re-enables the controls.
                    try {
                        eText = UserSpace.getText().toString();
                        if (eText.length() != 36) {
                            UserSpace.setError(UuidError2);
                            enableControls(true);
                            return;
                        }
                        uuid = UUID.fromString(eText);
                        // UUID.toString produces lowercase hex, so the parsed value is compared
                        // with mUUID in that form.
                        if (!uuid.toString().equals(mUUID)) {
                            change = true;
                        }
                    } catch (Exception e) {
                        if (e instanceof NullPointerException) {
                            UserSpace.setError("UUID cant be empty");
                        }
                        if (e instanceof IllegalArgumentException) {
                            UserSpace.setError(UuidError);
                        }
                        enableControls(true);
                        return;
                    }


                    // The calibrated RSSI is read back from its text view and must lie in -128 to
                    // 0. A non-numeric text counts as invalid as well.
                    try {
                        eText = CalabritedRssi.getText().toString();
                        rssi = Integer.parseInt(eText);
                        if (rssi >= -128 && rssi <= 0) {
                            if (rssi != RSSI) {
                                change = true;
                            }
                        } else {
                            CalabritedRssi.setError(INVALID_RSSI_ERROR);
                            return;
                        }
                    } catch (NumberFormatException e) {
                        CalabritedRssi.setError(INVALID_RSSI_ERROR);
                        return;
                    }

                    // The spinner value goes through Utils.dbtoINT, the same conversion
                    // onTxPowerReady applies to the device value, so the two compare in the same
                    // form.
                    txpower = getTxPowerToWrite();

                    if (txpower != TXPOWER) {
                        change = true;
                    }
                    // Nothing is written when every value equals what the device reported.
                    if (!change) {
                        showToast("Please change atleast one parameter to write");
                        return;
                    }

                    // Resetting writeDone lets onCharacteristicsWrite show the result of this
                    // write. Controls stay disabled until a write result, a library error or a
                    // failed server check enables them again.
                    writeDone = false;
                    enableControls(false);
                    // Argument order is major, minor, rssi, uuid, txpower, interval,
                    // connectTimeout, the same order SyncAndAdvance uses when it builds the sync
                    // request.
                    CorebluiBeaconCharacteristic mCorebluiBeaconCharacteristic = new CorebluiBeaconCharacteristic(major, minor, rssi, uuid, txpower, interval, connectTimeout);
                    tryConfig(mCorebluiBeaconCharacteristic);
                } else {
                    showToast("Device not connected");
                    enableControls(true);
                }
            }
        });
        Cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().onBackPressed();
            }
        });
        // Tapping the status text does the same as the reconnect button.
        StatusText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (currentStatus == Status.DISCONNECTED) {
                    setStatus(Status.CONNECTING);
                    miBeaconConfiguration.connect();
                }
            }
        });

        Buzzer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The buzzer and LED actions only forward to the library, and only while
                // connected.
                if (STATE == CorebluiBeaconConfiguration.STATE_CONNECTED)
                    miBeaconConfiguration.TurnOnBuzzer();
                else
                    showToast("Device not connected");
            }
        });
        LED.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (STATE == CorebluiBeaconConfiguration.STATE_CONNECTED)
                    miBeaconConfiguration.TurnOnLED();
                else {
                    showToast("Device not connected");
                    enableControls(true);
                }
            }
        });

    }


    /**
     * Asks the server whether these values may be written. The device write happens only in the
     * "yes" branch of the response, and its result comes back later in onCharacteristicsWrite.
     * Paths that end without a write re-enable the controls, except when the activity is already
     * gone.
     */
    private void tryConfig(CorebluiBeaconCharacteristic mCorebluiBeaconCharacteristic) {

        try {
            BeaconManagerApi apiService = RetrofitHelper.getApiService(getActivity().getApplicationContext());
            String Access_Token = UserDetailsHelper.getUserDetails(getActivity().getApplicationContext()).getAccessToken();
            String mac = mBluetoothDevice.getAddress();

            IsConfigAvailableRequest mrequest = new IsConfigAvailableRequest(Access_Token,mac , BEACONS_ENABLED_DEFAULT_IBEACON,
                    IbeaconSettings.build(mCorebluiBeaconCharacteristic));

            Call<IsConfigAvailableResponse> service = apiService.isConfigAvailable(mrequest);
            // This local indicator shadows the field of the same name; the callbacks below dismiss
            // the local one.
            final SimpleProgress apiProfressIndicator = new SimpleProgress(getActivity(),
                    R.string.checking_configuration, 0);
            apiProfressIndicator.show();
            service.enqueue(new Callback<IsConfigAvailableResponse>() {
                @Override
                public void onResponse(Response<IsConfigAvailableResponse> response) {
                    apiProfressIndicator.dismiss();
                    // the screen may have been closed while the request was pending
                    if (getActivity() == null) {
                        return;
                    }
                    // Any HTTP status other than 200 is reported as the service being down, and
                    // nothing is written.
                    if (response.code() != 200) {
                        enableControls(true);
                        Utils.showToast(getActivity().getApplicationContext(), "Service temporarily down.");
                        return;
                    }
                    // When the body carries a response code that hasError flags, the server's
                    // message for that code is shown and nothing is written.
                    if (response.body().getResponseCode() != null) {
                        if (response.body().hasError(response.body().getResponseCode())) {
                            enableControls(true);
                            Utils.showToast(getActivity().getApplicationContext(), response.body().getErrorMessage(response.body().getResponseCode()));
                            return;
                        }
                    }

                    IsConfigAvailableResponse mIsConfigAvailableResponse = response.body();
                    // On "yes", the temp id is stored for ackConfigDone, the progress dialog is
                    // shown and the device write starts. The characteristic captured from the
                    // Apply handler is the one written.
                    if (mIsConfigAvailableResponse.getIsConfig().equals("yes")) {
                        CONFIG_TEMP_ID = mIsConfigAvailableResponse.getTempCofigId();
                        showConfigProgressView();
                        hideKeyboard(getActivity());
                        miBeaconConfiguration.setiBeaconCharacteristic(mCorebluiBeaconCharacteristic);
                    } else if (mIsConfigAvailableResponse.getIsConfig().equals("")) {
                        enableControls(true);
                        // Known error details each map to a toast. Any other detail leaves only
                        // the re-enabled controls.
                        switch (mIsConfigAvailableResponse.getErrorDetail()) {
                            case "ERROR:AUTH":
                                Utils.showToast(getActivity().getApplicationContext(), "Authentication error.");
                                break;
                            case "ERROR:IDBO":
                                Utils.showToast(getActivity().getApplicationContext(), "UUID belongs to other user.");
                                break;
                            case "ERROR:NTUM":
                                Utils.showToast(getActivity().getApplicationContext(), "UUID, major and minor already exist.");
                                break;
                            case "ERROR:NTUT":
                                Utils.showToast(getActivity().getApplicationContext(), "UUID, major and minor already exist.");
                                break;

                        }
                    } else {
                        // Any other isConfig answer clears the temp id and asks the user to try
                        // again.
                        enableControls(true);
                        CONFIG_TEMP_ID = null;
                        Utils.showToast(getActivity().getApplicationContext(), "error: Please try again");
                    }
                }

                @Override
                public void onFailure(Throwable t) {
                    if (getActivity() == null) {
                        return;
                    }
                    // A transport failure re-enables the controls and shows the exception message;
                    // no device write takes place.
                    enableControls(true);
                    apiProfressIndicator.dismiss();
                    Utils.showToast(getActivity().getApplicationContext(), "error:" + t.getMessage());
                }
            });


        } catch (NoNetworkException e) {
            // A NoNetworkException raised while preparing the request ends the attempt with a
            // toast and re-enabled controls.
            e.printStackTrace();
            Utils.showToast(getActivity().getApplicationContext(), "error:" + e.getMessage());
            enableControls(true);
        }

    }

    /**
     * Password prompt before a write: numeric, masked, up to six digits. If the saved "uuid"
     * preference equals the given uuid, the field is prefilled with the key. Either the key or
     * CommonVariables.MASTER_KEY is accepted; a wrong or non-numeric entry closes the dialog and
     * opens a new one with the hint "Invalid password" and the same arguments.
     */
    private void showPaswordDialog(String hint, final Integer key, final String uuid, final CorebluiBeaconCharacteristic mCorebluiBeaconCharacteristic) {
        final SimpleAlertDialog passwordDialog = new SimpleAlertDialog(getActivity(), R.layout.dialog_enter_password, Window.FEATURE_NO_TITLE);
        ((TextView) passwordDialog.getView(R.id.header_text)).setText("Enter password");
        ((ImageView) passwordDialog.getView(R.id.header_image)).setImageResource(R.drawable.ic_lock_white_48dp);
        final EditText eduttext = (EditText) passwordDialog.getView(R.id.password_txt);
        eduttext.setHint(hint);
        eduttext.setTransformationMethod(PasswordTransformationMethod.getInstance());
        eduttext.setInputType(InputType.TYPE_CLASS_NUMBER);
        eduttext.setFilters(new InputFilter[]{new InputFilter.LengthFilter(6)});

        SharedPreferencesHelper spHelper = new SharedPreferencesHelper(getActivity().getApplicationContext());
        String savedUUID = spHelper.getString("uuid");
        if (savedUUID != null) {
            if (savedUUID.equals(uuid)) {
                eduttext.setText(key + "");
            }
        }


        TextView cancelBtn = (TextView) passwordDialog.getView(R.id.cancel);
        TextView getPassword = (TextView) passwordDialog.getView(R.id.getpass);
        getPassword.setVisibility(View.GONE);
        final TextView btnConnect = (TextView) passwordDialog.getView(R.id.connect);
        LinearLayout.LayoutParams layoutParmas = (LinearLayout.LayoutParams) btnConnect.getLayoutParams();
        btnConnect.setText("write");
        // The connect and cancel buttons are given the same LayoutParams object with weight 0.5,
        // so they share the row equally while the get-password button is hidden.
        layoutParmas.weight = .5f;
        btnConnect.setLayoutParams(layoutParmas);
        cancelBtn.setLayoutParams(layoutParmas);
        showKeyboard(passwordDialog.getDialog());
        cancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                passwordDialog.dismiss();
            }
        });
        btnConnect.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Integer userKey;
                try {
                    userKey = Integer.parseInt(eduttext.getText().toString());
                } catch (NumberFormatException e) {
                    passwordDialog.dismiss();
                    showPaswordDialog("Invalid password", key, uuid, mCorebluiBeaconCharacteristic);
                    return;
                }

                // Integer.equals compares values rather than references, so the check also holds
                // for keys outside the small-integer cache.
                if (userKey.equals(key) || userKey.equals(CommonVariables.MASTER_KEY)) {

                    passwordDialog.dismiss();
                    writeDone = false;
                    enableControls(false);
                    miBeaconConfiguration.setiBeaconCharacteristic(mCorebluiBeaconCharacteristic);
                    showConfigProgressView();
                    hideKeyboard(getActivity());
                    // Saving the uuid makes the next prompt for the same device prefill the key.
                    SharedPreferencesHelper spHelper = new SharedPreferencesHelper(getActivity().getApplicationContext());
                    spHelper.putString("uuid", uuid);
                } else {
                    passwordDialog.dismiss();
                    showPaswordDialog("Invalid password", key, uuid, mCorebluiBeaconCharacteristic);
                }
            }
        });
        passwordDialog.show();
    }

    public void showKeyboard(Dialog dialog) {
        // Asks the dialog's window to always show the soft keyboard, so the password can be typed
        // straight away.
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

    }

    @Override
    public void onStateChanged(int state) {
        Log.i(TAG, "State=" + state);
        // STATE mirrors the library state, and the status view follows it.
        STATE = state;
        if (state == CorebluiBeaconConfiguration.STATE_CONNECTED) {
            ConnectableBeacon = true;
            setStatus(Status.CONNECTED);
        } else if (state == CorebluiBeaconConfiguration.STATE_CONNECTING) {
            setStatus(Status.CONNECTING);
        } else if (state == CorebluiBeaconConfiguration.STATE_DISCONNECTED) {
            // Automatic reconnect runs while ConnectableBeacon is set. Traced: the first
            // disconnect reconnects and sets connect_attempts to 1; the second also reconnects,
            // but then the count passes 1, so the flag is cleared and the count reset; the third
            // shows DISCONNECTED and the reconnect button. A successful connection sets the flag
            // again but does not reset the counter.
            if (ConnectableBeacon) {
                setStatus(Status.CONNECTED);
                miBeaconConfiguration.connect();
            } else {
                setStatus(Status.DISCONNECTED);
            }

            connect_attempts++;

            // after two disconnects in a row stop reconnecting automatically
            if (connect_attempts > 1) {

                ConnectableBeacon = false;
                connect_attempts = 0;
            }
        }
    }

    @Override
    public void onUuidReady(String uuid) {
        Log.i(TAG, "UUID=" + uuid);
        // The device UUID fills the form and becomes the baseline Apply compares the parsed field
        // against.
        UserSpace.setText(uuid);
        mUUID = uuid;
    }

    @Override
    public void onTxPowerReady(int txPower) {
        Log.i(TAG, "txPower=" + txPower);
        // TXPOWER keeps the converted value, while the raw value is passed on to updateTxSpinner,
        // which uses it as a 1-based list index.
        TXPOWER = Utils.dbtoINT(txPower);
        updateTxSpinner(txPower);
    }

    @Override
    public void onMajorMinorReady(int major, int minor) {
        Log.i(TAG, "Major=" + major + "  Minor=" + minor);
        // Major and minor fill the form and become the baselines for change detection and for the
        // sync request.
        Major.setText(major + "");
        Minor.setText(minor + "");
        MAJOR = major;
        MINOR = minor;
    }

    @Override
    public void onIntervalReady(float interval) {
        Log.i(TAG, "Interval=" + interval);
        // The interval is shown as reported and stored unrounded; Apply compares its rounded form
        // value against this.
        Interval.setText(interval + "");
        INTERVAL = interval;
    }

    @Override
    public void onConnectTimeoutReady(int connectTime) {
        Log.i(TAG, "ConnectTimeou=" + connectTime);
        // Only stored here. The spinner selection happens in onTagInfoReady through setTimeOut,
        // which needs version info to choose the label table, so this value must arrive before tag
        // info for the right label to be selected.
        CONNECTABLE_TIME = connectTime;
    }

    private void setTimeOut(int connectTime, final CorebluiBeaconConfiguration.TagInfo mTagInfo) {
        // Both version strings are parsed as floats. If either is not a number, the exception is
        // printed and the timeout spinner stays unfilled.
        try {
            updateTimeoutSpinner(connectTime, Float.parseFloat(mTagInfo.getHardwareVersion()), Float.parseFloat(mTagInfo.getTagVersion().replaceAll("", "").replaceAll("", "")));
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onTagInfoReady(CorebluiBeaconConfiguration.TagInfo mTagInfo) {
        // Tag info fills the version texts, selects the timeout label and starts the cloud sync
        // with whatever baselines have arrived by then.
        Firmware_tv.setText(mTagInfo.getTagVersion());
        HardwareType_tv.setText(mTagInfo.getHardwareVersion() + "");
        setTimeOut(CONNECTABLE_TIME, mTagInfo);
        // Any runtime exception from SyncAndAdvance, including the one UUID.fromString throws when
        // mUUID is still null, is printed and ignored.
        try {
            SyncAndAdvance();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    @Override
    public void onRssiReady(int caliBratedRssi) {

        // Calibrated RSSI fills its text view and becomes the baseline Apply compares against.
        CalabritedRssi.setText(caliBratedRssi + "");
        RSSI = caliBratedRssi;
    }

    @Override
    public void onCharacteristicsWrite(final CharacteristicsResponce mCharacteristicsResponce) {
        String text;
        // On WRITE_OK, ackConfigDone reports success to the server with CONFIG_TEMP_ID before the
        // UI is updated. A failed write sends nothing to the server.
        if (mCharacteristicsResponce.getWriteResponce() == CharacteristicsResponce.WRITE_OK) {
            ackConfigDone();
            text = "Configuration successful";
            Log.i(TAG, "WRITE_OK");

        } else {
            text = "Configuration failed!";
            Log.i(TAG, "WRITE ! OK ");
        }
        Log.i(TAG, "writeDone=" + writeDone);
        final String result = text;
        // This callback may arrive off the UI thread, so the dialog work is posted to it. The
        // writeDone check makes repeated results for the same write show one dialog, and the
        // progress dialog is closed 50 ms later.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {

                Log.i(TAG, "dismiss");

                if (!writeDone) {
                    dismissLoadingDelayed(50);
                    ShowDialog(result, "Result");
                    writeDone = true;
                    enableControls(true);
                }

            }
        });
    }

    /**
     * Reports the current device values to the server. A success has no visible effect. Known
     * error codes get an explanatory dialog plus a toast of the server's message; an unknown code
     * shows its number, so code 5 gives "Unknown error:5".
     */
    private void SyncAndAdvance() {

        try {
            BeaconManagerApi apiService = RetrofitHelper.getApiService(getActivity().getApplicationContext());
            String Access_Token = UserDetailsHelper.getUserDetails(getActivity().getApplicationContext()).getAccessToken();
            String mac = mBluetoothDevice.getAddress();

            // UUID.fromString(mUUID) throws when mUUID is missing or malformed. Only
            // NoNetworkException is caught here, so that exception reaches onTagInfoReady's catch.
            SyncTagConfigRequest mrequest = new SyncTagConfigRequest(Access_Token, mac, BEACONS_ENABLED_DEFAULT_IBEACON,
                    IbeaconSettings.build(new CorebluiBeaconCharacteristic(MAJOR, MINOR, RSSI, UUID.fromString(mUUID), TXPOWER, INTERVAL, CONNECTABLE_TIME)));

            Call<SyncTagConfigResponse> service = apiService.syncTagConfig(mrequest);

            service.enqueue(new Callback<SyncTagConfigResponse>() {
                @Override
                public void onResponse(Response<SyncTagConfigResponse> response) {
                    // the screen may have been closed while the request was pending
                    if (getActivity() == null) {
                        return;
                    }

                    if (response.code() != 200) {
                        Utils.showToast(getActivity().getApplicationContext(), "Service temporarily down.");
                        return;
                    }
                    if (response.body().getResponseCode() != null) {
                        if (response.body().hasError(response.body().getResponseCode())) {
                            int errorcode = response.body().getResponseCode();
                            String errorText = "";
                            switch (errorcode) {
                                case 13:
                                    errorText = "Tag does not belongs to your id";
                                    break;
                                case 12:
                                    errorText = "Conflicting Major/Minor please change values manually";
                                    break;
                                case 10:
                                    errorText = "UUID is already in used, please change manually";
                                    break;
                                case 8:
                                    errorText = "Please change uuid in order to register tag with your email";
                                    break;

                                default:
                                    errorText = "Unknown error:" + errorcode;

                            }

                            ShowDialog(errorText, "Cloud");
                            Utils.showToast(getActivity().getApplicationContext(), response.body().getErrorMessage(response.body().getResponseCode()));
                            return;
                        }
                    }
                }

                @Override
                public void onFailure(Throwable t) {
                    if (getActivity() == null) {
                        return;
                    }
                    Utils.showToast(getActivity().getApplicationContext(), "Failed to sync with cloud.\nerror=" + t.getMessage());
                    t.printStackTrace();
                }
            });

        } catch (NoNetworkException e) {
            e.printStackTrace();
            Utils.showToast(getActivity().getApplicationContext(), "Failed to sync with cloud...");
        }
    }

    /**
     * Sends the temp id to configSuccess. The id is cleared on both response and failure, so each
     * write needs a new server check to obtain a new id.
     */
    private void ackConfigDone() {
        try {
            BeaconManagerApi apiService = RetrofitHelper.getApiService(getActivity().getApplicationContext());
            String Access_Token = UserDetailsHelper.getUserDetails(getActivity().getApplicationContext()).getAccessToken();
            ConfigSuccessRequest mConfigSuccessRequest = new ConfigSuccessRequest(Access_Token, CONFIG_TEMP_ID);
            Call<ConfigSuccessResponce> service = apiService.configSuccess(mConfigSuccessRequest);
            service.enqueue(new Callback<ConfigSuccessResponce>() {
                @Override
                public void onResponse(Response<ConfigSuccessResponce> response) {
                    CONFIG_TEMP_ID = null;
                }

                @Override
                public void onFailure(Throwable t) {
                    CONFIG_TEMP_ID = null;
                    if (getActivity() == null) {
                        return;
                    }
                    Utils.showToast(getActivity().getApplicationContext(), "Failed to sync with cloud...");
                }
            });

        } catch (NoNetworkException e) {
            e.printStackTrace();
            Utils.showToast(getActivity().getApplicationContext(), "Failed to sync with cloud...");
        }

    }

    @Override
    public void onUartWrite(byte[] arr) {
        // Each outgoing UART command is logged and, while the debug dialog is open, echoed with a
        // timestamp.
        Logger.LOG("UART", "" + byteArrayToHex(arr, ":"));
        if (sent != null) {
            sent.setText("time: " + BasicUtils.FormatSimpleDateTime(System.currentTimeMillis()) + "sent: " + byteArrayToHex(arr, ":"));
        }
        //reset tag
        if (arr[0] == 12 && arr[1] == 0 && arr[2] == 0x01) {
            Logger.LOG("UART", "reset");
            if (null != miBeaconConfiguration) {
                miBeaconConfiguration.onDestroy();
            }
        }
    }

    @Override
    public void onUartRead(byte[] arr) {

        Logger.LOG("UART", "" + byteArrayToHex(arr, ":"));
        if (rcvd != null) {
            rcvd.setText("time: " + BasicUtils.FormatSimpleDateTime(System.currentTimeMillis()) + "" + byteArrayToHex(arr, ":"));
        }
        // With the debug dialog open, replies are decoded by their first byte, with the second
        // byte zero; unmatched replies clear the parsed text.
        if (parsed != null) {
            String result = "reset";
            // Replies 0x01 and 0x02 carry text after the two header bytes, which getStringFromByte
            // decodes.
            if (arr[0] == 0x01 && arr[1] == 0) {
                String energyconsumed = getStringFromByte(arr);
                Logger.LOG("UART", "energyConsumed = " + energyconsumed);
                result = "Consumed String = " + energyconsumed;
            } else if (arr[0] == 0x02 && arr[1] == 0) {
                String energyremaining = getStringFromByte(arr);
                Logger.LOG("UART", "Energyremaining  = " + energyremaining);
                result = "Energyremaining  = " + energyremaining;
            } else if (arr[0] == 0x03 && arr[1] == 0) {
                String runhours = getStringFromByte(arr);
                Logger.LOG("UART", "TotalRunHours  = " + runhours);
                // Run hours are read little-endian from bytes 2 and 3: bytes 0x10, 0x01 give
                // 0x0110, which is 272.
                result = "TotalRunHours  = " + (((arr[3] & 0xff) << 8) + ((arr[2] & 0xff)));
            } else if (arr[0] == 0x0B && arr[1] == 0) {
                // Battery is big-endian hundredths from bytes 2 and 3: bytes 0x01, 0x2C give 300,
                // shown as 3.0.
                double bat = (double) (((arr[2] & 0xff) << 8) + ((arr[3] & 0xff))) / 100;
                Logger.LOG("UART", "battery = " + bat + "");
                result = "battery = " + bat + "";
            } else if (arr[0] == 0x04 && arr[1] == 0) {
                // Three little-endian 16-bit counters at bytes 3-4, 6-7 and 9-10; bytes 2, 5 and 8
                // are not read. For example, hour bytes 0x05, 0x00 give 5 hours.
                int hrs = ((arr[4] & 0xff) << 8) + ((arr[3] & 0xff));
                int days = ((arr[7] & 0xff) << 8) + ((arr[6] & 0xff));
                int months = ((arr[10] & 0xff) << 8) + ((arr[9] & 0xff));
                result = "Complete Life  = " + months + "months " + days + "days " + hrs + " hours";
                Logger.LOG("UART", "Complete Life  = " + months + "months " + days + "days " + hrs + " hours");
            } else if (arr[0] == 0x05 && arr[1] == 0 && arr[2] == 0x01) {
                result = "clear Total Energy consumed";
                Logger.LOG("UART", "clear Total Energy consumed");
            } else if (arr[0] == 0x06 && arr[1] == 0 && arr[2] == 0x01) {
                result = "clear Total Run Hours";
                Logger.LOG("UART", "clear Total Run Hours");
            } else if (arr[0] == 0x07 && arr[1] == 0) {
                if (arr[2] == 0x01) {
                    Logger.LOG("UART", "clear Total Energy consumed and Total Run Hours");
                    result = "clear Total Energy consumed and Total Run Hours success";
                } else {
                    result = "clear Total Energy consumed and Total Run Hours fail";
                }
            } else if (arr[0] == 0x08 && arr[1] == 0x00 && arr[2] == 0x01) {
                result = " Write Total Energy consumed";
                Logger.LOG("UART", " Write Total Energy consumed");
            } else if (arr[0] == 0x09 && arr[1] == 0x00 && arr[2] == 0x01) {
                result = "Write Total run hrs";
                Logger.LOG("UART", "Write Total run hrs");
            } else if (arr[0] == 0x0C && arr[1] == 0x00 && arr[2] == 0x01) {
                result = "reset";
                Logger.LOG("UART", "reset");
            } else {
                result = "";
            }
            parsed.setText("ASCII:" + result);

            // After a reply is shown, the queued run-hours command, the second step of
            // writeEnergyAndRunHours, is sent. pendingCommand is cleared only when the command is
            // sent, so while disconnected it stays queued for the next reply.
            if (pending_command != null && pendingCommand == true) {
                if (STATE == CorebluiBeaconConfiguration.STATE_CONNECTED) {
                    miBeaconConfiguration.writeUart(pending_command);
                    pendingCommand = false;
                } else {
                    showToast("Device not connected");
                    enableControls(true);
                }
            }

        } else {
            // Without the debug dialog, the reset reply is the only one acted on, and it tears the
            // library connection down.
            if (arr[0] == 12 && arr[1] == 0 && arr[2] == 0x01) {
                Logger.LOG("UART", "reset");
                if (null != miBeaconConfiguration) {
                    miBeaconConfiguration.onDestroy();
                }
            }
        }

    }

    @Override
    public void onError(int error) {
        // Library error codes: -1 only shows a toast; -2 and -3 also close the progress dialog and
        // re-enable the controls. Other codes are ignored.
        switch (error) {
            case -1:
                showToast("Error:Device not supported");
                break;
            case -2:
                showToast("Device busy please try again");
                dismissLoadingDelayed(50);
                enableControls(true);
                break;
            case -3:
                showToast("Connection Error...");
                dismissLoadingDelayed(50);
                enableControls(true);
                break;
        }
    }

    private void dismissLoadingDelayed(final int delay) {
        // A handler on the main looper makes hideConfigProgressView run on the UI thread whatever
        // thread calls this.
        Handler handle = new Handler(android.os.Looper.getMainLooper());
        handle.postDelayed(new Runnable() {
            @Override
            public void run() {
                hideConfigProgressView();
            }
        }, delay);

    }

    /**
     * One-button message dialog that reuses the progress layout, with the progress part and header
     * image hidden.
     */
    private void ShowDialog(String dialogString, String header) {
        final SimpleAlertDialog writeResponce = new SimpleAlertDialog(getActivity(), R.layout.dalog_write_result, Window.FEATURE_NO_TITLE);
        TextView dialogResultView = (TextView) writeResponce.getView(R.id.tv_write_response);
        dialogResultView.setText(dialogString);
        TextView dialogHeader = (TextView) writeResponce.getView(R.id.header_text);
        dialogHeader.setText(header);
        ((ImageView) writeResponce.getView(R.id.header_image)).setVisibility(View.GONE);
        ((View) writeResponce.getView(R.id.write_resp_view)).setVisibility(View.VISIBLE);
        ((View) writeResponce.getView(R.id.writing_view)).setVisibility(View.GONE);
        writeResponce.getView(R.id.bt_ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                writeResponce.dismiss();
            }
        });
        writeResponce.show();
    }


    private void showToast(final String toastString) {
        // Posted to the UI thread so that library callbacks on other threads can show toasts too.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(getActivity(), toastString, Toast.LENGTH_SHORT).show();
            }
        });
    }

    private void updateTxSpinner(int txpower) {
        ArrayList<String> mList = new ArrayList<>();
        // A hardware text of "---" counts as 0, which picks the second group of labels. Any other
        // text must parse as a float.
        float v = HardwareType_tv.getText().toString().equals("---") ? 0 : Float.parseFloat(HardwareType_tv.getText().toString());
        mList.add("");
        mList.add("");
        // Two shared entries come first, followed by one of two six-entry groups; the first group
        // is used for hardware versions 28 to 28.3 inclusive.
        if (v >= 28 && v <= 28.3) {
            mList.add("");
            mList.add("");
            mList.add("");
            mList.add("");
            mList.add("");
            mList.add("");
        } else {
            mList.add("");
            mList.add("");
            mList.add("");
            mList.add("");
            mList.add("");
            mList.add("");
        }
        if (null == Txpoweradapter) {
            Txpoweradapter = new ArrayAdapter<String>(getActivity(), R.layout.spinner_newui, mList);
            txSpinner.setAdapter(Txpoweradapter);
        }
        // The raw device value is a 1-based index into the eight labels: 1 selects the first, 8
        // the last. getTxPowerToWrite later parses the leading number of whichever label is
        // selected.
        setSpinText(txSpinner, mList.get(txpower - 1));

    }

    private void updateTimeoutSpinner(int connectTime, float hardwareVersion, float tagVersionString) {

        // Tag versions 1.4 and 1.5 are matched by exact float bits, so a parsed "1.40" matches
        // too. Otherwise, hardware version 11 or above picks the second table, and anything lower
        // picks the third.
        if (Float.floatToIntBits(tagVersionString) == Float.floatToIntBits(1.4f) || Float.floatToIntBits(tagVersionString) == Float.floatToIntBits(1.5f)) {
            if (ConnectableTimeAdapter == null) {
                ConnectableTimeValues = new LinkedHashMap<>();
                ConnectableTimeValues.put(0, "2 mins");
                ConnectableTimeValues.put(1, "");
                ConnectableTimeValues.put(2, "");
                ConnectableTimeValues.put(3, "");
                ConnectableTimeValues.put(254, "");
                ConnectableTimeValues.put(4, "");
                ConnectableTimeValues.put(5, "");
                ConnectableTimeValues.put(255, "Always");
                ConnectableTimeAdapter = new ArrayAdapter<>(getActivity(), R.layout.spinner_newui, new ArrayList<>(ConnectableTimeValues.values()));
                ConnectTimeout.setAdapter(ConnectableTimeAdapter);
            }
        } else if (hardwareVersion >= 11) {
            if (ConnectableTimeAdapter == null) {
                ConnectableTimeValues = new LinkedHashMap<>();
                ConnectableTimeValues.put(0, "2 mins");
                ConnectableTimeValues.put(1, "");
                ConnectableTimeValues.put(3, "");
                ConnectableTimeValues.put(12, "1 day");
                ConnectableTimeValues.put(84, "");
                ConnectableTimeValues.put(168, "2 weeks");
                ConnectableTimeValues.put(254, "3 weeks");
                ConnectableTimeValues.put(255, "Always");
                ConnectableTimeAdapter = new ArrayAdapter<>(getActivity(), R.layout.spinner_newui, new ArrayList<>(ConnectableTimeValues.values()));
                ConnectTimeout.setAdapter(ConnectableTimeAdapter);
            }
        } else {
            if (ConnectableTimeAdapter == null) {
                ConnectableTimeValues = new LinkedHashMap<>();
                ConnectableTimeValues.put(1, "15 mins");
                ConnectableTimeValues.put(2, "30 mins");
                ConnectableTimeValues.put(4, "");
                ConnectableTimeValues.put(24, "");
                ConnectableTimeValues.put(48, "");
                ConnectableTimeValues.put(96, "1 day");
                ConnectableTimeValues.put(192, "2 days");
                ConnectableTimeValues.put(255, "Always");
                ConnectableTimeAdapter = new ArrayAdapter<>(getActivity(), R.layout.spinner_newui, new ArrayList<>(ConnectableTimeValues.values()));
                ConnectTimeout.setAdapter(ConnectableTimeAdapter);
            }
        }
        // Selects the label for the device's code. A code missing from the table gives null, which
        // matches no item and leaves the selection unchanged.
        setSpinText(ConnectTimeout, ConnectableTimeValues.get(connectTime));

    }

    private void setSpinText(Spinner spinner, String text) {
        // The loop does not stop at a match, so if several items share the text, the last one is
        // selected.
        for (int i = 0; i < spinner.getAdapter().getCount(); i++) {
            if (spinner.getAdapter().getItem(i).toString().equals(text)) {
                spinner.setSelection(i);
            }
        }
    }

    /**
     * Reverse lookup: returns the first key, in insertion order, whose label equals the selection.
     * When nothing matches, for example with no selected item, it gives 255.
     */
    protected int getTimeout() {
        Object selected = ConnectTimeout.getSelectedItem();
        for (int i : ConnectableTimeValues.keySet()) {
            if (ConnectableTimeValues.get(i).equals(selected)) {
                return i;
            }
        }

        return 255;
    }

    private int getTxPowerToWrite() {
        // The part of the selected label before the first space must be an integer; otherwise
        // Integer.parseInt throws NumberFormatException, which is not caught here.
        int index = Integer.parseInt(txSpinner.getSelectedItem().toString().split(" ")[0]);
        int txPower = Utils.dbtoINT(index);
        return txPower;
    }

    void hideKeyboard(Activity activity) {
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(activity.INPUT_METHOD_SERVICE);
        View view = activity.getCurrentFocus();
        // When no EditText has focus or the focused view has no window token, the window's
        // soft-input mode is set to hidden; otherwise the keyboard is hidden from that view's
        // window.
        if (view == null || view.getWindowToken() == null ||
                !EditText.class.isAssignableFrom(view.getClass()))
            activity.getWindow().setSoftInputMode(
                    WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        else
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }


    void enableApply(boolean enable) {
        // Changes only Apply's clickability, without the visual disabled state.
        Apply.setClickable(enable);
    }

    void enableControls(final boolean enable) {
        // Posted to the UI thread because library callbacks call it too. LED and Buzzer also
        // change their enabled look, Apply and Cancel change only clickability, and the reconnect
        // controls are untouched.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                LED.setClickable(enable);
                LED.setEnabled(enable);
                Apply.setClickable(enable);
                Cancel.setClickable(enable);
                Buzzer.setClickable(enable);
                Buzzer.setEnabled(enable);
            }
        });

    }

    private View getLayoutView(LayoutInflater inflater, ViewGroup container) {
         return inflater.inflate(R.layout.configuration_480_new, container, false);
    }

    @Override
    public void onBackPressed() {
        // While connected, a UART command is written before the teardown.
        if (null != miBeaconConfiguration && STATE == CorebluiBeaconConfiguration.STATE_CONNECTED) {
            miBeaconConfiguration.writeUart(new byte[]{});
        }
        // isAlive turns false here and is never set back to true in this class.
        isAlive = false;
        // Both runnables are posted with 500 ms on the calling thread's looper. The destroy is
        // posted first, so with the same delay it runs before the activity's back handling.
        Handler h1 = new Handler();
        h1.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (null != miBeaconConfiguration) {
                    miBeaconConfiguration.onDestroy();
                }
            }
        }, 500);

        Handler h = new Handler();
        h.postDelayed(new Runnable() {
            @Override
            public void run() {
                ((VeltafenConfiguration) getActivity()).onBackPressed();
            }
        }, 500);


    }

    private void formatUUID() {
        UserSpace.addTextChangedListener(new TextWatcher() {
            // Length of the text after the previous change; it tells growth from deletion.
            int plength = 0;

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {


                int len = s.length();

                //Append - at index 8,13,18,23 after the user types the character if the length of the string in edittext is greater than length of string prior to change.
                if (s.length() > plength) {
                    len = s.length();
                    if (len == 8 || len == 13 || len == 18 || len == 23) {
                        s.append("-");
                    }
                }
                plength = s.length();

            }
        });
    }
    /**
     * Debug console: shows the last sent, received and decoded UART data, offers a free hex
     * command field and preset command buttons, and opens the energy and run-hours writer.
     */
    private void showUartDialog() {
        SimpleAlertDialog build = new SimpleAlertDialog(getActivity(), R.layout.uart_debug, Window.FEATURE_NO_TITLE);
        sent = (TextView) build.getView(R.id.sent);
        rcvd = (TextView) build.getView(R.id.rcvd);
        parsed = (TextView) build.getView(R.id.parsed);
        final EditText command = (EditText) build.getView(R.id.command);
        Button send = (Button) build.getView(R.id.send);

        Button WriteEnergyNRunHours = (Button) build.getView(R.id.WriteEnergyNRunHours);
        WriteEnergyNRunHours.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                writeEnergyAndRunHours();
            }
        });
        send.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Typed hex is converted to bytes, and commands shorter than two bytes are
                // ignored. Clearing pendingCommand stops the reply to a manual command from
                // releasing a queued run-hours command.
                byte[] a = Utils.hexStringToByteArray(command.getText().toString());
                if (a.length > 1) {
                    if (STATE == CorebluiBeaconConfiguration.STATE_CONNECTED) {
                        pendingCommand = false;
                        miBeaconConfiguration.writeUart(a);
                    } else {
                        showToast("Device not connected");
                        enableControls(true);
                    }
                }
            }
        });

        View.OnClickListener mOnclickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Shared listener for the preset buttons; each button carries its own command
                // bytes as its view tag, set below.
                byte[] buttonCommand = (byte[]) v.getTag();
                    if (STATE == CorebluiBeaconConfiguration.STATE_CONNECTED) {
                    miBeaconConfiguration.writeUart(buttonCommand);
                } else {
                    showToast("Device not connected");
                    enableControls(true);
                }
            }
        };

        Button b1 = (Button) build.getView(R.id.b1);
        b1.setOnClickListener(mOnclickListener);
        b1.setTag(new byte[]{});

        Button b2 = (Button) build.getView(R.id.b2);
        b2.setOnClickListener(mOnclickListener);
        b2.setTag(new byte[]{});

        Button b3 = (Button) build.getView(R.id.b3);
        b3.setTag(new byte[]{});
        b3.setOnClickListener(mOnclickListener);

        Button b4 = (Button) build.getView(R.id.b4);
        b4.setOnClickListener(mOnclickListener);
        b4.setTag(new byte[]{});

        Button ledOn = (Button) build.getView(R.id.ledOn);
        ledOn.setOnClickListener(mOnclickListener);
        ledOn.setTag(new byte[]{});

        Button button = (Button) build.getView(R.id.readVoltage);
        button.setOnClickListener(mOnclickListener);
        button.setTag(new byte[]{});

        Button clear_EnergnRunhrs = (Button) build.getView(R.id.ClearEnergnRunHours);
        clear_EnergnRunhrs.setOnClickListener(mOnclickListener);
        clear_EnergnRunhrs.setTag(new byte[]{});

        build.show();
    }

    /**
     * Two-step write: the energy command is sent now, and the run-hours command is queued for
     * onUartRead to send after the device replies.
     */
    private void writeEnergyAndRunHours() {
        pendingCommand=false;
        final SimpleAlertDialog build = new SimpleAlertDialog(getActivity(), R.layout.write_energy_runhours, Window.FEATURE_NO_TITLE);
        final EditText Energy = (EditText) build.getView(R.id.Energy);
        final EditText RunHours = (EditText) build.getView(R.id.RunHours);
        View Write = build.getView(R.id.write);
        Write.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Energy text bytes, in the platform default charset, follow the header 0x08 0x00.
                // The whole command may be at most 20 bytes, so the text holds 1 to 18 bytes; "12"
                // becomes 08 00 31 32.
                byte[] mbytePower = Energy.getText().toString().getBytes();
                int len = mbytePower.length + 2;
                byte[] buttonCommand = new byte[len];
                if (len > 20) {
                    Energy.setError("Length>20");
                    return;
                }
                if (mbytePower.length < 1) {
                    Energy.setError("Length<1");
                    return;
                }
                buttonCommand[0] = 0x08;
                buttonCommand[1] = 0x00;
                for (int i = 2; i < len; i++) {
                    buttonCommand[i] = mbytePower[i - 2];
                }

                Integer runValue;
                try {
                    runValue = Integer.parseInt(RunHours.getText().toString());
                }catch (NumberFormatException e){
                    e.printStackTrace();
                    RunHours.setError("InvalidValue");
                    return;
                }

                // intToByteArray always returns two bytes, so runhrCommand is always 4 bytes: 300
                // becomes 09 00 01 2C, and values above 65535 keep only their low 16 bits.
                byte[] runBytes = intToByteArray(runValue);

                len = runBytes.length + 2;
                byte[] runhrCommand = new byte[len];

                if (len > 20) {
                    RunHours.setError("Length>20");
                    return;
                }
                if (mbytePower.length < 1) {
                    RunHours.setError("Length<1");
                    return;
                }

                runhrCommand[0] = 0x09;
                runhrCommand[1] = 0x00;
                for (int i = 2; i < len; i++) {
                    runhrCommand[i] = runBytes[i - 2];
                }
                // The run-hours command is queued before the energy command goes out, so the reply
                // to the energy command can release it.
                pending_command = runhrCommand;
                pendingCommand = true;

                if (STATE == CorebluiBeaconConfiguration.STATE_CONNECTED) {
                    miBeaconConfiguration.writeUart(buttonCommand);
                } else {
                    showToast("Device not connected");
                    enableControls(true);
                }
                build.dismiss();
            }
        });
        build.show();
    }


    static public byte[] my_int_to_bb_le(int myInteger) {
        // Four-byte little-endian form: 258 becomes 02 01 00 00.
        return ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(myInteger).array();
    }

    public static byte[] intToByteArray(int value) {
        // Low 16 bits in big-endian order: 258 becomes 01 02, and 65536 becomes 00 00.
        return new byte[]{(byte) (value >>> 8), (byte) value};
    }

    public String byteArrayToHex(byte[] a, String seperator) {
        StringBuilder sb = new StringBuilder(a.length * 2);
        // Each byte is preceded by the separator, so a non-empty result starts with the separator.
        for (byte b : a)
            sb.append(seperator).append(String.format("", b & 0xff).toUpperCase());
        return sb.toString();
    }

    /**
     * Drops the two header bytes and decodes the rest as UTF-8. Every Java platform must support
     * UTF-8, so the catch exists only because the exception is checked.
     */
    private String getStringFromByte(byte[] arr) {
        byte[] a = new byte[arr.length - 2];
        for (int i = 2; i < arr.length; i++) {
            a[i - 2] = arr[i];
        }
        try {
            return new String(a, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            return "";
        }
    }

    public boolean isAlive() {
        // Turns false once onBackPressed starts the teardown.
        return isAlive;
    }

    @Override
    public void onFirmwareUpdateAvailable(String build, String fileName) {
    }

    /**
     * Status shown in the UI, kept apart from the library's integer STATE, which onStateChanged
     * maps onto it.
     */
    public enum Status {
        CONNECTING, CONNECTED, DISCONNECTED
    }


}
