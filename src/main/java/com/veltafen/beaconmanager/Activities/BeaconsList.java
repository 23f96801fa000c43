/*
 * Runs the beacon scanning screen. It picks one of two list fragments from a launch extra, starts
 * and stops scans from a toolbar item, follows Bluetooth state, and collects filter and sort
 * choices that it passes on to the fragment. The filter dialog reads a map keyed by filter type,
 * and its apply button pushes Filter objects into an AppliedFilterAdapter whose listener updates
 * the hint, the filter icon and the fragment. Bluetooth state broadcasts reach the current
 * fragment through a receiver registered in onCreate and unregistered in onDestroy. The scan
 * item's title doubles as the scan state, so each path that starts or stops a scan also resets
 * that title.
 */
package com.veltafen.beaconmanager.Activities;

import android.app.Fragment;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.veltafen.beaconmanager.CurrentUser.UserDetailsHelper;
import com.veltafen.beaconmanager.Fragments.AllBeacons;
import com.veltafen.beaconmanager.Fragments.AlliBeacons;
import com.veltafen.beaconmanager.Fragments.RssiAverage;
import com.veltafen.beaconmanager.Fragments.TagsBaseFragment;
import com.veltafen.beaconmanager.ListAdapters.AppliedFilterAdapter;
import com.veltafen.beaconmanager.ListAdapters.SortAdapter;
import com.veltafen.beaconmanager.Misc.CommonVariables;
import com.veltafen.beaconmanager.Misc.Logger;
import com.veltafen.beaconmanager.Misc.Utils;
import com.veltafen.beaconmanager.R;
import com.veltafen.beaconmanager.basicutils.BasicUtils;
import com.veltafen.beaconmanager.basicutils.SimpleAlertDialog;
import com.jess.ui.TwoWayGridView;
import com.wang.avi.AVLoadingIndicatorView;

import veltafen.SDK.VeltafenDevice.VeltafenDeviceManager;

import java.util.LinkedList;
import java.util.Map;
import java.util.UUID;

/**
 * Most scanning methods cast the fragment field to AllBeacons or AlliBeacons according to
 * VELTAFEN_TAGS_ONLY. The fragment held here must therefore match that flag whenever those methods
 * run.
 */
public class BeaconsList extends AppCompatActivity {

    /**
     * Read from the "Btype" launch extra. False selects AllBeacons and true selects AlliBeacons.
     * The start, stop and Bluetooth-off paths use it to choose which cast to apply to the
     * fragment.
     */
    private boolean VELTAFEN_TAGS_ONLY;
    private AVLoadingIndicatorView mProgressBar;
    private Fragment fragment;
    /**
     * Titles of the scan toolbar item. onOptionsItemSelected compares the current title with
     * StartTitle to decide whether a tap starts or stops scanning.
     */
    private String StartTitle, StopTitle;
    private Spinner niceSpinner;
    /**
     * scanButtons is shown while Bluetooth is on, and enableBleView offers to turn it on while it
     * is off. enableBlingView is shown while Bluetooth is turning on, and the other two views are
     * hidden then.
     */
    private View rootView, enableBleView, scanButtons, enableBlingView;

    private EditText macFilter;
    private CheckBox MacFilterChkBox;

    /**
     * These menu items exist only after onCreateOptionsMenu has run, which is why several methods
     * check them for null before use.
     */
    private MenuItem ScanButton, login, ChangePassword, testButton;

    /**
     * Grid of applied filters. filterHint is visible only when that list is empty, and openFilter
     * switches between a filled and an empty filter icon on the same rule.
     */
    private TwoWayGridView AppliedFilterView;
    AppliedFilterAdapter filterAdapter;
    TextView filterHint;
    private ImageView openFilter;

    /**
     * Request codes passed to startActivityForResult and matched again in onActivityResult.
     */
    public static final int CODE_LOGIN = 11;
    public static final int CODE_CHANGE_PASWORD = 12;

    final Handler mHandler = new Handler();

    /**
     * One applied filter: a type and a string value whose format depends on that type. MAJOR and
     * MINOR hold "low,high". RSSI holds a negative dBm integer. MAC, UUID and FIRMWARE hold the
     * text as entered, and the checkbox flag types hold an empty string.
     */
    public static class Filter {
        public Filter(FilterType type, String Value) {
            this.type = type;
            this.Value = Value;
        }

        public FilterType type;
        public String Value;
        public Object obj;
    }

    /**
     * Adds a filter to the applied list directly, without the range and UUID checks that the
     * dialog's apply button performs.
     */
    public void addFilter(Filter f) {
        filterAdapter.add(f);
    }

    /**
     * Each constant overrides toString to return a label rather than its constant name. For
     * example, EDDYSTONE gives "Eddystone TLM" and BUTTON gives "ButtonFlag".
     */
    public enum FilterType {
        UUID {
            @Override
            public String toString() {
                return "UUID";
            }
        },
        MAC {
            @Override
            public String toString() {
                return "MAC";
            }
        },
        MAJOR {
            @Override
            public String toString() {
                return "Major";
            }
        },
        MINOR {
            @Override
            public String toString() {
                return "Minor";
            }
        },
        RSSI {
            @Override
            public String toString() {
                return "RSSI";
            }
        },
        VELTAFEN {
            @Override
            public String toString() {
                return "VeltaFen";
            }
        },
        SERVICE {
            @Override
            public String toString() {
                return "Service";
            }
        },
        cBEACON {
            @Override
            public String toString() {
                return "Cbeacon";
            }
        },
        EDDYSTONE {
            @Override
            public String toString() {
                return "Eddystone TLM";
            }
        },
        BUTTON {
            @Override
            public String toString() {
                return "ButtonFlag";
            }
        },
        MOVEMENT {
            @Override
            public String toString() {
                return "MovementFlag";
            }
        }, FIRMWARE {
            @Override
            public String toString() {
                return "Firmware";
            }
        },
    }

