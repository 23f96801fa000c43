/*
 * Connects to one Bluetooth beacon through CorebluiBeaconConfiguration, shows the values the
 * device reports, and writes back the values the user edits as one CorebluiBeaconCharacteristic.
 * onCreate starts the connection. onCreateView binds the views. onStart attaches the listeners, so
 * it depends on views that already exist. The SDK callbacks fill both the screen and the baseline
 * fields (MAJOR, MINOR, INTERVAL, RSSI, TXPOWER, CONNECTABLE_TIME, mUUID), and Apply compares the
 * edited values against them to decide whether there is anything to write. Raw UART commands go
 * out through writeUart and their replies are decoded in onUartRead, which can also send one
 * queued follow-up command held in pending_command.
 */
package com.veltafen.beaconmanager.Fragments;

import android.app.Activity;
import android.app.Dialog;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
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
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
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

import com.veltafen.beaconmanager.Activities.VeltafenConfiguration;
import com.veltafen.beaconmanager.Misc.CommonVariables;
import com.veltafen.beaconmanager.Misc.LevelsCalculator;
import com.veltafen.beaconmanager.Misc.Logger;
import com.veltafen.beaconmanager.Misc.SharedPreferencesHelper;
import com.veltafen.beaconmanager.Misc.UUIDs;
import com.veltafen.beaconmanager.Misc.Utils;
import com.veltafen.beaconmanager.R;
import com.veltafen.beaconmanager.basicutils.BasicUtils;
import com.veltafen.beaconmanager.basicutils.SimpleAlertDialog;

import veltafen.SDK.Configuration.CharacteristicsResponce;
import veltafen.SDK.Configuration.CorebluiBeaconCharacteristic;
import veltafen.SDK.Configuration.CorebluiBeaconConfiguration;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Set;
import java.util.UUID;

