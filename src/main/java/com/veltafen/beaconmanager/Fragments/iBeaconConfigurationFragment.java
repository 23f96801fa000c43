/*
 * Lets the user read and rewrite the settings of one Bluetooth beacon. onCreate gets a
 * CorebluiBeaconConfiguration for the device passed in the arguments and starts connecting. The
 * configuration object then reports back through the CallBack methods, which record the connection
 * state in STATE and fill the form fields. On Apply, the listeners set up in onStart check every
 * field against STATE and the allowed ranges, build one CorebluiBeaconCharacteristic and write it.
 * A progress dialog stays up until onCharacteristicsWrite or onError closes it and turns the
 * controls back on.
 */
package com.veltafen.beaconmanager.Fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothDevice;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.veltafen.beaconmanager.Misc.Utils;
import com.veltafen.beaconmanager.R;

import veltafen.SDK.Configuration.CharacteristicsResponce;
import veltafen.SDK.Configuration.CorebluiBeaconCharacteristic;
import veltafen.SDK.Configuration.CorebluiBeaconConfiguration;

import java.util.ArrayList;
import java.util.UUID;

/**
 * Passed as the callback to CorebluiBeaconConfiguration.getInstance, so the connection and
 * read/write results arrive through the overridden methods below.
 */
public class iBeaconConfigurationFragment extends Fragment implements CorebluiBeaconConfiguration.CallBack {
    private ImageView Apply;
    private ImageView Cancel;
    private TextView CalabritedRssi;
    private Button LED;
    private Button Buzzer;
    private EditText Major, Minor;
    private EditText ConnectTimeout, Interval, UserSpace;
    private Spinner txSpinner;
    private TextView HardwareType_tv;
    private TextView Firmware_tv;
    private TextView BatteryVoltage_tv;
    private ImageView Status;
    private CheckBox AlwaysConnectableC;
    /**
     * Status icons: CONNECTING while a connect is pending, CONNECTED once connected, and CONNECT
     * when a tap on the icon is needed to try again.
     */
    private Drawable CONNECTING;
    private Drawable CONNECTED;
    private Drawable CONNECT;
    /**
     * Last state from onStateChanged. It starts at 0, and Apply, Buzzer and LED act only while it
     * equals STATE_CONNECTED.
     */
    private int STATE;
    private CorebluiBeaconConfiguration miBeaconConfiguration;
    private ArrayAdapter<String> Txpoweradapter;
    private final String TAG = this.getClass().getSimpleName();
    private final String MajorMinorError = "Value must be between 0 - 65535";
    private final String IntervalError = "Value must be between 1 to 10.2";
    private final String UuidError = "Invalid UUID";
    private final String INVALID_TIMEOUT_VALUE = "Values must be between 1 to 254";
    private final String INVALID_RSSI_ERROR = "Invalid rssi value";
    private final String UuidError2 = "UUID must be in xxxxxxxx-xxxx-xxxx-xxxx-xxxxxxxxxxxx format";
    /**
     * Not cancelable, so it stays up from the Apply write until onCharacteristicsWrite or error -2
     * or -3 dismisses it.
     */
    ProgressDialog loading;
    /**
     * While true, a disconnect starts a new connect on its own. When false, the user must tap the
     * status icon.
     */
    private boolean ConnectableBeacon = true;
    private int connect_attempts = 0;