    /**
     * Builds the filter dialog and pre-fills it from selFilters. On apply it clears selFilters and
     * calls add or remove on filterAdapter for each filter type, based on the dialog's fields.
     * Both callers pass filterAdapter.getMap().
     */
    private void showFilterDialog(final Map<FilterType, Filter> selFilters) {
        final SimpleAlertDialog filter_dialog = new SimpleAlertDialog(this, R.layout.filter_dialog, Window.FEATURE_NO_TITLE);

        final CheckBox coreblutags = (CheckBox) filter_dialog.getView(R.id.filter_coreblutags);
        final CheckBox services = (CheckBox) filter_dialog.getView(R.id.filter_Service);
        final CheckBox cbeacon = (CheckBox) filter_dialog.getView(R.id.filter_cBeacon);
        final CheckBox edd = (CheckBox) filter_dialog.getView(R.id.filter_Eddy);

        LinearLayout SOSlayout = ((LinearLayout) filter_dialog.getView(R.id.sosFlagLayout));
        LinearLayout motLayout = ((LinearLayout) filter_dialog.getView(R.id.motionLayout));
        final CheckBox SOSflag = (CheckBox) filter_dialog.getView(R.id.filter_sos);
        final CheckBox motDetect = (CheckBox) filter_dialog.getView(R.id.filter_motion);

        // This local macFilter shadows the activity field of the same name, so inside the dialog
        // it means the dialog's MAC field.
        final EditText macFilter = (EditText) filter_dialog.getView(R.id.filter_mc_value);
        final EditText majorStart = (EditText) filter_dialog.getView(R.id.filter_major_start);
        final EditText majorEnd = (EditText) filter_dialog.getView(R.id.filter_major_end);
        final EditText minorStart = (EditText) filter_dialog.getView(R.id.filter_minor_start);
        final EditText minorEnd = (EditText) filter_dialog.getView(R.id.filter_minor_end);
        final EditText uuidfilter = (EditText) filter_dialog.getView(R.id.filter_uuid_value);
        final EditText firmware = (EditText) filter_dialog.getView(R.id.filter_firmware);
        // With the AllBeacons fragment, only the MAC, RSSI and checkbox filters are offered. The
        // UUID, major, minor and firmware rows are hidden.
        if (fragment instanceof AllBeacons) {
            filter_dialog.getView(R.id.uuidFilterView).setVisibility(View.GONE);
            filter_dialog.getView(R.id.majorFilterView).setVisibility(View.GONE);
            filter_dialog.getView(R.id.minorFilterView).setVisibility(View.GONE);
            filter_dialog.getView(R.id.firmwareFilterView).setVisibility(View.GONE);
        }

        ((TextView) filter_dialog.getView(R.id.header_text)).setText("Select Filters");
        ((ImageView) filter_dialog.getView(R.id.header_image)).setImageResource(R.drawable.filled_filter);
        filter_dialog.getView(R.id.filter_dialog_header).setBackgroundResource(R.drawable.dialog_bg);

        SeekBar rssi = ((SeekBar) filter_dialog.getView(R.id.seekBar_rssi));
        final TextView rssi_text = ((TextView) filter_dialog.getView(R.id.seekbar_rssi_value));
        // A maximum of 110 gives 111 steps, one for each dBm from -10 to -120.
        rssi.setMax(110);
        // With no RSSI filter, the bar starts at its far end, -120 dBm. The tag must be set here
        // because the apply handler casts it to int, and the value -120 is what it reads as "no
        // RSSI limit".
        if (!selFilters.containsKey(FilterType.RSSI)) {
            rssi_text.setTag(-120);
            rssi_text.setText("-120 dbm");
            rssi.setProgress(110);
        }
        // Length 36 fits the 8-4-4-4-12 layout with its four dashes.
        uuidfilter.setFilters(new InputFilter[]{Utils.getHexInputFilter(), new InputFilter.LengthFilter(36)});
        uuidfilter.addTextChangedListener(new TextWatcher() {
            // plength holds the previous length, so dashes are added only while the text grows.
            // Deleting back past a dash does not add it again.
            int plength = 0;

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                if (s.length() > plength) {
                    // Appending at lengths 8, 13, 18 and 23 puts dashes after each group. The
                    // append re-enters afterTextChanged with length 9, 14, 19 or 24, none of which
                    // is in the list, so it goes no deeper.
                    if (s.length() == 8 || s.length() == 13 || s.length() == 18 || s.length() == 23) {
                        s.append("-");
                    }
                }
                plength = s.length();
            }
        });
        // 17 characters fits six two-digit groups plus five colons.
        macFilter.setFilters(new InputFilter[]{Utils.getHexInputFilter(), new InputFilter.LengthFilter(17)});
        macFilter.addTextChangedListener(new TextWatcher() {
            int plength = 0;

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                if (s.length() > plength) {
                    // Colons after lengths 2, 5, 8, 11 and 14 build AA:BB:CC:DD:EE:FF as the
                    // twelve digits are typed. As with the UUID field, the re-entrant call sees a
                    // length not in the list.
                    if (s.length() == 2 || s.length() == 5 || s.length() == 8 || s.length() == 11 || s.length() == 14) {
                        s.append(":");
                    }
                }
                plength = s.length();
            }
        });

        // These remove buttons start hidden and are shown by the pre-fill loop only for filters
        // already applied. Each one clears its field or fields and hides itself, so the apply
        // handler then sees the field empty.
        final View removeMac = filter_dialog.getView(R.id.remove_mac_filter);
        final View removeUUID = filter_dialog.getView(R.id.remove_uuid_filter);
        final View removeMajor = filter_dialog.getView(R.id.remove_major_filter);
        final View removeMinor = filter_dialog.getView(R.id.remove_minor_filter);
        final View removeFirmware = filter_dialog.getView(R.id.remove_firmware_filter);

        removeFirmware.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                firmware.setText("");
                v.setVisibility(View.GONE);
            }
        });
        removeMac.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                macFilter.setText("");
                v.setVisibility(View.GONE);
            }
        });
        removeUUID.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                uuidfilter.setText("");
                v.setVisibility(View.GONE);
            }
        });
        removeMajor.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                majorStart.setText("");
                majorEnd.setText("");
                v.setVisibility(View.GONE);
            }
        });
        removeMinor.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                minorStart.setText("");
                minorEnd.setText("");
                v.setVisibility(View.GONE);
            }
        });
        rssi.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // progress 0..110 maps to -10..-120 dBm
                int rssi_value = ((progress + 10) * -1);
                // The tag carries the number to the apply handler, and the label is display only.
                // Progress 40 gives -50, shown as "-50 dBm".
                rssi_text.setText(rssi_value + " dBm");
                rssi_text.setTag(rssi_value);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });
        // Pre-fills the dialog from the current filters. A range half stored as -1 is left blank.
        for (FilterType type : selFilters.keySet()) {
            switch (type) {
                case UUID:
                    uuidfilter.setText(selFilters.get(type).Value);
                    removeUUID.setVisibility(View.VISIBLE);
                    break;
                case MAC:
                    macFilter.setText(selFilters.get(type).Value);
                    removeMac.setVisibility(View.VISIBLE);
                    break;
                case MAJOR:
                    // split(",") on "low,high" yields two parts. The apply handler never stores a
                    // single number, so index 1 exists for values it wrote.
                    String[] majors = selFilters.get(type).Value.split(",");
                    if (Integer.parseInt(majors[0]) != -1) majorStart.setText(majors[0]);
                    if (Integer.parseInt(majors[1]) != -1) majorEnd.setText(majors[1]);
                    removeMajor.setVisibility(View.VISIBLE);
                    break;
                case MINOR:
                    String[] minors = selFilters.get(type).Value.split(",");
                    if (Integer.parseInt(minors[0]) != -1) minorStart.setText(minors[0]);
                    if (Integer.parseInt(minors[1]) != -1) minorEnd.setText(minors[1]);
                    removeMinor.setVisibility(View.VISIBLE);
                    break;
                case RSSI:
                    // Inverts the seek bar mapping. A stored -50 gives progress (-50 + 10) * -1 =
                    // 40, and the tag is set so that apply reads back the same value.
                    int rssi_value = Integer.parseInt(selFilters.get(type).Value);
                    rssi.setProgress(((rssi_value + 10) * -1));
                    rssi_text.setTag(rssi_value);
                    rssi_text.setText(rssi_value + " dbm");
                    break;
                case VELTAFEN:
                    coreblutags.setChecked(true);
                    break;
                case SERVICE:
                    services.setChecked(true);
                    break;
                case cBEACON:
                    cbeacon.setChecked(true);
                    break;
                case EDDYSTONE:
                    edd.setChecked(true);
                    break;
                case BUTTON:
                    SOSflag.setChecked(true);
                    break;
                case MOVEMENT:
                    motDetect.setChecked(true);
                    break;
                case FIRMWARE:
                    firmware.setText(selFilters.get(type).Value);
                    removeFirmware.setVisibility(View.VISIBLE);
                    break;
            }
        }
        filter_dialog.getView(R.id.cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                filter_dialog.dismiss();
            }
        });

        filter_dialog.getView(R.id.apply_filters).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Empties the map passed in before the calls below add or remove each type on
                // filterAdapter.
                selFilters.clear();

                String start_str = majorStart.getText().toString();
                // An empty field becomes -1, which marks that end of the range as unset.
                final int start = start_str.equals("") ? -1 : Integer.parseInt(start_str);
                start_str = majorEnd.getText().toString();
                final int end = start_str.equals("") ? -1 : Integer.parseInt(start_str);
                start_str = minorStart.getText().toString();
                final int s_min = start_str.equals("") ? -1 : Integer.parseInt(start_str);
                start_str = minorEnd.getText().toString();
                final int e_min = start_str.equals("") ? -1 : Integer.parseInt(start_str);
                // The tag is always an int at this point. It is set to -120 when no RSSI filter
                // existed, and otherwise by the pre-fill loop or the seek bar listener.
                final int rssi = (int) rssi_text.getTag();

                // -120 dBm, the bar's far end, means no RSSI limit, so any RSSI filter is removed.
                if (rssi != -120) {
                    filterAdapter.add(new Filter(FilterType.RSSI, rssi + ""));
                } else {
                    filterAdapter.remove(FilterType.RSSI);
                }
                String MAC = macFilter.getText().toString();
                if (!MAC.equals("")) {
                    filterAdapter.add(new Filter(FilterType.MAC, MAC));
                }

                // Bounds are checked against 0 to 65535, the 16-bit range. A value of -1 passes as
                // the unset marker. Each failure sets an error on its field and returns, which
                // leaves the dialog open.
                if ((start != -1 && start < 0) || start > 65535) {
                    majorStart.setError("Value must be between 0 - 65535");
                    return;
                } else if ((end != -1 && end < 0) || end > 65535) {
                    majorEnd.setError("Value must be between 0 - 65535");
                    return;
                } else if (start == -1 && end == -1) {
                    filterAdapter.remove(FilterType.MAJOR);
                } else {
                    // A single bound becomes a one-value range. A start of 100 with the end blank
                    // stores "100,100", and an end of 200 with the start blank stores "200,200".
                    // Both blank removes the filter.
                    int major1 = start == -1 ? end : start;
                    int major2 = end == -1 ? start : end;
                    filterAdapter.add(new Filter(FilterType.MAJOR, major1 + "," + major2));
                }

                if ((s_min != -1 && s_min < 0) || s_min > 65535) {
                    minorStart.setError("Value must be between 0 - 65535");
                    return;
                } else if ((e_min != -1 && e_min < 0) || e_min > 65535) {
                    minorEnd.setError("Value must be between 0 - 65535");
                    return;
                } else if (s_min == -1 && e_min == -1) {
                    filterAdapter.remove(FilterType.MINOR);
                } else {
                    // Same rule as for major: the missing end takes the value of the present one.
                    int minor1 = s_min == -1 ? e_min : s_min;
                    int minor2 = e_min == -1 ? s_min : e_min;
                    filterAdapter.add(new Filter(FilterType.MINOR, minor1 + "," + minor2));
                }

                // A full 36-character value goes through UUID.fromString and is stored in that
                // UUID's toString form. A parse failure throws IllegalArgumentException, which
                // ends the apply with an error on the field. A shorter, partial value is stored
                // exactly as typed.
                try {
                    String uuid = uuidfilter.getText().toString();
                    if (!uuid.equals("")) {
                        if (uuid.length() == 36) {
                            UUID uuid1 = UUID.fromString(uuid);
                            filterAdapter.add(new Filter(FilterType.UUID, uuid1.toString()));
                        } else {
                            filterAdapter.add(new Filter(FilterType.UUID, uuid));

                        }
                    } else {
                        filterAdapter.remove(FilterType.UUID);
                    }
                } catch (Exception e) {
                    if (e instanceof NullPointerException) {
                        uuidfilter.setError("UUID cant be empty");
                    } else if (e instanceof IllegalArgumentException) {
                        uuidfilter.setError("");
                    }
                    return;
                }

                // The firmware text is stored as typed, and an empty field removes the filter.
                String fw = firmware.getText().toString();
                if (!fw.equals("")) {
                    filterAdapter.add(new Filter(FilterType.FIRMWARE, fw));
                } else {
                    filterAdapter.remove(FilterType.FIRMWARE);
                }

                // Each checkbox maps to one flag filter with an empty value. Checked adds it and
                // unchecked removes it.
                if (coreblutags.isChecked()) {
                    filterAdapter.add(new Filter(FilterType.VELTAFEN, ""));
                } else {
                    filterAdapter.remove(FilterType.VELTAFEN);
                }
                if (services.isChecked()) {
                    filterAdapter.add(new Filter(FilterType.SERVICE, ""));
                } else {
                    filterAdapter.remove(FilterType.SERVICE);
                }
                if (cbeacon.isChecked()) {
                    filterAdapter.add(new Filter(FilterType.cBEACON, ""));
                } else {
                    filterAdapter.remove(FilterType.cBEACON);
                }
                if (edd.isChecked()) {
                    filterAdapter.add(new Filter(FilterType.EDDYSTONE, ""));
                } else {
                    filterAdapter.remove(FilterType.EDDYSTONE);
                }
                if (SOSflag.isChecked()) {
                    filterAdapter.add(new Filter(FilterType.BUTTON, ""));
                } else {
                    filterAdapter.remove(FilterType.BUTTON);
                }
                if (motDetect.isChecked()) {
                    filterAdapter.add(new Filter(FilterType.MOVEMENT, ""));
                } else {
                    filterAdapter.remove(FilterType.MOVEMENT);
                }

                // Shows the hint only when no applied filters remain after the updates above.
                if (filterAdapter.getList().size() > 0) {
                    filterHint.setVisibility(View.GONE);
                } else {
                    filterHint.setVisibility(View.VISIBLE);
                }

                // Dismissal happens only after every check has passed. A validation return above
                // keeps the dialog open for correction.
                filter_dialog.dismiss();
            }
        });


        filter_dialog.show();


    }

    /**
     * Five sort positions for the AlliBeacons list: 0 none, 1 and 2 RSSI, 3 and 4 Minor, with
     * icons named decending, accending, accending and decending in that order. The fragment
     * receives only the position index, so items, icons and yellow icons must stay aligned by
     * index.
     */
    private void setupSortSpinnerIbeacons() {
        niceSpinner = (Spinner) findViewById(R.id.nice_spinner);
        String[] items = {"None", "RSSI", "RSSI", "Minor", "Minor"};
        int icons[] = {0, R.drawable.decending_sort, R.drawable.accending_sort, R.drawable.accending_sort, R.drawable.decending_sort};
        final SortAdapter sAdapter = new SortAdapter(getApplicationContext(), items, icons, new int[]{0, R.drawable.decending_sort_yl, R.drawable.accending_sort_yl, R.drawable.accending_sort_yl, R.drawable.decending_sort_yl});
        niceSpinner.setAdapter(sAdapter);
        niceSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> arg0, View arg1, int position, long id) {
                // A non-zero choice turns the spinner yellow to show that sorting is active, and 0
                // returns it to white. The selected view's text and icon are then blanked, so the
                // closed spinner shows only its background. Any exception, including a null view,
                // is caught and printed.
                try {
                    sAdapter.setSelected(position);
                    if (position != 0) {
                        niceSpinner.setBackgroundResource(R.drawable.sorting_options_yellow);
                    } else {
                        niceSpinner.setBackgroundResource(R.drawable.sorting_options_white);
                    }
                    ((TagsBaseFragment) fragment).onSortList(position);
                    ((TextView) arg1.findViewById(R.id.item)).setText("");
                    ((ImageView) arg1.findViewById(R.id.icon)).setImageDrawable(null);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {

            }
        });
    }

    /**
     * Three sort positions for the AllBeacons list: none, RSSI with the descending icon, and RSSI
     * with the ascending icon.
     */
    private void setupSortSpinnerAllBEacons() {
        niceSpinner = (Spinner) findViewById(R.id.nice_spinner);
        String[] items = {"None", "RSSI", "RSSI"};
        int icons[] = {0, R.drawable.decending_sort, R.drawable.accending_sort};
        final SortAdapter sAdapter = new SortAdapter(getApplicationContext(), items, icons, new int[]{0, R.drawable.decending_sort_yl, R.drawable.accending_sort_yl});
        niceSpinner.setAdapter(sAdapter);
        niceSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> arg0, View arg1, int position, long id) {
                // Same handling as the five-position spinner, but without the catch. The null
                // check below covers the restored-selection case instead.
                sAdapter.setSelected(position);
                if (position != 0) {
                    niceSpinner.setBackgroundResource(R.drawable.sorting_options_yellow);
                } else {
                    niceSpinner.setBackgroundResource(R.drawable.sorting_options_white);
                }
                ((TagsBaseFragment) fragment).onSortList(position);
                // a selection restored when the screen is made again comes before its view exists
                if (arg1 != null) {
                    ((TextView) arg1.findViewById(R.id.item)).setText("");
                    ((ImageView) arg1.findViewById(R.id.icon)).setImageDrawable(null);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {

            }
        });
    }

    /**
     * The null check covers calls made before the options menu has been created.
     */
    public void hideStartStop() {
        if (ScanButton != null)
            ScanButton.setVisible(false);
    }

    public void showStartStop() {
        if (ScanButton != null)
            ScanButton.setVisible(true);

    }

    /**
     * Receives a BluetoothAdapter state. STATE_OFF hides the scan controls, shows the enable
     * prompt once the fade-out finishes, stops the fragment's scan, and resets the title to
     * StartTitle so the next tap starts a scan. STATE_TURNING_OFF only logs, and other values do
     * nothing.
     */
    public void handleBleStateOnScanMode(int state) {

        switch (state) {
            case BluetoothAdapter.STATE_OFF: {
                Logger.LOG("BT_STATE", "STATE_OFF");
                scanButtons.setVisibility(View.GONE);
                Utils.fadeOutAndHideImage(scanButtons, new Runnable() {
                    @Override
                    public void run() {
                        enableBleView.setVisibility(View.VISIBLE);
                        enableBlingView.setVisibility(View.GONE);
                    }
                });
                // The cast follows VELTAFEN_TAGS_ONLY, so the fragment must be of the type that
                // flag selected.
                if (!VELTAFEN_TAGS_ONLY) {
                    ((AllBeacons) fragment).onStopScan();
                } else {
                    ((AlliBeacons) fragment).onStopScan();
                }
                // Unlike stopScanning, this branch uses ScanButton without a null check, so it
                // expects the menu to have been created.
                ScanButton.setTitle(StartTitle);
                mProgressBar.setVisibility(View.GONE);
            }
            break;
            // Turning on restores the scan controls but does not start a scan; the user still taps
            // the scan item.
            case BluetoothAdapter.STATE_ON: {
                Logger.LOG("BT_STATE", "STATE_ON");
                enableBleView.setVisibility(View.GONE);
                enableBlingView.setVisibility(View.GONE);
                scanButtons.setVisibility(View.VISIBLE);
            }
            break;
            case BluetoothAdapter.STATE_TURNING_ON: {

                Logger.LOG("BT_STATE", "STATE_TURNING_ON");
                enableBlingView.setVisibility(View.VISIBLE);
                enableBleView.setVisibility(View.GONE);

            }
            break;
            case BluetoothAdapter.STATE_TURNING_OFF: {
                Logger.LOG("BT_STATE", "STATE_TURNING_OFF");
            }
            break;
        }
    }

    public void setEnableBleViewVisiblity(int visiblity) {
        enableBleView.setVisibility(visiblity);
    }

    public void setEnablingBleViewVisiblity(int visiblity) {
        enableBlingView.setVisibility(visiblity);

    }

    /**
     * Replaces only the reference used by this activity and rebuilds the sort spinner for it.
     * AlliBeacons gets the five-position spinner, and any other fragment gets the three-position
     * one.
     */
    public void setCurrentFragment(Fragment _fragment) {
        fragment = _fragment;
        if (_fragment instanceof AlliBeacons) {
            setupSortSpinnerIbeacons();
        } else {
            setupSortSpinnerAllBEacons();
        }
    }

    /**
     * Undoes the receiver registration made in onCreate and stops any scan on the device manager.
     * mReceiver is a final field set at construction, so it is non-null here.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mReceiver != null) {
            this.unregisterReceiver(mReceiver);
        }
        VeltafenDeviceManager manager = VeltafenDeviceManager.getInstance(getApplicationContext());
        if (manager != null) {
            manager.stopScan();
        }
    }

    public void setFilterText(String text) {
        macFilter.setText(text);
    }

    public void setMacFilterCheck(boolean b) {
        MacFilterChkBox.setChecked(b);
    }

    /**
     * Every density leads to the same layout, so the density test does not change the result.
     */
    private int getLayoutID() {
        int densityDpi = this.getResources().getDisplayMetrics().densityDpi;
        if (densityDpi >= DisplayMetrics.DENSITY_XHIGH) {
        }
        return R.layout.activity_beaconlist_newfilters;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main, menu);
        // The scan item starts with StartTitle, which puts the scan toggle in its idle state.
        ScanButton = menu.findItem(R.id.toolbar_scan);
        testButton = menu.findItem(R.id.toolbar_start);
        ScanButton.setTitle(StartTitle);
        login = menu.findItem(R.id.toolbar_login);
        ChangePassword = menu.findItem(R.id.toolbar_change_pwd);
        // Login, change password and the test item start hidden. onActivityResult and logout later
        // control the change password item's visibility.
        login.setVisible(false);
        ChangePassword.setVisible(false);
        testButton.setVisible(false);
        // Debug builds drop bulk config unless it is enabled, and with the AllBeacons fragment
        // they also drop export. Log is dropped unless logging is enabled. Other builds remove all
        // three items.
        if (CommonVariables.BUILD_TYPE_DEBUG) {
            if (!CommonVariables.BUILD_BULK_CONFIG_ENABLED) {
                menu.removeItem(R.id.toolbar_BulkConfig);
            } else if (fragment instanceof AllBeacons) {
                menu.removeItem(R.id.toolbar_BulkConfig);
                menu.removeItem(R.id.toolbar_ExportList);
            }

            if (!CommonVariables.BUILD_LOG_ENABLED) {
                menu.removeItem(R.id.toolbar_log);
            }
        } else {
            menu.removeItem(R.id.toolbar_BulkConfig);
            menu.removeItem(R.id.toolbar_ExportList);
            menu.removeItem(R.id.toolbar_log);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Export, log, bulk config and login are forwarded to the fragment's
        // onSettingsItemSelected. super is called for every item once the switch ends.
        switch (item.getItemId()) {
            case R.id.toolbar_ExportList:
                ((TagsBaseFragment) fragment).onSettingsItemSelected(item);
                break;
            case R.id.toolbar_scan:
                // The title is the scan state. StartTitle means idle, so the tap starts a scan;
                // any other title stops it.
                if (item.getTitle().equals(StartTitle)) {
                    startScanning();
                } else {
                    stopScanning();
                }
                break;
            case R.id.toolbar_log:
                ((TagsBaseFragment) fragment).onSettingsItemSelected(item);
                break;
            case R.id.toolbar_BulkConfig:
                ((TagsBaseFragment) fragment).onSettingsItemSelected(item);
                break;
            case R.id.toolbar_login:
                ((TagsBaseFragment) fragment).onSettingsItemSelected(item);
                // A title starting with the toolbar_log_out string means a user is logged in,
                // because onActivityResult and LoginStatusUpdated build that title after a login.
                if (item.getTitle().toString().startsWith(getString(R.string.toolbar_log_out))) {
                    logout();
                } else {
                    login();
                }
                break;
            case R.id.toolbar_change_pwd:
                changePassword();

                break;
            case R.id.toolbar_start:
                ((AlliBeacons) fragment).refreshContent();
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Both this method and changePassword open LoginOrSignUpActivity. The action string selects
     * its mode, and the request code lets onActivityResult tell the two results apart.
     */
    private void login() {
        Intent i = new Intent(this, LoginOrSignUpActivity.class);
        i.setAction("LOGIN_ACTION");
        startActivityForResult(i, CODE_LOGIN);
    }

    private void changePassword() {
        Intent i = new Intent(this, LoginOrSignUpActivity.class);
        i.setAction("CHANGE_PASSWORD_ACTION");
        startActivityForResult(i, CODE_CHANGE_PASWORD);
    }

    /**
     * Saving null credentials removes the stored user. Hiding ChangePassword keeps to the rule in
     * onActivityResult that the item shows only while an access token exists.
     */
    private void logout() {
        login.setTitle(getString(R.string.toolbar_login));
        UserDetailsHelper.saveCredentials(null, null, null, getApplicationContext());
        ChangePassword.setVisible(false);
    }

    @Override
    public void onActivityResult(int requestcode, int result, Intent data) {
        // Change password visibility is set from the stored access token on every result, before
        // the request code is examined.
        String token = UserDetailsHelper.getUserDetails(getApplicationContext()).getAccessToken();
        if (token != null) {
            ChangePassword.setVisible(true);
        } else {
            ChangePassword.setVisible(false);
        }
        if (requestcode == CODE_LOGIN) {
            // A login counts as failed only when it was cancelled and no token is stored.
            // Otherwise the item title becomes the log-out label plus the user ID, and token is
            // reused to hold that ID.
            if (result == RESULT_CANCELED && token == null) {
                Utils.showToast(getApplicationContext(), "Login failed");
            } else {
                token = UserDetailsHelper.getUserDetails(getApplicationContext()).getID();
                login.setTitle(getString(R.string.toolbar_log_out) + ": " + token);
            }
        } else if (requestcode == CODE_CHANGE_PASWORD) {
            if (result == RESULT_CANCELED) {
                Utils.showToast(getApplicationContext(), "Change password failed");
            } else {
                token = UserDetailsHelper.getUserDetails(getApplicationContext()).getID();
                login.setTitle(getString(R.string.toolbar_log_out) + ": " + token);
            }
        } else if (result == RESULT_OK) {
            token = UserDetailsHelper.getUserDetails(getApplicationContext()).getID();
            login.setTitle(getString(R.string.toolbar_log_out) + ": " + token);
            super.onActivityResult(requestcode, result, data);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Views are looked up from this layout, so it must be set before any findViewById below.
        setContentView(getLayoutID());

        StartTitle = getString(R.string.toolbar_scan);
        StopTitle = getString(R.string.toolbar_stop_scan);
        AppliedFilterView = (TwoWayGridView) findViewById(R.id.applied_filter_view);
        filterHint = (TextView) findViewById(R.id.filter_hint);

        rootView = findViewById(R.id.rootView);

        // Whenever the applied filters change, the listener toggles the hint, hands the new list
        // to the fragment, and picks the filled or empty filter icon. openFilter is assigned a few
        // lines later, so the listener depends on not being called before that.
        filterAdapter = new AppliedFilterAdapter(this, new AppliedFilterAdapter.FilterStateListner() {
            @Override
            public void onFilterUpdated(LinkedList<Filter> f) {
                if (filterAdapter.getList().size() > 0) {
                    filterHint.setVisibility(View.GONE);
                } else {
                    filterHint.setVisibility(View.VISIBLE);
                }
                ((TagsBaseFragment) fragment).onAppliedFiltersUpdated(f);
                if (filterAdapter.getList().size() > 0) {
                    openFilter.setImageResource(R.drawable.filled_filter_white);
                } else {
                    openFilter.setImageResource(R.drawable.empty_filter_white);
                }
            }
        });
        // Both the filter bar and the filter icon open the dialog with the adapter's current map.
        findViewById(R.id.filterLayout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showFilterDialog(filterAdapter.getMap());
            }
        });
        openFilter = (ImageView) findViewById(R.id.open_filters);
        openFilter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showFilterDialog(filterAdapter.getMap());
            }
        });
        AppliedFilterView.setAdapter(filterAdapter);

        setSupportActionBar((Toolbar) findViewById(R.id.app_bar));
        getSupportActionBar().setDisplayShowTitleEnabled(false);

        Utils.changeStatusBarColor(this, R.color.status_bar_color);
        scanButtons = findViewById(R.id.ListOptions);
        enableBleView = findViewById(R.id.enable_ble_view);
        enableBlingView = findViewById(R.id.enableing_ble_view);
        setEnablingBleViewVisiblity(View.GONE);
        // Hides the prompt at once. The shown code then relies on the state broadcast to show the
        // enabling view and, once Bluetooth is on, the scan controls.
        findViewById(R.id.enable_ble).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                enableBleView.setVisibility(View.GONE);
                BasicUtils.enableBT();
            }
        });

        mProgressBar = (AVLoadingIndicatorView) findViewById(R.id.progress);

        // The flag must be read before the fragment is chosen below, because the same flag later
        // decides the casts in the scan methods.
        VELTAFEN_TAGS_ONLY = getIntent().getBooleanExtra("Btype", false);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // A device with no Bluetooth adapter is treated like one with Bluetooth off and gets the
        // enable prompt.
        if (adapter != null && adapter.isEnabled()) {
            scanButtons.setVisibility(View.VISIBLE);
            enableBleView.setVisibility(View.GONE);
        } else {
            scanButtons.setVisibility(View.GONE);
            enableBleView.setVisibility(View.VISIBLE);
        }
        // Bluetooth state changes are listened for while the activity exists; onDestroy
        // unregisters this receiver.
        IntentFilter filter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
        this.registerReceiver(mReceiver, filter);

        if (!VELTAFEN_TAGS_ONLY) {
            fragment = new AllBeacons();
        } else {
            fragment = new AlliBeacons();
        }
        // replace puts the chosen fragment into ListContainer. The sort spinner is not set up here
        // but in setCurrentFragment.
        getFragmentManager().beginTransaction().replace(R.id.ListContainer, fragment).commit();
    }

    /**
     * Forwards Bluetooth state changes to whichever of the three known fragment types is current;
     * any other fragment gets nothing.
     */
    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
                // ERROR is the default when the extra is missing, and it is forwarded like any
                // other value.
                final int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
                if (fragment instanceof AllBeacons) {
                    ((AllBeacons) fragment).onBluetoothStateChange(state);
                } else if (fragment instanceof AlliBeacons) {
                    ((AlliBeacons) fragment).onBluetoothStateChange(state);
                } else if (fragment instanceof RssiAverage) {
                    ((RssiAverage) fragment).onBluetoothStateChange(state);
                }



            }
        }
    };

    /**
     * Updates the login title only when the menu exists and an access token is stored, using the
     * stored user ID. It does nothing on logout.
     */
    public void LoginStatusUpdated() {
        if (login != null) {
            String token = UserDetailsHelper.getUserDetails(getApplicationContext()).getAccessToken();
            if (token != null) {
                token = UserDetailsHelper.getUserDetails(getApplicationContext()).getID();
                login.setTitle(getString(R.string.toolbar_log_out) + ": " + token);
            }
        }
    }

    /**
     * Returns early while the menu is not built. INVISIBLE keeps the progress bar's space in the
     * layout, whereas the Bluetooth-off path uses GONE.
     */
    public void stopScanning() {
        if (ScanButton == null)
            return;
        ScanButton.setTitle(StartTitle);
        mProgressBar.setVisibility(View.INVISIBLE);
        if (!VELTAFEN_TAGS_ONLY) {
            ((AllBeacons) fragment).onStopScan();
        } else {
            ((AlliBeacons) fragment).onStopScan();
        }
    }

    /**
     * Checks Bluetooth before touching the menu. It then sets StopTitle so the next tap stops the
     * scan, shows progress, and finally tells the fragment to start.
     */
    public void startScanning() {
        if (!BluetoothAdapter.getDefaultAdapter().isEnabled()) {
            Toast.makeText(getApplicationContext(), "Please enable bluetooth", Toast.LENGTH_LONG).show();
            return;
        }
        if (ScanButton == null)
            return;
        ScanButton.setTitle(StopTitle);
        showScanProgress();
        if (!VELTAFEN_TAGS_ONLY) {
            ((AllBeacons) fragment).onStartScan();
        } else {
            ((AlliBeacons) fragment).onStartScan();
        }
    }

    public void showScanProgress() {
        mProgressBar.setVisibility(View.VISIBLE);
    }

    public void HideScanProgress() {
        mProgressBar.setVisibility(View.INVISIBLE);
    }

    /**
     * Pops fragments pushed onto the back stack before letting Back close the activity.
     */
    @Override
    public void onBackPressed() {
        if (getFragmentManager().getBackStackEntryCount() > 0) {
            getFragmentManager().popBackStack();
        } else {
            super.onBackPressed();
        }

    }

    /**
     * Starts a 500 ms move to the right by the view's width. fillAfter keeps the final offset, and
     * visibility is set to GONE straight after the animation is started.
     */
    public void slideToRight(View view) {
        TranslateAnimation animate = new TranslateAnimation(
                0,                 // fromXDelta
                view.getWidth(),   // toXDelta
                0,                 // fromYDelta
                0);                // toYDelta
        animate.setDuration(500);
        animate.setFillAfter(true);
        view.startAnimation(animate);
        view.setVisibility(View.GONE);
    }

    /**
     * Mirror of slideToRight: moves left by the width, with the same duration and the same GONE
     * afterwards.
     */
    public void slideToLeft(View view) {
        TranslateAnimation animate = new TranslateAnimation(
                0,                 // fromXDelta
                -view.getWidth(),   // toXDelta
                0,                 // fromYDelta
                0);                // toYDelta
        animate.setDuration(500);
        animate.setFillAfter(true);
        view.startAnimation(animate);
        view.setVisibility(View.GONE);
    }

    /**
     * Moves down by the view's height over 500 ms, keeps the end offset, and sets the view GONE.
     */
    public void slideToBottom(View view) {
        TranslateAnimation animate = new TranslateAnimation(
                0,                 // fromXDelta
                0,                 // toXDelta
                0,                 // fromYDelta
                view.getHeight()); // toYDelta
        animate.setDuration(500);
        animate.setFillAfter(true);
        view.startAnimation(animate);
        view.setVisibility(View.GONE);
    }

    /**
     * Moves up by the view's height over 500 ms, keeps the end offset, and sets the view GONE.
     */
    public void slideToTop(View view) {
        TranslateAnimation animate = new TranslateAnimation(
                0,                 // fromXDelta
                0,                   // toXDelta
                0,                 // fromYDelta
                -view.getHeight()); // toYDelta
        animate.setDuration(500);
        animate.setFillAfter(true);
        view.startAnimation(animate);
        view.setVisibility(View.GONE);
    }

    /**
     * Same downward move as slideToBottom, but the view is left VISIBLE.
     */
    public void slideToBottomN(View view) {
        TranslateAnimation animate = new TranslateAnimation(
                0,                 // fromXDelta
                0,                 // toXDelta
                0,                 // fromYDelta
                view.getHeight()); // toYDelta
        animate.setDuration(500);
        animate.setFillAfter(true);
        view.startAnimation(animate);
        view.setVisibility(View.VISIBLE);
    }
}