public class iBeaconConfigurationFragmentNewOffline extends Fragment implements CorebluiBeaconConfiguration.CallBack,
        VeltafenConfiguration.onOnActivityStateChange {

    /**
     * Log tag taken from the runtime class name, so a subclass logs under its own name.
     */
    private final String TAG = getClass().getSimpleName();
    /**
     * Single gateway to the device, created in onCreate. Every read, write and UART command goes
     * through it. It is released in onDestroy, after onBackPressed, and when a reset command is
     * written or answered.
     */
    private CorebluiBeaconConfiguration miBeaconConfiguration;
    /**
     * Cleared by onBackPressed and exposed through isAlive(); nothing in this class sets it back
     * to true.
     */
    private boolean isAlive = true;
    /**
     * UserSpace holds the UUID text, not free user data; formatUUID and the filters in
     * onCreateView shape its input.
     */
    private EditText Major, Minor, Interval, UserSpace;
    private ImageView Apply, Cancel, Buzzer, LED;
    private SimpleAlertDialog filterDialog;
    private TextView CalabritedRssi, HardwareType_tv, Firmware_tv, BatteryVoltage_tv;
    /**
     * STATE is the last raw state from onStateChanged, and every command handler checks it before
     * writing. MAJOR, MINOR and RSSI are the values last read from the device and serve as the
     * baseline for change detection in Apply.
     */
    private int STATE, MAJOR, MINOR, RSSI;
    /**
     * Baseline interval as reported by onIntervalReady, compared against the rounded edited value.
     */
    private float INTERVAL;
    /**
     * UUID string as the device reported it in onUuidReady. Apply compares it with the parsed
     * UUID's toString to detect a change.
     */
    private String mUUID;
    private Spinner txSpinner;
    private SimpleAlertDialog configuringProgress;
    private ArrayAdapter<String> Txpoweradapter, ConnectableTimeAdapter;
    /**
     * Messages passed to setError. The ranges they state match the numeric checks in the Apply
     * listener.
     */
    private final String MajorMinorError = "Value must be between 0 - 65535";
    private final String IntervalError = "Value must be between 0.1 to 10.2";
    private final String UuidError = "Invalid UUID",
            INVALID_TIMEOUT_VALUE = "Value must be between 1 to 254";
    private final String INVALID_RSSI_ERROR = "Value must be between 0 to -128";
    private final String UuidError2 = "";
    /**
     * When true, a disconnect triggers an automatic reconnect. onStateChanged clears it after two
     * disconnects and sets it again on each successful connect.
     */
    private boolean ConnectableBeacon = true;
    private View sleepButton, reconnectButton;
    /**
     * Counts disconnects toward the auto-reconnect limit in onStateChanged. A connect does not
     * reset it.
     */
    private int connect_attempts = 0;
    private ImageView StatusLED;
    private TextView StatusText;
    private Drawable CONNECTED, CONNECT, CONNECTING;
    /**
     * Makes onCharacteristicsWrite show its result dialog once per write. Both write paths set it
     * to false just before calling setiBeaconCharacteristic.
     */
    private boolean writeDone = false;
    /**
     * UI-level connection state set by setStatus, kept separate from the SDK's integer STATE. The
     * reconnect and status-text taps check it.
     */
    Status currentStatus;
    private LinearLayout optionsLayout;
    /**
     * Follow-up UART command sent from onUartRead after the next reply, while pendingCommand is
     * true. Only writeEnergyAndRunHours fills it.
     */
    private byte[] pending_command = null;
    TextView sent, rcvd, parsed;
    /**
     * Arms pending_command. Every other UART sender clears it, so their replies do not release a
     * stale queued command.
     */
    private boolean pendingCommand = false;
    ProgressDialog loading;
    /**
     * Maps a timeout code to its spinner label. Insertion order is the spinner order, and
     * getTimeout searches it in that order to turn a label back into a code.
     */
    private LinkedHashMap<Integer, String> ConnectableTimeValues;
    Spinner ConnectTimeout;
    /**
     * Timeout code last reported by the device. It is the Apply baseline and selects the spinner
     * label once tag info arrives.
     */
    private int CONNECTABLE_TIME;
    /**
     * TX power in the index form returned by Utils.dbtoINT. It is the Apply baseline, and
     * updateTxSpinner uses it as a 1-based position in the power list.
     */
    private int TXPOWER;

    /**
     * Inflates and binds the views and shows the battery level passed in the arguments. onCreate
     * has already called connect(), so the status starts as connecting.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // With the orientation locked, rotating the device does not recreate the activity and this
        // fragment in the middle of a connection.
        getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        View view = getLayoutView(inflater, container);

        TextView Header = (TextView) view.findViewById(R.id.Title);
        Header.setText("Configuration");
        Major = (EditText) view.findViewById(R.id.Major);
        Minor = (EditText) view.findViewById(R.id.Minor);
        ConnectTimeout = (Spinner) view.findViewById(R.id.sp_connectable_time);
        txSpinner = (Spinner) view.findViewById(R.id.txSpinner);
        Interval = (EditText) view.findViewById(R.id.Interval);
        UserSpace = (EditText) view.findViewById(R.id.UserSpace);
        // The hyphen-inserting watcher is attached before the filters. The 36-character cap equals
        // the canonical UUID length that Apply requires: 32 hex digits plus 4 hyphens.
        formatUUID();

        UserSpace.setFilters(new InputFilter[]{Utils.getHexInputFilter(), new InputFilter.LengthFilter(36)});
        Apply = (ImageView) view.findViewById(R.id.applyB);
        Cancel = (ImageView) view.findViewById(R.id.cancelB);
        StatusText = (TextView) view.findViewById(R.id.connection_text);
        StatusLED = (ImageView) view.findViewById(R.id.iv_connection_led);
        reconnectButton = (View) view.findViewById(R.id.reconnect);
        sleepButton = (View) view.findViewById(R.id.sleep);
        optionsLayout = (LinearLayout) view.findViewById(R.id.optionsLayout);
        optionsLayout.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                showOptionsDialog(getActivity());
            }
        });
        CalabritedRssi = (TextView) view.findViewById(R.id.RSSI2);
        Buzzer = (ImageView) view.findViewById(R.id.Buzzer);
        LED = (ImageView) view.findViewById(R.id.Led_B);
        HardwareType_tv = (TextView) view.findViewById(R.id.HardwareType);
        Firmware_tv = (TextView) view.findViewById(R.id.Firmware);
        BatteryVoltage_tv = (TextView) view.findViewById(R.id.BatteryVoltage);

        ImageView TitleImage = (ImageView) view.findViewById(R.id.TitleImage);
        // Rebuilds the title image's layout params, keeping its top, right and bottom margins but
        // forcing the left margin to zero.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        LinearLayout.LayoutParams old_params = (LinearLayout.LayoutParams) TitleImage
                .getLayoutParams();
        params.setMargins(0, old_params.topMargin, old_params.rightMargin,
                old_params.bottomMargin);
        TitleImage.setLayoutParams(params);
        TitleImage.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                getActivity().onBackPressed();
            }
        });

        View back = view.findViewById(R.id.back);
        back.setVisibility(View.VISIBLE);
        back.setOnClickListener(new OnClickListener() {

            public void onClick(View v) {
                getActivity().onBackPressed();
            }
        });

        // The firmware label opens the UART debug dialog only when CommonVariables.BUILD_UART_MODE
        // is set. Otherwise tapping it does nothing.
        Firmware_tv.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (CommonVariables.BUILD_UART_MODE) {
                    showUartDialog();
                }
            }
        });
        // Bundle.getDouble returns 0.0 when BATTERY_KEY is absent. That value is then shown as
        // text and passed to LevelsCalculator to pick the battery icon.
        double BatteryLevel = this.getArguments().getDouble("BATTERY_KEY");
        BatteryVoltage_tv.setText(BatteryLevel + "");
        ImageView battery_image = (ImageView) view.findViewById(R.id.battery_image);
        LevelsCalculator levelsCalculator = new LevelsCalculator();
        battery_image.setImageResource(levelsCalculator.getBatteryDrawable(BatteryLevel));
        setStatus(Status.CONNECTING);
        return view;
    }

    /**
     * Non-cancelable "Configuring" dialog shown while a write is in flight. dismissLoadingDelayed
     * removes it after onCharacteristicsWrite or after errors -3 and -2.
     */
    private void showConfigProgressView() {
        configuringProgress = new SimpleAlertDialog(getActivity(), R.layout.dalog_write_result, Window.FEATURE_NO_TITLE);
        configuringProgress.getDialog().setCancelable(false);
        ((TextView) configuringProgress.getView(R.id.header_text)).setText("Configuring Tag");
        ((ImageView) configuringProgress.getView(R.id.header_image)).setImageResource(R.drawable.ic_configuring);
        configuringProgress.getView(R.id.write_resp_view).setVisibility(View.GONE);
        configuringProgress.getView(R.id.writing_view).setVisibility(View.VISIBLE);
        configuringProgress.show();
    }


    /**
     * Safe to call repeatedly. The null check and the reset to null make a second dismiss a no-op.
     */
    private void hideConfigProgressView() {
        if (configuringProgress != null) {
            configuringProgress.dismiss();
            configuringProgress = null;
        }
    }

    /**
     * Maps a Status to the text, colour and LED image. CONNECTING leaves the sleep button as it
     * was, CONNECTED shows it, and any other status hides it and shows the reconnect button.
     */
    private void setStatus(Status status) {
        currentStatus = status;
        if (currentStatus == Status.CONNECTING) {
            reconnectButton.setVisibility(View.GONE);
            StatusText.setVisibility(View.VISIBLE);
            StatusText.setText("Connecting...");
            StatusText.setBackgroundColor(Color.parseColor(""));
            StatusText.setTextColor(Color.YELLOW);
            StatusLED.setImageResource(R.drawable.gray_led);
        } else if (currentStatus == Status.CONNECTED) {
            sleepButton.setVisibility(View.VISIBLE);
            reconnectButton.setVisibility(View.GONE);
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
            sleepButton.setVisibility(View.GONE);
        }
    }

    /**
     * Reads the BluetoothDevice from BD_KEY, obtains the configuration object with this fragment
     * as the callback, and starts connecting before any view exists.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getActivity().setTitle("Configuration");
        BluetoothDevice bd = getArguments().getParcelable("BD_KEY");
        miBeaconConfiguration = CorebluiBeaconConfiguration.getInstance(getActivity(), bd, this);
        miBeaconConfiguration.connect();
        hideKeyboard(getActivity());
    }

    /**
     * Attaches the listeners on each start, replacing any set earlier. It uses views bound in
     * onCreateView.
     */
    @Override
    public void onStart() {
        super.onStart();
        reconnectButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // Reconnects only from DISCONNECTED, so a tap while connecting or connected starts
                // no second connect.
                if (currentStatus == Status.DISCONNECTED) {
                    setStatus(Status.CONNECTING);
                    miBeaconConfiguration.connect();
                }
            }
        });

        sleepButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                sleepTag();
            }
        });

        Apply.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Parses each field, flags a change against the device baseline, then range-checks
                // the values. Any parse or range failure marks the field and returns without
                // writing. An empty Major or Minor becomes -1, which the range check then rejects.
                if (STATE == CorebluiBeaconConfiguration.STATE_CONNECTED) {
                    boolean hasChanges = false;

                    String major_text = Major.getText().toString();
                    int Major;
                    try {
                        // Example: an empty Major gives -1. That differs from MAJOR, so hasChanges
                        // becomes true, but the check that follows rejects -1 with
                        // MajorMinorError.
                        Major = major_text.equals("") ? -1 : Integer.parseInt(major_text);
                    } catch (NumberFormatException nfe) {
                        iBeaconConfigurationFragmentNewOffline.this.Major.setError(MajorMinorError);
                        return;
                    }
                    if (Major != MAJOR) hasChanges = true;

                    String minor_text = Minor.getText().toString();
                    int Minor;
                    try {
                        Minor = minor_text.equals("") ? -1 : Integer.parseInt(minor_text);
                    } catch (NumberFormatException nfe) {
                        iBeaconConfigurationFragmentNewOffline.this.Minor.setError(MajorMinorError);
                        return;
                    }
                    if (Minor != MINOR) hasChanges = true;

                    // Converts the selected spinner label back into a timeout code through
                    // ConnectableTimeValues.
                    int _connectTimeout = getTimeout();
                    if (_connectTimeout != CONNECTABLE_TIME) hasChanges = true;

                    float Interval;
                    try {
                        Interval = iBeaconConfigurationFragmentNewOffline.this.Interval.getText().toString().equals("") ?
                                -1.0f : Float.parseFloat(iBeaconConfigurationFragmentNewOffline.this.Interval.getText().toString());
                    } catch (NumberFormatException nfe) {
                        iBeaconConfigurationFragmentNewOffline.this.Interval.setError(IntervalError);
                        return;
                    }
                    // Non-empty values go through Utils.round to one decimal before the comparison
                    // with INTERVAL. The -1 empty marker is left alone so the range check below
                    // can reject it.
                    Interval = Interval != -1 ? Utils.round(Interval, 1) : Interval;

                    if (Interval != INTERVAL) hasChanges = true;

                    // Range checks run after the change flags are set. They still stop the write,
                    // so hasChanges is never acted on for an out-of-range value.
                    if (Major < 0 || Major > 65535) {
                        iBeaconConfigurationFragmentNewOffline.this.Major.setError(MajorMinorError);
                        return;
                    }
                    if (Minor < 0 || Minor > 65535) {
                        iBeaconConfigurationFragmentNewOffline.this.Minor.setError(MajorMinorError);
                        return;
                    }
                    // Inclusive bounds: 0.1 and 10.2 pass, and the empty marker -1 fails.
                    if (Interval < 0.1 || Interval > 10.2) {
                        iBeaconConfigurationFragmentNewOffline.this.Interval.setError(IntervalError);
                        return;
                    }

                    UUID mUUID = null;
                    try {
                        String uuid_text = iBeaconConfigurationFragmentNewOffline.this.UserSpace.getText().toString();
                        // The text must be exactly 36 characters. A wrong length marks the field,
                        // re-enables the controls and stops the write.
                        if (uuid_text.length() != 36) {
                            UserSpace.setError("");
                            enableControls(true);
                            return;
                        } else {
                            mUUID = java.util.UUID.fromString(uuid_text);
                            // The UUID parsed by UUID.fromString is compared through its toString
                            // with the string the device reported. Any difference counts as a
                            // change.
                            hasChanges = !(mUUID.toString().equals(iBeaconConfigurationFragmentNewOffline.this.mUUID)) ? true : hasChanges;

                        }
                    } catch (Exception e) {
                        // UUID.fromString throws IllegalArgumentException for malformed text,
                        // which gets UuidError. Other exceptions still re-enable the controls and
                        // stop the write.
                        if (e instanceof NullPointerException) {
                            UserSpace.setError("UUID cant be empty");
                        } else if (e instanceof IllegalArgumentException) {
                            UserSpace.setError(UuidError);
                        }
                        enableControls(true);
                        return;
                    }

                    // Calibrated RSSI is read back from its text view and must lie within -128..0
                    // inclusive. Text that is not an integer gets the same error.
                    Integer RSSI = null;
                    try {
                        RSSI = Integer.parseInt(CalabritedRssi.getText().toString());
                        if (RSSI < -128 || RSSI > 0) {
                            CalabritedRssi.setError(INVALID_RSSI_ERROR);
                            return;
                        } else {
                            hasChanges = !(RSSI.intValue() == iBeaconConfigurationFragmentNewOffline.this.RSSI) ? true : hasChanges;
                        }
                    } catch (NumberFormatException nfe) {
                        CalabritedRssi.setError(INVALID_RSSI_ERROR);
                        return;
                    }

                    // Converts the selected power label into the same index form that TXPOWER
                    // holds, so the two compare directly.
                    int newTxPower = getTxPowerToWrite();
                    hasChanges = newTxPower == TXPOWER ? hasChanges : true;

                    // When no field differs from the device baseline, nothing is written and the
                    // user is told.
                    if (hasChanges != true) {
                        showToast("Please change atleast one parameter to write");
                        return;
                    }
                    // The UUIDs map is keyed by UUID string, and the second element of its Pair is
                    // the password. A UUID found there goes through the password dialog; any other
                    // UUID is written immediately.
                    UUIDs uuids = new UUIDs();
                    Pair value = (Pair) uuids.getMap().get(mUUID.toString());
                    if (value != null) {
                        CorebluiBeaconCharacteristic iBeaconCharacteristic = new CorebluiBeaconCharacteristic(Major, Minor, RSSI, mUUID, newTxPower, Interval, _connectTimeout);
                        showPaswordDialog("Enter password", (Integer) value.second, mUUID.toString(), iBeaconCharacteristic);
                    } else {
                        // The result flag is reset before writing. The controls stay disabled
                        // until onCharacteristicsWrite or errors -3 and -2 re-enable them.
                        writeDone = false;
                        enableControls(false);
                        CorebluiBeaconCharacteristic iBeaconCharacteristic = new CorebluiBeaconCharacteristic(Major, Minor, RSSI, mUUID, newTxPower, Interval, _connectTimeout);
                        miBeaconConfiguration.setiBeaconCharacteristic(iBeaconCharacteristic);
                        showConfigProgressView();
                        hideKeyboard(getActivity());
                    }
                } else {
                    showToast("Device not connected");
                    enableControls(true);
                }
            }
        });
        // Cancel closes the whole host activity, not just this fragment.
        Cancel.setOnClickListener(new OnClickListener() {

            public void onClick(View v) {
                getActivity().finish();
            }
        });

        // Tapping the status text does the same as the reconnect button, and also only from
        // DISCONNECTED.
        StatusText.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                if (currentStatus == Status.DISCONNECTED) {
                    setStatus(Status.CONNECTING);
                    miBeaconConfiguration.connect();
                }
            }
        });

        // The toast is shown before the command is handed to the SDK. It reports that the command
        // was sent, not that the device acknowledged it.
        Buzzer.setOnClickListener(new OnClickListener() {

            public void onClick(View v) {
                if (STATE == CorebluiBeaconConfiguration.STATE_CONNECTED) {
                    showToast("Command Sent Successfully");
                    miBeaconConfiguration.TurnOnBuzzer();
                } else {
                    showToast("Device not connected");

                }
            }
        });
        LED.setOnClickListener(new OnClickListener() {

            public void onClick(View v) {
                if (STATE == CorebluiBeaconConfiguration.STATE_CONNECTED) {
                    showToast("Command Sent Successfully");
                    miBeaconConfiguration.TurnOnLED();
                } else {
                    showToast("Device not connected");
                    enableControls(true);
                }

            }
        });

    }

    /**
     * Options dialog whose four buttons each send a two-byte UART command. The dialog stays open
     * after a send. onUartRead reports replies whose first byte is 61, 65 or 66, which equal 0x3d,
     * 0x41 and 0x42.
     */
    private void showOptionsDialog(Context context) {
        final SimpleAlertDialog optionDialog = new SimpleAlertDialog(context, R.layout.options_dialog, Window.FEATURE_NO_TITLE);
        View onIosDiscovery = optionDialog.getView(R.id.onIosDiscovery),
                offIosDiscovery = optionDialog.getView(R.id.offIosDiscovery),
                onCbeacon = optionDialog.getView(R.id.onCbeacon),
                onTlmEddystone = optionDialog.getView(R.id.onTlmEddystone),
                cancel = optionDialog.getView(R.id.cancel);
        onIosDiscovery.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                byte[] onIosDiscoveryCommand = {0x3d, 0x00};
                if (STATE == CorebluiBeaconConfiguration.STATE_CONNECTED) {
                    // Clears the queued-command flag so this command's reply does not release a
                    // leftover pending_command.
                    pendingCommand = false;
                    miBeaconConfiguration.writeUart(onIosDiscoveryCommand);
                } else {
                    showToast("Device not connected");
                    enableControls(true);
                }
            }
        });

        offIosDiscovery.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                byte[] offIosDiscoveryCommand = {0x3e, 0x00};
                if (STATE == CorebluiBeaconConfiguration.STATE_CONNECTED) {
                    pendingCommand = false;
                    miBeaconConfiguration.writeUart(offIosDiscoveryCommand);
                } else {
                    showToast("Device not connected");
                    enableControls(true);
                }
            }
        });
        onCbeacon.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                byte[] onCbeaconCommand = {0x42, 0x00};
                if (STATE == CorebluiBeaconConfiguration.STATE_CONNECTED) {
                    pendingCommand = false;
                    miBeaconConfiguration.writeUart(onCbeaconCommand);
                } else {
                    showToast("Device not connected");
                    enableControls(true);
                }
            }
        });
        onTlmEddystone.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                byte[] onTlmEddystoneCommand = {0x41, 0x00};
                if (STATE == CorebluiBeaconConfiguration.STATE_CONNECTED) {
                    pendingCommand = false;
                    miBeaconConfiguration.writeUart(onTlmEddystoneCommand);
                } else {
                    showToast("Device not connected");
                    enableControls(true);
                }
            }
        });
        cancel.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                optionDialog.dismiss();
            }
        });
        optionDialog.show();
    }

    /**
     * Password prompt that guards writes to UUIDs listed in the UUIDs map. A wrong or unparsable
     * entry closes the dialog and reopens it with an "Invalid password" hint, carrying the same
     * characteristic forward. Only a match performs the write.
     */
    private void showPaswordDialog(String enterPasswordText, Integer password, String UUID, CorebluiBeaconCharacteristic iBeaconCharacteristic) {
        final SimpleAlertDialog passwordDialog = new SimpleAlertDialog(getActivity(), R.layout.dialog_enter_password, Window.FEATURE_NO_TITLE);
        ((TextView) passwordDialog.getView(R.id.header_text)).setText("Enter password");
        ((ImageView) passwordDialog.getView(R.id.header_image)).setImageResource(R.drawable.ic_lock_white_48dp);
        final EditText passwordText = (EditText) passwordDialog.getView(R.id.password_txt);
        passwordText.setHint(enterPasswordText);
        passwordText.setTransformationMethod(PasswordTransformationMethod.getInstance());
        passwordText.setInputType(InputType.TYPE_CLASS_NUMBER);
        // Input is limited to numbers of at most six digits, masked as a password.
        passwordText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(6)});
        final SharedPreferencesHelper sharedPreferencesHelper = new SharedPreferencesHelper(getActivity().getApplicationContext());
        // Prefills the field only when the UUID stored after the last successful entry equals this
        // UUID. The null check guards against no UUID having been stored yet.
        if (sharedPreferencesHelper.getString("uuid") != null)
            if (sharedPreferencesHelper.getString("uuid").equals(UUID)) {
                passwordText.setText(password + "");
            }

        final TextView cancelView = (TextView) passwordDialog.getView(R.id.cancel);
        ((TextView) passwordDialog.getView(R.id.getpass)).setVisibility(View.GONE);
        final TextView configureView = (TextView) passwordDialog.getView(R.id.connect);
        LinearLayout.LayoutParams configureViewLayout = (LinearLayout.LayoutParams) configureView.getLayoutParams();
        configureView.setText("write");
        configureViewLayout.weight = 0.5f;
        configureView.setLayoutParams(configureViewLayout);
        // Both buttons receive the same LayoutParams object with weight 0.5, so they split the row
        // equally.
        cancelView.setLayoutParams(configureViewLayout);
        showKeyboard(passwordDialog.getDialog());

        cancelView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                passwordDialog.dismiss();
            }
        });

        configureView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Integer enteredPassword;
                try {
                    // An empty field also throws NumberFormatException here, so it reopens the
                    // dialog like a wrong password.
                    enteredPassword = Integer.parseInt(passwordText.getText().toString());
                } catch (NumberFormatException nfe) {
                    passwordDialog.dismiss();
                    showPaswordDialog("Invalid password", password, UUID, iBeaconCharacteristic);
                    return;
                }
                // Integer.equals compares values, so the entry is accepted when it matches either
                // the UUID's password or CommonVariables.MASTER_KEY.
                if (enteredPassword.equals(password) || enteredPassword.equals(CommonVariables.MASTER_KEY)) {
                    passwordDialog.dismiss();
                    writeDone = false;
                    enableControls(false);
                    miBeaconConfiguration.setiBeaconCharacteristic(iBeaconCharacteristic);
                    showConfigProgressView();
                    hideKeyboard(getActivity());
                    // Remembering the UUID lets the next prompt for the same UUID prefill the
                    // password, as checked above.
                    sharedPreferencesHelper.putString("uuid", UUID);
                } else {
                    passwordDialog.dismiss();
                    showPaswordDialog("Invalid password", password, UUID, iBeaconCharacteristic);
                    return;
                }
            }
        });
        passwordDialog.show();
    }

    /**
     * Asks for the soft keyboard to be shown whenever the given dialog's window gets focus.
     */
    public void showKeyboard(Dialog dialog) {
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
    }


    /**
     * Releases the device connection together with the fragment.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        miBeaconConfiguration.onDestroy();
    }

    /**
     * Records the raw state and updates the UI. Disconnects trigger automatic reconnects until the
     * attempt counter trips. Example: the first disconnect reconnects and counts 1; the second
     * also reconnects, then counts 2, clears ConnectableBeacon and resets the counter to 0; the
     * third shows Disconnected.
     */
    @Override
    public void onStateChanged(int state) {
        Log.i(TAG, "State=" + state);
        STATE = state;
        if (state == CorebluiBeaconConfiguration.STATE_CONNECTED) {
            ConnectableBeacon = true;
            setStatus(Status.CONNECTED);
        } else if (state == CorebluiBeaconConfiguration.STATE_CONNECTING) {
            setStatus(Status.CONNECTING);
        } else if (state == CorebluiBeaconConfiguration.STATE_DISCONNECTED) {
            // The flag is read before the counter below updates it, which is why the second
            // disconnect still reconnects.
            if (ConnectableBeacon) {
                setStatus(Status.CONNECTING);
                miBeaconConfiguration.connect();
            } else setStatus(Status.DISCONNECTED);

            connect_attempts += 1;
            if (connect_attempts > 1) {
                ConnectableBeacon = false;
                connect_attempts = 0;
            }
        }

    }

    /**
     * Setting the text also runs the formatUUID watcher. A full 36-character string is not one of
     * its hyphen lengths, so the text stays unchanged.
     */
    @Override
    public void onUuidReady(String uuid) {
        Log.i(TAG, "UUID=" + uuid);
        UserSpace.setText(uuid);
        mUUID = uuid;
    }

    /**
     * Stores only the converted value. The spinner is set later in setTimeOut, from whatever
     * TXPOWER holds when tag info arrives.
     */
    @Override
    public void onTxPowerReady(int txPower) {
        Log.i(TAG, "txPower=" + txPower);
        TXPOWER = Utils.dbtoINT(txPower);
    }

    @Override
    public void onMajorMinorReady(int major, int minor) {
        Log.i(TAG, "Major=" + major + "  Minor=" + minor);
        Major.setText(major + "");
        Minor.setText(minor + "");
        MAJOR = major;
        MINOR = minor;
    }

    @Override
    public void onIntervalReady(float interval) {
        Log.i(TAG, "Interval=" + interval);
        Interval.setText(interval + "");
        INTERVAL = interval;

    }

    /**
     * Stores only the code. The spinner label is chosen in setTimeOut once the hardware and tag
     * versions are known.
     */
    @Override
    public void onConnectTimeoutReady(int seconds) {
        Log.i(TAG, "ConnectTimeou=" + seconds);
        CONNECTABLE_TIME = seconds;
    }

    /**
     * Parses the hardware and tag versions as floats, builds and selects the timeout and TX power
     * spinners, and shows the options row for a specific version range. A version that does not
     * parse is logged, and the spinners are left as they are.
     */
    private void setTimeOut(int seconds, CorebluiBeaconConfiguration.TagInfo info) {
        try {
            float HWVersion = Float.parseFloat(info.getHardwareVersion());
            float tagVersion = Float.parseFloat(info.getTagVersion().replaceAll("", "").replaceAll("", ""));
            updateTimeoutSpinner(seconds, HWVersion, tagVersion);
            updateTxSpinner(TXPOWER);
            // Example: hardware 28.2 with tag 2.5 shows the options row. Hardware 28.4 leaves it
            // with its layout visibility.
            if (HWVersion >= 28.2 && HWVersion <= 28.3 && tagVersion >= 2.5) {
                optionsLayout.setVisibility(View.VISIBLE);
            }
        } catch (NumberFormatException nfe) {
            nfe.printStackTrace();
        }
    }

    /**
     * The hardware text must be set before setTimeOut, because updateTxSpinner reads the hardware
     * version back from HardwareType_tv.
     */
    @Override
    public void onTagInfoReady(CorebluiBeaconConfiguration.TagInfo info) {
        Firmware_tv.setText(info.getTagVersion());
        HardwareType_tv.setText(info.getHardwareVersion() + "");
        setTimeOut(CONNECTABLE_TIME,info);
    }

    /**
     * Shows the calibrated RSSI and stores it as the Apply baseline.
     */
    @Override
    public void onRssiReady(int rssi) {
        CalabritedRssi.setText(rssi + "");
        RSSI = rssi;
    }

    /**
     * Builds the result text, then switches to the UI thread. The writeDone flag makes a repeated
     * callback for the same write do nothing, so only one result dialog appears and the controls
     * are re-enabled once.
     */
    @Override
    public void onCharacteristicsWrite(CharacteristicsResponce responce) {
        final String result;
        if (responce.getWriteResponce() == CharacteristicsResponce.WRITE_OK) {
            Log.i(TAG, "WRITE_OK");
            result = "Configuration successful";
        } else {
            Log.i(TAG, "WRITE ! OK ");
            result = "Configuration failed!";
        }
        Log.i(TAG, "writeDone=" + writeDone);
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Log.i(TAG, "dismiss");
                if (!writeDone) {
                    dismissLoadingDelayed(50);
                    ShowDialog(result);
                    writeDone = true;
                    enableControls(true);
                }
            }
        });
    }


    /**
     * Error -3 (connection) and -2 (busy) close the progress dialog and re-enable the controls.
     * Error -1 only shows a toast, and any other code is ignored.
     */
    @Override
    public void onError(int Iben_Error) {
        switch (Iben_Error) {
            case -3:
                showToast("Connection Error...");
                dismissLoadingDelayed(50);
                enableControls(true);
                break;
            case -1:
                showToast("Error:Device not supported");
                break;
            case -2:
                showToast("Device busy please try again");
                dismissLoadingDelayed(50);
                enableControls(true);
                break;
        }
    }

    /**
     * Posts to the main looper, so a caller on any thread can hide the dialog after the given
     * delay in milliseconds.
     */
    private void dismissLoadingDelayed(int delayTime) {
        new Handler(android.os.Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                hideConfigProgressView();
            }
        }, delayTime);
    }

    /**
     * Reuses the progress layout, hiding its writing section and showing the result section with
     * an OK button that dismisses it.
     */
    private void ShowDialog(String result) {
        final SimpleAlertDialog writeResponce = new SimpleAlertDialog(getActivity(), R.layout.dalog_write_result, Window.FEATURE_NO_TITLE);
        ((TextView) writeResponce.getView(R.id.tv_write_response)).setText(result);
        ((TextView) writeResponce.getView(R.id.header_text)).setText("Result");
        ((ImageView) writeResponce.getView(R.id.header_image)).setVisibility(View.GONE);
        writeResponce.getView(R.id.write_resp_view).setVisibility(View.VISIBLE);
        writeResponce.getView(R.id.writing_view).setVisibility(View.GONE);
        writeResponce.getView(R.id.bt_ok).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                writeResponce.dismiss();
            }
        });
        writeResponce.show();
    }

    /**
     * Posts to the UI thread so the SDK callbacks can call it from their own threads.
     */
    private void showToast(final String msg) {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(getActivity(), msg, Toast.LENGTH_SHORT).show();
            }
        });

    }


    /**
     * Builds the eight-entry power list, using the 28.0–28.3 variant or the general one, and
     * selects entry txpower-1. The adapter is created on the first call only. Later lists are used
     * for lookup but never shown.
     */
    private void updateTxSpinner(int txpower) {
        ArrayList<String> txPowerDataCon = new ArrayList<>();
        // A hardware label of "---" counts as version 0 and takes the general list. Any other text
        // must parse as a float.
        float HW_type = HardwareType_tv.getText().toString().equals("---") ? 0 : Float.parseFloat(HardwareType_tv.getText().toString());
        txPowerDataCon.add("");
        txPowerDataCon.add("");
        if (HW_type >= 28.0 && HW_type <= 28.3) {
            txPowerDataCon.add("");
            txPowerDataCon.add("");
            txPowerDataCon.add("");
            txPowerDataCon.add("");
            txPowerDataCon.add("");
            txPowerDataCon.add("");
        } else {
            txPowerDataCon.add("");
            txPowerDataCon.add("");
            txPowerDataCon.add("");
            txPowerDataCon.add("");
            txPowerDataCon.add("");
            txPowerDataCon.add("");
        }
        if (Txpoweradapter == null) {
            Txpoweradapter = new ArrayAdapter<>(getActivity(), R.layout.spinner_newui, txPowerDataCon);
            txSpinner.setAdapter(Txpoweradapter);
        }
        // TXPOWER is 1-based. Example: TXPOWER 3 selects the third entry of the list built on this
        // call.
        setSpinText(txSpinner, txPowerDataCon.get(txpower - 1));
    }

    /**
     * Picks one of three code-to-label tables: tag version exactly 1.4 or 1.5, else hardware 11.0
     * or later, else the older one. The table is built only while ConnectableTimeAdapter is null,
     * so the first call fixes it for the fragment's life. Example: "1 day" maps to 12 in the
     * second table and to 96 in the third.
     */
    private void updateTimeoutSpinner(int seconds, float hardwareVersion, float tagVersion) {
        // floatToIntBits compares exact bit patterns. A tag version parsed from "1.4" produces the
        // same float as the 1.4f literal, so it matches.
        if (Float.floatToIntBits(tagVersion) == Float.floatToIntBits(1.4f) || Float.floatToIntBits(tagVersion) == Float.floatToIntBits(1.5f)) {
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
                ConnectableTimeAdapter = new ArrayAdapter<>(getActivity(), R.layout.spinner_newui, new ArrayList<String>(ConnectableTimeValues.values()));
                ConnectTimeout.setAdapter(ConnectableTimeAdapter);
            }
        } else if (hardwareVersion >= 11.0f) {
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
                ConnectableTimeAdapter = new ArrayAdapter<>(getActivity(), R.layout.spinner_newui, new ArrayList<String>(ConnectableTimeValues.values()));
                ConnectTimeout.setAdapter(ConnectableTimeAdapter);
            }
        } else if (ConnectableTimeAdapter == null) {
            ConnectableTimeValues = new LinkedHashMap<>();
            ConnectableTimeValues.put(1, "15 mins");
            ConnectableTimeValues.put(2, "30 mins");
            ConnectableTimeValues.put(4, "");
            ConnectableTimeValues.put(24, "");
            ConnectableTimeValues.put(48, "");
            ConnectableTimeValues.put(96, "1 day");
            ConnectableTimeValues.put(192, "2 days");
            ConnectableTimeValues.put(255, "Always");
            ConnectableTimeAdapter = new ArrayAdapter<>(getActivity(), R.layout.spinner_newui, new ArrayList<String>(ConnectableTimeValues.values()));
            ConnectTimeout.setAdapter(ConnectableTimeAdapter);
        }
        // A code that is not in the table gives a null label. setSpinText then finds no match and
        // leaves the selection unchanged.
        setSpinText(ConnectTimeout, ConnectableTimeValues.get(seconds));
    }

    /**
     * Scans every item and selects each one whose text equals the given value, so the last match
     * wins. A null value matches nothing.
     */
    private void setSpinText(Spinner ConnectTimeout, String val) {
        for (int i = 0; i < ConnectTimeout.getAdapter().getCount(); i++) {
            if (ConnectTimeout.getAdapter().getItem(i).toString().equals(val)) {
                ConnectTimeout.setSelection(i);
            }
        }
    }

    /**
     * Reverse lookup from the selected label to its code, searching in insertion order. Example:
     * "2 weeks" returns 168. When no label matches, it returns 255, the code labelled "Always" in
     * all three tables.
     */
    protected int getTimeout() {
        Object timeoutText = ConnectTimeout.getSelectedItem();
        Set<Integer> ConnectableTimeKeys = ConnectableTimeValues.keySet();
        for (int key : ConnectableTimeKeys) {
            if (ConnectableTimeValues.get(key).equals(timeoutText))
                return key;
        }
        return 255;
    }

    /**
     * Takes the first space-separated token of the selected label as an integer, then converts it
     * with Utils.dbtoINT into the form that TXPOWER holds.
     */
    private int getTxPowerToWrite() {
        String txpowerText = txSpinner.getSelectedItem().toString().split(" ")[0];
        return Utils.dbtoINT(Integer.parseInt(txpowerText));
    }


    /**
     * Hides the keyboard through InputMethodManager when an EditText with a window token has
     * focus. Otherwise it sets the window's soft input mode to hidden.
     */
    void hideKeyboard(Activity activity) {
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
        View view = activity.getCurrentFocus();
        if (view != null && (view.getWindowToken() != null) && EditText.class.isAssignableFrom(view.getClass())) {
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        } else {
            activity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        }
    }

    /**
     * Toggles only Apply's clickability. enableControls covers the full set of controls.
     */
    void enableApply(boolean aBoolean) {
        Apply.setClickable(aBoolean);
    }

    /**
     * Runs on the UI thread so SDK callbacks can call it. It toggles Apply, Cancel, Buzzer and
     * LED. Buzzer and LED are also disabled visually, not just made unclickable.
     */
    void enableControls(final boolean aBoolean) {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                LED.setClickable(aBoolean);
                LED.setEnabled(aBoolean);
                Apply.setClickable(aBoolean);
                Cancel.setClickable(aBoolean);
                Buzzer.setClickable(aBoolean);
                Buzzer.setEnabled(aBoolean);
            }
        });

    }

    private View getLayoutView(LayoutInflater inflater, ViewGroup container) {
        return inflater.inflate(R.layout.configuration_480_new, container, false);
    }

    /**
     * Appends a hyphen when the text grows to 8, 13, 18 or 23 characters, giving the 8-4-4-4-12
     * UUID layout. The append re-enters afterTextChanged, and plength is then set to the final
     * length. Example: typing the eighth digit makes 9 characters. Deleting never adds a hyphen,
     * because length then falls below plength.
     */
    private void formatUUID() {
        UserSpace.addTextChangedListener(new TextWatcher() {

            int plength = 0;

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable e) {
                int len = e.length();
                if ((len > plength)) {
                    if (len == 8 || len == 13 || len == 18 || len == 23) {
                        e.append("-");
                    }
                }
                plength = e.length();
            }
        });
    }

    /**
     * No action: this screen ignores firmware update notices.
     */
    @Override
    public void onFirmwareUpdateAvailable(String s, String s1) {

    }


    /**
     * Logs every outgoing UART command as hex and mirrors it into the debug dialog when that
     * dialog has been opened. Writing a command that starts 0x0c 0x00 0x01 releases the
     * configuration object.
     */
    @Override
    public void onUartWrite(byte[] data) {
        Logger.LOG("UART", "sent: " + byteArrayToHex(data, ":"));
        if (sent != null) {
            sent.setText("time: " + BasicUtils.FormatSimpleDateTime(System.currentTimeMillis()) + "sent: " + byteArrayToHex(data, ":"));
        }
        if (data[0] == 0x0c
                && data[1] == 0x00
                && data[2] == 1) {
            Logger.LOG("UART", "reset");
            if (miBeaconConfiguration != null) {
                miBeaconConfiguration.onDestroy();
            }

        }
    }

    /**
     * Dispatches on the first two bytes of each UART reply, logs it, and builds a text for the
     * debug dialog's parsed view. It then releases a queued follow-up command, and releases the
     * connection after a 0x0c reply.
     */
    @Override
    public void onUartRead(byte[] data) {
        Log.i("", "onUartRead: " + byteArrayToHex(data, ":"));

        Logger.LOG("UART", "" + byteArrayToHex(data, ":"));
        if (rcvd != null) {
            rcvd.setText("time: " + BasicUtils.FormatSimpleDateTime(System.currentTimeMillis()) + "" + byteArrayToHex(data, ":"));
        }
        String response = "";
        if (data[0] == 0x01 && data[1] == 0x00) {

            // The payload after the two header bytes is decoded as UTF-8 text.
            String energyFormat = getStringFromByte(data);
            Logger.LOG("UART", "energyConsumed = " + energyFormat);
            response = "Consumed String = " + energyFormat;

        } else if (data[0] == 0x02 && data[1] == 0x00) {
            String energyFormat = getStringFromByte(data);
            Logger.LOG("UART", "Energyremaining  = " + energyFormat);
            response = "Energyremaining  = " + energyFormat;

        } else if (data[0] == 0x03 && data[1] == 0x00) {
            Logger.LOG("UART", "TotalRunHours  = " + getStringFromByte(data));
            // Run hours are read little-endian from bytes 2 (low) and 3 (high). Example: 0x10,
            // 0x01 gives 0x0110 = 272.
            response = "TotalRunHours  = " + (((data[3] & 0xff) << 8) + (data[2] & 0xff));

        } else if (data[0] == 0x0b && data[1] == 0x00) {
            // The battery value is big-endian in bytes 2 and 3, divided by 100. Example: 0x01,
            // 0x2C gives 300, which becomes 3.0.
            double battery = (((data[2] & 0xff) << 8) + (data[3] & 0xff)) / 100.0;
            Logger.LOG("UART", "battery = " + battery + "");
            response = "battery = " + battery + "";

        } else if (data[0] == 0x04 && data[1] == 0x00) {


            // Hours, days and months are each little-endian pairs at bytes 3–4, 6–7 and 9–10.
            // Bytes 2, 5 and 8 are not read.
            int hrs = (data[4] & 0xff) << 8;
            hrs += (data[3] & 0xff);

            int days = (data[7] & 0xff) << 8;
            days += (data[6] & 0xff);

            int months = (data[10] & 0xff) << 8;
            months += (data[9] & 0xff);
            response = "Complete Life  = " + months + "months " + days + "days " + hrs + " hours";
            Logger.LOG("UART", "Complete Life  = " + months + "months " + days + "days " + hrs + " hours");


        } else if (data[0] == 0x05 && data[1] == 0x00 && data[2] == 1) {
            //clear Total Energy consumed  success

            Logger.LOG("UART", "clear Total Energy consumed");
            response = "clear Total Energy consumed";


        } else if (data[0] == 0x06 && data[1] == 0x00 && data[2] == 1) {
            //clear Total Run Hours success

            Logger.LOG("UART", "clear Total Run Hours");
            response = "clear Total Run Hours";

        } else if (data[0] == 0x07 && data[1] == 0x00) {
            //clear Total Energy consumed and Total Run Hours

            if (data[2] == 1) {
                Logger.LOG("UART", "clear Total Energy consumed and Total Run Hours");
                response = "clear Total Energy consumed and Total Run Hours success";
            } else {
                response = "clear Total Energy consumed and Total Run Hours fail";
            }
        } else if (data[0] == 0x08 && data[1] == 0x00 && data[2] == 1) {
            //Write Total Energy consumed success

            Logger.LOG("UART", " Write Total Energy consumed");
            response = " Write Total Energy consumed";

        } else if (data[0] == 0x09 && data[1] == 0x00 && data[2] == 1) {
            //Write Total run hrs success

            Logger.LOG("UART", "Write Total run hrs");
            response = "Write Total run hrs";


        } else if (data[0] == 0x0C
                && data[1] == 0x00
                && data[2] == 1) {
            //RESET TAG SUCCESS

            Logger.LOG("UART", "reset");
            response = "reset";

        } else if (data[0] == 0x0D && data[1] == 0x00) {
            response = "Tag slept successfully  ";
            showToast("Tag slept successfully  ");
        } else if (data[0] == 61 && data[1] == 0x00 && data[2] == 1) {
            response = "Service UUID Packet Enabled Successfully  ";
            showToast("Service UUID Packet Enabled Successfully  ");
        } else if (data[0] == 61 && data[1] == 0x00 && data[2] == 0) {
            response = "Service UUID Packet Enabled Failed  ";
            showToast("Service UUID Packet Enabled Failed  ");
        } else if (data[0] == 65 && data[1] == 0x00 && data[2] == 1) {
            response = "Switched cBeacon with Eddystone TLM Successfully  ";
            showToast("Switched cBeacon with Eddystone TLM Successfully  ");
        } else if (data[0] == 65 && data[1] == 0x00 && data[2] == 0) {
            response = "Switched cBeacon with Eddystone TLM Failed  ";
            showToast("Switched cBeacon with Eddystone TLM Failed  ");
        } else if (data[0] == 66 && data[1] == 0x00 && data[2] == 1) {
            response = "Switched Eddystone TLM with cBeacon Successfully  ";
            showToast("Switched Eddystone TLM with cBeacon Successfully  ");
        } else if (data[0] == 66 && data[1] == 0x00 && data[2] == 0) {
            response = "Switched Eddystone TLM with cBeacon Failed  ";
            showToast("Switched Eddystone TLM with cBeacon Failed  ");
        }

        // Shown only after showUartDialog has bound the parsed view. The field stays set after
        // that dialog closes.
        if (parsed != null) {
            parsed.setText("ASCII:" + response);
        }

        // Sends the queued follow-up command once the previous one has been answered
        if (pending_command != null && pendingCommand == true) {
            // Any reply releases the queued command, not only the reply to the command that queued
            // it. The flag is cleared after the send so it fires once. When the device is not
            // connected, the flag stays set and the next reply tries again.
            if (STATE == CorebluiBeaconConfiguration.STATE_CONNECTED) {
                miBeaconConfiguration.writeUart(pending_command);
                pendingCommand = false;
            } else {
                showToast("Device not connected");
                enableControls(true);
            }

        }
        // A reply starting 0x0c 0x00 releases the connection whatever its third byte holds. The
        // same bytes with third byte 1 were already reported as a reset above.
        if (data[0] == 0x0c
                && data[1] == 0x00) {
            Logger.LOG("UART", "reset");
            if (miBeaconConfiguration != null) {
                miBeaconConfiguration.onDestroy();
            }
        }
    }

    /**
     * Sends the sleep command. The device's 0x0D reply is reported in onUartRead as a toast.
     */
    private void sleepTag() {
        byte[] command = {0x0D, 0x00};
        if (STATE == CorebluiBeaconConfiguration.STATE_CONNECTED) {
            miBeaconConfiguration.writeUart(command);
        } else {
            showToast("Device not connected");
        }
    }

    /**
     * UART debug dialog. It binds the sent, rcvd and parsed fields that onUartWrite and onUartRead
     * update, offers a free hex command box, and sets up preset buttons. The presets share one
     * listener that writes the byte array stored as each button's tag.
     */
    private void showUartDialog() {
        final SimpleAlertDialog dialog = new SimpleAlertDialog(getActivity(), R.layout.uart_debug,
                Window.FEATURE_NO_TITLE);

        sent = (TextView) dialog.getView(R.id.sent);
        rcvd = (TextView) dialog.getView(R.id.rcvd);
        parsed = (TextView) dialog.getView(R.id.parsed);
        final EditText command = (EditText) dialog.getView(R.id.command);
        final Button send = (Button) dialog.getView(R.id.send);
        Button WriteEnergyNRunHours = (Button) dialog.getView(R.id.WriteEnergyNRunHours);
        WriteEnergyNRunHours.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                writeEnergyAndRunHours();
            }
        });

        send.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                byte[] bytes = Utils.hexStringToByteArray(command.getText().toString());
                // Hex input that yields fewer than two bytes is ignored without any message.
                if (bytes.length > 1) {
                    if (STATE == CorebluiBeaconConfiguration.STATE_CONNECTED) {
                        pendingCommand = false;
                        miBeaconConfiguration.writeUart(bytes);
                    } else {
                        showToast("Device not connected");
                        enableControls(true);
                    }
                }
            }
        });


        // Unlike the free send box, this listener does not clear pendingCommand before writing.
        OnClickListener onClickListener = new OnClickListener() {
            @Override
            public void onClick(View v) {
                byte[] bytes = (byte[]) v.getTag();
                if (STATE == CorebluiBeaconConfiguration.STATE_CONNECTED) {
                    miBeaconConfiguration.writeUart(bytes);
                } else {
                    showToast("Device not connected");
                    enableControls(true);
                }
            }
        };


        Button b1 = (Button) dialog.getView(R.id.b1);
        b1.setOnClickListener(onClickListener);
        b1.setTag(new byte[]{});

        Button b2 = (Button) dialog.getView(R.id.b2);
        b2.setOnClickListener(onClickListener);
        b2.setTag(new byte[]{});

        Button b3 = (Button) dialog.getView(R.id.b3);
        b3.setTag(new byte[]{});
        b3.setOnClickListener(onClickListener);

        Button b4 = (Button) dialog.getView(R.id.b4);
        b4.setOnClickListener(onClickListener);
        b4.setTag(new byte[]{});

        Button led_on = (Button) dialog.getView(R.id.ledOn);
        led_on.setOnClickListener(onClickListener);
        led_on.setTag(new byte[]{});


        Button readVoltage = (Button) dialog.getView(R.id.readVoltage);
        readVoltage.setOnClickListener(onClickListener);
        readVoltage.setTag(new byte[]{});

        Button ClearEnergnRunHours = (Button) dialog.getView(R.id.ClearEnergnRunHours);
        ClearEnergnRunHours.setOnClickListener(onClickListener);
        ClearEnergnRunHours.setTag(new byte[]{});

        Button reset = (Button) dialog.getView(R.id.reset);
        reset.setOnClickListener(onClickListener);
        reset.setTag(new byte[]{});


        Button disable_proximity = (Button) dialog.getView(R.id.disable_proximity);
        disable_proximity.setOnClickListener(onClickListener);
        disable_proximity.setTag(new byte[]{});

        Button enable_proximity = (Button) dialog.getView(R.id.enable_proximity);
        enable_proximity.setOnClickListener(onClickListener);
        enable_proximity.setTag(new byte[]{});


        Button disable_ibeacon = (Button) dialog.getView(R.id.disable_ibeacon);
        disable_ibeacon.setOnClickListener(onClickListener);
        disable_ibeacon.setTag(new byte[]{});

        Button enable_ibeacon = (Button) dialog.getView(R.id.enable_ibeacon);
        enable_ibeacon.setOnClickListener(onClickListener);
        enable_ibeacon.setTag(new byte[]{});

        Button disable_health = (Button) dialog.getView(R.id.disable_health);
        disable_health.setOnClickListener(onClickListener);
        disable_health.setTag(new byte[]{});

        Button enable_health = (Button) dialog.getView(R.id.enable_health);
        enable_health.setOnClickListener(onClickListener);
        enable_health.setTag(new byte[]{});


        Button clear_counter = (Button) dialog.getView(R.id.clear_counter);
        clear_counter.setOnClickListener(onClickListener);
        clear_counter.setTag(new byte[]{});

        Button read_packet_status = (Button) dialog.getView(R.id.read_packet_status);
        read_packet_status.setOnClickListener(onClickListener);
        read_packet_status.setTag(new byte[]{});


        Button read_proximity = (Button) dialog.getView(R.id.read_proximity);
        read_proximity.setOnClickListener(onClickListener);
        read_proximity.setTag(new byte[]{});

        dialog.show();
    }

    /**
     * Builds two UART commands. The energy command is the header 0x08 0x00 followed by the text's
     * bytes from String.getBytes. The run hours command is 0x09 0x00 followed by two big-endian
     * hour bytes. The energy command is written first, and the hours command is queued for the
     * next reply.
     */
    private void writeEnergyAndRunHours() {
        pendingCommand = false;
        final SimpleAlertDialog writeEnergyNRunHours = new SimpleAlertDialog(getActivity(), R.layout.write_energy_runhours, Window.FEATURE_NO_TITLE);
        final EditText Energy = (EditText) writeEnergyNRunHours.getView(R.id.Energy);
        final EditText RunHours = (EditText) writeEnergyNRunHours.getView(R.id.RunHours);

        writeEnergyNRunHours.getView(R.id.write).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                byte[] energyBytes = Energy.getText().toString().getBytes();
                byte[] energyBytes_command = new byte[energyBytes.length + 2];

                // The header plus text may not exceed 20 bytes, so the energy text is limited to
                // 18 bytes. The length is checked before emptiness.
                if (energyBytes_command.length > 20) {
                    Energy.setError("Length>20");
                    return;
                }

                if (energyBytes.length < 1) {
                    Energy.setError("Length<1");
                    return;
                }

                energyBytes_command[0] = 0x08;
                energyBytes_command[1] = 0x00;
                for (int i = 2; i < energyBytes_command.length; i++) {
                    energyBytes_command[i] = energyBytes[i - 2];
                }

                Integer hrs = null;
                try {
                    hrs = Integer.parseInt(RunHours.getText().toString());
                } catch (NumberFormatException n) {
                    n.printStackTrace();
                    RunHours.setError("InvalidValue");
                    return;
                }

                byte[] hrsBytes = intToByteArray(hrs);
                byte[] hrsBytes_command = new byte[hrsBytes.length + 2];
                // intToByteArray returns two bytes, so this command is four bytes long and this
                // limit is never reached. Example: 300 hours gives {0x09, 0x00, 0x01, 0x2C}.
                if (hrsBytes_command.length > 20) {
                    RunHours.setError("Length>20");
                    return;
                }

                if (energyBytes.length < 1) {
                    RunHours.setError("Length<1");
                    return;
                }

                hrsBytes_command[0] = 0x09;
                hrsBytes_command[1] = 0x00;

                for (int i = 2; i < hrsBytes_command.length; i++) {
                    hrsBytes_command[i] = hrsBytes[i - 2];
                }

                // The run hours command is sent after the device answers the energy command
                pending_command = hrsBytes_command;
                // The flag is set before the write, so even an immediate reply finds the queued
                // command.
                pendingCommand = true;
                if (STATE == CorebluiBeaconConfiguration.STATE_CONNECTED) {
                    miBeaconConfiguration.writeUart(energyBytes_command);
                } else {
                    showToast("Device not connected");
                    enableControls(true);
                }
                // The dialog closes whether or not the energy command could be sent.
                writeEnergyNRunHours.dismiss();
            }
        });

        writeEnergyNRunHours.show();
    }

    /**
     * Four-byte little-endian encoding. Example: 1 gives {1, 0, 0, 0}.
     */
    public static byte[] my_int_to_bb_le(int myInteger) {
        return ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(myInteger).array();
    }

    /**
     * Writes the separator before each byte, so the result starts with it. Each byte is masked to
     * 0–255 before formatting and upper-casing.
     */
    public String byteArrayToHex(byte[] bytes, String sep) {
        final StringBuilder sb = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            sb.append(sep);
            sb.append(String.format("", b & 0xff).toUpperCase());
        }
        return sb.toString();
    }

    /**
     * Copies everything after the two header bytes and decodes it as UTF-8. Example: {0x01, 0x00,
     * '1', '2'} gives "12". UTF-8 support is guaranteed on the Java platform, so the catch branch
     * returns an empty string only as a formality.
     */
    private String getStringFromByte(byte[] data) {
        byte[] i = new byte[data.length - 2];
        for (int a = 2; a < data.length; a++) {
            i[a - 2] = data[a];
        }
        try {
            return new String(i, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            return "";
        }
    }

    /**
     * Reports false once onBackPressed has run.
     */
    public boolean isAlive() {
        return isAlive;
    }

    /**
     * Sends a final UART command when connected and marks the fragment as leaving. After 500 ms it
     * releases the connection and calls the host activity's onBackPressed. Both runnables use the
     * same delay on the same looper, so they run in the order they were posted.
     */
    @Override
    public void onBackPressed() {
        if (miBeaconConfiguration != null) {
            if (STATE == CorebluiBeaconConfiguration.STATE_CONNECTED) {
                miBeaconConfiguration.writeUart(new byte[]{});
            }
        }
        isAlive = false;

        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (miBeaconConfiguration != null)
                    miBeaconConfiguration.onDestroy();
            }
        }, 500);
        new Handler().postDelayed(new Runnable() {


            @Override
            public void run() {
                ((VeltafenConfiguration) getActivity()).onBackPressed();
            }
        }, 500);

    }


    /**
     * Keeps only the low 16 bits, high byte first. Example: 70000 (0x11170) gives {0x11, 0x70},
     * and the 0x1 above them is dropped.
     */
    public static byte[] intToByteArray(int value) {
        return new byte[]{
                (byte) (value >>> 8),
                (byte) value};
    }

    /**
     * UI connection states used by setStatus, separate from the SDK's integer STATE values.
     */
    public enum Status {
        CONNECTING, CONNECTED, DISCONNECTED
    }
}