    @ Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Portrait is forced before the layout is inflated.
        getActivity().setRequestedOrientation(
                ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        View v = getLayoutView(inflater, container);
        Major = (EditText) v.findViewById(R.id.Major);
        Minor = (EditText) v.findViewById(R.id.Minor);
        // The connect-timeout field uses the view with id RSSI. The calibrated RSSI is shown in
        // RSSI2.
        ConnectTimeout = (EditText) v.findViewById(R.id.RSSI);
        txSpinner = (Spinner) v.findViewById(R.id.txSpinner);
        Interval = (EditText) v.findViewById(R.id.Interval);
        UserSpace = (EditText) v.findViewById(R.id.UserSpace);

        // Must run after UserSpace is found, since it attaches the dash-inserting watcher to that
        // field.
        formatUUID();
        // 36 is the length of a UUID written as 32 hex digits plus four dashes, and Apply rejects
        // any other length.
        UserSpace.setFilters(new InputFilter[]{Utils.getHexInputFilter(),
                new InputFilter.LengthFilter(36)});
        Apply = (ImageView) v.findViewById(R.id.applyB);
        Cancel = (ImageView) v.findViewById(R.id.cancelB);
        Status = (ImageView) v.findViewById(R.id.c_status);
        CalabritedRssi = (TextView) v.findViewById(R.id.RSSI2);
        Buzzer = (Button) v.findViewById(R.id.Buzzer);
        LED = (Button) v.findViewById(R.id.Led_B);

        HardwareType_tv = (TextView) v.findViewById(R.id.HardwareType);
        Firmware_tv = (TextView) v.findViewById(R.id.Firmware);
        BatteryVoltage_tv = (TextView) v.findViewById(R.id.BatteryVoltage);
        AlwaysConnectableC = (CheckBox) v.findViewById(R.id.AlwaysConnectable);
        // Bundle.getDouble gives 0.0 when the key is absent, so the label then reads "0.0V".
        BatteryVoltage_tv.setText(getArguments().getDouble(
                "BATTERY_KEY")
                + "V");
        loading = new ProgressDialog(getActivity());
        loading.setTitle("Configuring Tag");
        loading.setMessage("Please Wait..");
        loading.setCancelable(false);

        CONNECTING = getResources().getDrawable(R.drawable.connecting);
        CONNECTED = getResources().getDrawable(R.drawable.connected);
        CONNECT = getResources().getDrawable(R.drawable.connect);

        // The connect was already started in onCreate, so the icon starts in the connecting state
        // and ignores taps.
        Status.setClickable(false);
        Status.setImageDrawable(CONNECTING);
        return v;
    }

    @ Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getActivity().setTitle("Configuration");
        BluetoothDevice bd = (BluetoothDevice) getArguments().getParcelable("BD_KEY");
        miBeaconConfiguration = CorebluiBeaconConfiguration.getInstance(
                getActivity(), bd, this);
        // The connection starts before onCreateView, so callbacks that touch the views assume the
        // layout already exists by then.
        miBeaconConfiguration.connect();
        hideKeyboard(getActivity());
    }

    @ Override
    public void onStart() {
        super.onStart();

        // Fields are checked in a fixed order: major, minor, timeout, interval, UUID, RSSI. The
        // first failure puts an error on its field and returns without writing.
        Apply.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (STATE == CorebluiBeaconConfiguration.STATE_CONNECTED) {
                    int major;
                    float interval;
                    int connectTimeout = 0;
                    boolean timeout_invalid = false;
                    String value = Major.getText().toString();
                    // An empty field becomes -1, which the range check below rejects.
                    major = value.equals("") ? -1 : Integer
                            .parseInt(value);
                    value = Minor.getText().toString();
                    int minor = value.equals("") ? -1 : Integer
                            .parseInt(value);
                    if (AlwaysConnectableC.isChecked()) {
                        // 0xFF stands for always connectable. onConnectTimeoutReady reads the same
                        // value back as a checked box.
                        connectTimeout = 0xFF;
                        timeout_invalid = false;
                    } else {
                        if (ConnectTimeout.getText().toString().equals("")) {
                            timeout_invalid = true;
                        } else {
                            // Set before parsing, so a NumberFormatException leaves the timeout
                            // marked invalid.
                            timeout_invalid = true;
                            try {
                                connectTimeout = Integer
                                        .parseInt(ConnectTimeout
                                                .getText().toString());
                                timeout_invalid = false;
                            } catch (NumberFormatException e) {
                                connectTimeout = 0;
                            }
                            // The accepted range is 1 to 254. For example, "255" parses but is
                            // rejected, and "0" is rejected too.
                            if (connectTimeout <= 0 || connectTimeout > 0xFE)
                                timeout_invalid = true;
                        }
                    }

                    value = Interval.getText().toString();
                    interval = value.equals("") ? -1 : Float
                            .parseFloat(value);
                    if (major < 0 || major > 65535) {
                        Major.setError(MajorMinorError);
                        return;
                    }
                    if (minor < 0 || minor > 65535) {
                        Minor.setError(MajorMinorError);
                        return;
                    }
                    if (timeout_invalid) {
                        ConnectTimeout.setError(INVALID_TIMEOUT_VALUE);
                        return;
                    }
                    // The range checked here is 0.1 to 10.2 inclusive, and an empty field (-1)
                    // fails it.
                    if (interval < 0.1 || interval > 10.2) {
                        Interval.setError(IntervalError);
                        return;
                    }
                    UUID uuid;
                    try {
                        value = UserSpace.getText().toString();
                        // The length is checked before parsing, so a short or overlong string gets
                        // the format message rather than UuidError.
                        if (value.length() != 36) {
                            UserSpace.setError(UuidError2);
                            enableControls(true);
                            return;
                        }
                        uuid = UUID.fromString(value);

                    } catch (Exception e) {
                        if (e instanceof NullPointerException)
                            UserSpace.setError("UUID cant be empty");
                        else if (e instanceof IllegalArgumentException)
                            UserSpace.setError(UuidError);
                        enableControls(true);
                        return;
                    }
                    int rssi;
                    try {
                        // The value comes from the field that onRssiReady fills, and text that is
                        // not a number blocks the write.
                        rssi = Integer.parseInt(CalabritedRssi.getText()
                                .toString());
                    } catch (NumberFormatException e) {
                        CalabritedRssi.setError(INVALID_RSSI_ERROR);
                        return;
                    }

                    // Controls stay disabled until the write result or an error turns them back
                    // on.
                    enableControls(false);
                    CorebluiBeaconCharacteristic characteristic = new CorebluiBeaconCharacteristic(
                            major, minor, rssi, uuid,
                            getTxPowerToWrite(), interval, connectTimeout);
                    miBeaconConfiguration
                            .setiBeaconCharacteristic(characteristic);
                    loading.show();
                    hideKeyboard(getActivity());

                } else {
                    showToast("Device not connected");
                    enableControls(true);
                }
            }
        });

        Cancel.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                getActivity().finish();
            }
        });
        AlwaysConnectableC
                .setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    public void onCheckedChanged(CompoundButton btn,
                                                 boolean value) {
                        ConnectTimeout.setEnabled(!value);
                    }
                });
        // Manual reconnect. onStateChanged makes the icon clickable only after auto-reconnect has
        // been turned off.
        Status.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Status.setImageDrawable(CONNECTING);
                Status.setClickable(false);
                miBeaconConfiguration.connect();
            }
        });
        Buzzer.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (STATE == CorebluiBeaconConfiguration.STATE_CONNECTED) {
                    miBeaconConfiguration.TurnOnBuzzer();
                } else
                    showToast("Device not connected");
            }
        });
        LED.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (STATE == CorebluiBeaconConfiguration.STATE_CONNECTED) {
                    miBeaconConfiguration.TurnOnLED();
                } else {
                    showToast("Device not connected");
                    enableControls(true);
                }
            }
        });
    }

    @ Override
    public void onDestroy() {
        super.onDestroy();
        // Hands cleanup to the configuration object when the fragment is destroyed.
        miBeaconConfiguration.onDestroy();
    }

    /**
     * STATE_CONNECTING only updates STATE. Connected shows the connected icon. Disconnected either
     * reconnects at once or, with auto-reconnect off, shows a clickable CONNECT icon. Any other
     * state only updates STATE.
     */
    public void onStateChanged(int new_state) {
        Log.i(TAG, "State=" + new_state);
        STATE = new_state;
        if (new_state == CorebluiBeaconConfiguration.STATE_CONNECTED) {
            ConnectableBeacon = true;
            Status.setImageDrawable(CONNECTED);
            Status.setClickable(false);
        } else if (new_state != CorebluiBeaconConfiguration.STATE_CONNECTING) {
            if (new_state == CorebluiBeaconConfiguration.STATE_DISCONNECTED) {
                if (ConnectableBeacon) {
                    Status.setImageDrawable(CONNECTING);
                    Status.setClickable(false);
                    miBeaconConfiguration.connect();
                } else {
                    Status.setImageDrawable(CONNECT);
                    Status.setClickable(true);
                }
                // Example: starting from true and 0, the first disconnect reconnects and the count
                // becomes 1. The second disconnect reconnects, the count passes 1, it resets to 0
                // and auto-reconnect turns off. From the third disconnect on, the CONNECT icon
                // becomes clickable and waits for a tap. Reaching STATE_CONNECTED turns
                // auto-reconnect back on but leaves the count as it is.
                connect_attempts++;
                if (connect_attempts > 1) {
                    connect_attempts = 0;
                    ConnectableBeacon = false;
                }
            }
        }
    }

    public void onUuidReady(String value) {
        Log.i(TAG, "UUID=" + value);
        UserSpace.setText(value);
    }

    /**
     * The value is a 1-based index into the tx power list, not a dBm number.
     */
    public void onTxPowerReady(int dbval) {
        Log.i(TAG, "txPower=" + dbval);
        updateTxSpinner(dbval);
    }

    public void onMajorMinorReady(int major, int minor) {
        Log.i(TAG, "Major=" + major + "  Minor=" + minor);
        Major.setText(major + "");
        Minor.setText(minor + "");
    }

    public void onIntervalReady(float value) {
        Log.i(TAG, "Interval=" + value);
        Interval.setText(value + "");
    }

    public void onConnectTimeoutReady(int value) {
        Log.i(TAG, "ConnectTimeou=" + value);
        // 0xFF means always connectable. The text field is left untouched in that case and only
        // disabled.
        if (value == 0xFF) {
            AlwaysConnectableC.setChecked(true);
            ConnectTimeout.setEnabled(false);
        } else {
            ConnectTimeout.setText(value + "");
            AlwaysConnectableC.setChecked(false);
        }
    }

    public void onTagInfoReady(CorebluiBeaconConfiguration.TagInfo ti) {
        Firmware_tv.setText(ti.getTagVersion());
        // The text is built as "version R revision". updateTxSpinner later reads the part before
        // the space to pick a tx list, so the list depends on whether tag info arrived first.
        HardwareType_tv.setText(ti.getHardwareVersion() + " R"
                + ti.getHardwareRevision());
    }

    public void onFirmwareUpdateAvailable(String checksum, String url) {

    }

    public void onRssiReady(int rssi) {
        CalabritedRssi.setText(rssi + "");
    }

    public void onCharacteristicsWrite(CharacteristicsResponce cs) {
        final String result;
        if (cs.getWriteResponce() == CharacteristicsResponce.WRITE_OK) {
            Log.i(TAG, "WRITE_OK");
            result = "Configuration Sucessful";
        } else {
            Log.i(TAG, "WRITE ! OK");
            result = "Configuration Failed!";
        }
        // The dialog, the toast and the control changes are posted to the UI thread.
        getActivity().runOnUiThread(new Runnable() {
            public void run() {
                Log.i(TAG, "dismiss");
                // The dismiss is posted 50 ms later, after the result dialog is created.
                dismissLoadingDelayed(50);
                ShowDialog(result);
                enableControls(true);
            }
        });

    }

    public void onUartRead(byte[] data) {

    }

    public void onUartWrite(byte[] data) {

    }

    /**
     * -2 (busy) and -3 (connection error) close the progress dialog and turn the controls back on.
     * -1 (not supported) only shows a toast. Any other code is ignored.
     */
    public void onError(int e) {
        switch (e) {
            case -2:
                showToast("Device busy please try again");
                dismissLoadingDelayed(50);
                enableControls(true);
                break;
            case -1:
                showToast("Error:Device not supported");
                break;
            case -3:
                showToast("Connection Error...");
                dismissLoadingDelayed(50);
                enableControls(true);
                break;
        }
    }

    /**
     * The dialog is dismissed on the UI thread, whichever thread reports the result or the error.
     */
    private void dismissLoadingDelayed(int delay) {
        new Handler(android.os.Looper.getMainLooper()).postDelayed(new Runnable() {
            public void run() {
                loading.dismiss();
            }
        }, delay);
    }

    private void ShowDialog(String msg) {
        AlertDialog.Builder a = new AlertDialog.Builder(getActivity());
        a.setTitle("Write Responce");
        a.setMessage(msg);
        // The OK button has an empty handler, so clicking it only closes the dialog.
        a.setNegativeButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        a.create().show();

    }

    /**
     * Posted to the UI thread so callbacks from any thread can call it.
     */
    private void showToast(final String msg) {
        getActivity().runOnUiThread(new Runnable() {
            public void run() {
                Toast.makeText(getActivity(), msg, Toast.LENGTH_SHORT)
                        .show();
            }
        });
    }

    /**
     * The list always has eight entries, and value picks entry value - 1. For example, value 3
     * gives "-3 dBm" on hardware 28.0 to 28.3 and "-4 dBm" on anything else. The adapter is built
     * only on the first call, so later calls keep the first list and only change the selection.
     */
    private void updateTxSpinner(int value) {
        ArrayList<String> txpowerValues;
        txpowerValues = new ArrayList<String>();
        // The placeholder "---" reads as 0, which picks the second list. Tag info shows the
        // version and its revision, "3.30 R1": the version is the part before the space.
        float hardwareType = HardwareType_tv.getText().toString()
                .equals("---") ? 0 : Float.parseFloat(HardwareType_tv
                .getText().toString().split(" ")[0]);
        txpowerValues.add("4 dBm");
        txpowerValues.add("0 dBm");
        if ((hardwareType >= 28.0) && (hardwareType <= 28.3)) {
            txpowerValues.add("-3 dBm");
            txpowerValues.add("-9 dBm");
            txpowerValues.add("-12 dBm");
            txpowerValues.add("-15 dBm");
            txpowerValues.add("-18 dBm");
            txpowerValues.add("-21 dBm");
        } else {
            txpowerValues.add("-4 dBm");
            txpowerValues.add("-8 dBm");
            txpowerValues.add("-12 dBm");
            txpowerValues.add("-16 dBm");
            txpowerValues.add("-20 dBm");
            txpowerValues.add("-40 dBm");
        }

        if (Txpoweradapter == null) {
            Txpoweradapter = new ArrayAdapter<String>(getActivity(),
                    android.R.layout.simple_spinner_item, txpowerValues);
            txSpinner.setAdapter(Txpoweradapter);
        }
        // value must be 1 to 8 for get to return an entry.
        setSpinText(txSpinner, txpowerValues.get(value - 1));
    }

    /**
     * Linear search over the adapter text. If nothing matches, the selection is unchanged. If
     * several entries match, the last one stays selected.
     */
    private void setSpinText(Spinner spin, String text) {
        for (int i = 0; i < spin.getAdapter().getCount(); i++) {
            if (spin.getAdapter().getItem(i).toString()
                    .equals(text)) {
                spin.setSelection(i);
            }
        }
    }

    /**
     * The number before the space is used: "-12 dBm" gives -12, which Utils.dbtoINT then converts
     * before the write.
     */
    private int getTxPowerToWrite() {
        return Utils.dbtoINT(Integer.parseInt(txSpinner.getSelectedItem()
                .toString().split(" ")[0]));
    }

    /**
     * If an EditText has focus, its keyboard is hidden directly. Otherwise the window is set so
     * the keyboard stays hidden, which covers onCreate, when no view has focus yet.
     */
    void hideKeyboard(Activity activity) {
        InputMethodManager imm = (InputMethodManager) activity
                .getSystemService(Activity.INPUT_METHOD_SERVICE);
        View focusedView = activity.getCurrentFocus();
        if (focusedView != null && focusedView.getWindowToken() != null
                && EditText.class.isAssignableFrom(focusedView.getClass())) {
            imm.hideSoftInputFromWindow(focusedView.getWindowToken(), 0);
        } else {
            activity.getWindow().setSoftInputMode(
                    WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        }
    }

    /**
     * Changes only whether Apply is clickable. The other controls are left as they are.
     */
    void enableApply(boolean val) {
        Apply.setClickable(val);
    }

    /**
     * Posted to the UI thread because it is called from Bluetooth callbacks. LED and Buzzer are
     * also disabled visually, while Apply and Cancel only stop being clickable. The status icon is
     * not changed.
     */
    void enableControls(final boolean enable) {
        getActivity().runOnUiThread(new Runnable() {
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

    /**
     * Screens at DENSITY_XHIGH (320 dpi) or above get the configuration_320_480 layout, and all
     * others get configuration_160_240.
     */
    private View getLayoutView(LayoutInflater inflater,
                               ViewGroup container) {
        DisplayMetrics dm = getResources().getDisplayMetrics();
        return dm.densityDpi >= DisplayMetrics.DENSITY_XHIGH ? inflater.inflate(
                R.layout.configuration_320_480, container, false) : inflater
                .inflate(R.layout.configuration_160_240, container,
                        false);
    }

    /**
     * A dash is added only when the text grows to a length of 8, 13, 18 or 23, which is where the
     * canonical UUID form has its dashes. Typing the eighth hex digit makes the length 8, the dash
     * makes it 9, and that append triggers this watcher once more without adding a second dash.
     * Deleting never adds a dash because the length shrinks. A paste that skips past these lengths
     * gets no dash.
     */
    private void formatUUID() {
        UserSpace.addTextChangedListener(new TextWatcher() {
            int prevL = 0;
            public void afterTextChanged(Editable s) {
                if (s.length() > prevL) {
                    if (s.length() == 8 || s.length() == 13
                            || s.length() == 18 || s.length() == 23) {

                        s.append("-");
                    }
                }
                // prevL is updated after the possible append, so the next change is compared with
                // the length that includes the dash.
                prevL = s.length();
            }

            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {
            }
        });
    }
}
