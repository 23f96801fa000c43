/*
 * Turns a list of beacon holders into ListView rows, one row per holder. getView inflates
 * list_cbeacon_new once per new row and caches its child views in a ViewHolder stored as the row's
 * tag. It then reads the holder's ibeacon wrapper and picks signal and battery drawables, loading
 * them through Glide only when the id remembered in a view tag changes. Finally it fills one
 * type-specific section: CBeacon data, Eddystone TLM data, plain iBeacon fields, or dashed
 * placeholders. UpdateList swaps the backing list that both getCount and getView read, then asks
 * the ListView to redraw.
 */
package com.veltafen.beaconmanager.ListAdapters;

import android.app.Activity;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.veltafen.beaconmanager.Misc.LevelsCalculator;
import com.veltafen.beaconmanager.Misc.Utils;
import com.veltafen.beaconmanager.R;
import com.neovisionaries.bluetooth.ble.advertising.EddystoneTLM;

import veltafen.SDK.Beacons.CBeacon;
import veltafen.SDK.Utils.Utlis;

import java.text.DecimalFormat;
import java.util.ArrayList;

public class allBeaconsListAdapter  extends ArrayAdapter<BeaconHolder> {

    /**
     * Activity used to inflate rows, as the Glide request context and to read colour resources.
     */
    private Activity context;
    private ArrayList<BeaconHolder> Items;
    /**
     * Reassigned at the start of each getView binding, so between calls it only refers to the last
     * row bound.
     */
    private allBeaconsListAdapter.ViewHolder holder;
    private boolean withScanResponce = false;
    /**
     * Maps a battery voltage to a drawable id; shared by the CBeacon and TLM paths so both use the
     * same battery icons.
     */
    private LevelsCalculator calculator = new LevelsCalculator();


    /**
     * The list goes to ArrayAdapter and is also kept in Items, which getCount and getView read.
     */
    public allBeaconsListAdapter(Activity context, ArrayList<BeaconHolder> Items, boolean withScanResponce) {
        super(context, R.layout.list_cbeacon_new, Items);
        this.context = context;
        this.Items = Items;
        this.withScanResponce = withScanResponce;
    }

    /**
     * Replaces the Items reference rather than copying into it, so later changes to arrayList by
     * the caller show up on the next redraw.
     */
    public void UpdateList(ArrayList<BeaconHolder> arrayList, boolean withScanResponce){
        this.Items = arrayList;
        this.withScanResponce = withScanResponce;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        // Row count follows Items, so after UpdateList the ListView asks for exactly as many rows
        // as the new list holds.
        return Items.size();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        View rowView = convertView;
        // A null convertView means no recycled row is available: inflate one and look up every
        // child view once, so recycled rows skip the findViewById calls.
        if (rowView == null) {
            LayoutInflater inflater = context.getLayoutInflater();
            rowView = inflater.inflate(R.layout.list_cbeacon_new, null);
            ViewHolder viewHolder = new ViewHolder();
            viewHolder.eddyStoneLayout = rowView.findViewById(R.id.eddyStoneLayout);
            viewHolder.cBeaconLayout = rowView.findViewById(R.id.cBeaconLayout);
            viewHolder.MAC = (TextView) rowView.findViewById(R.id.MAC);
            viewHolder.RSSI = (TextView) rowView.findViewById(R.id.RSSI2);
            viewHolder.MAJOR = (TextView) rowView.findViewById(R.id.textView12);
            viewHolder.MINOR = (TextView) rowView.findViewById(R.id.textView3);
            viewHolder.UUID = (TextView) rowView.findViewById(R.id.TextView05);
            viewHolder.TXPOWER = (TextView) rowView.findViewById(R.id.cTxPower);
            viewHolder.TXINTERVAL = (TextView) rowView.findViewById(R.id.cTxInterval);
            viewHolder.BEACON_TYPE = (TextView) rowView.findViewById(R.id.TextView02);
            viewHolder.SIGNAL_IV = (ImageView) rowView.findViewById(R.id.iv_signal);
            viewHolder.BATTERY_IV = (ImageView) rowView.findViewById(R.id.iv_battery);
            viewHolder.MOTION_IV = (ImageView) rowView.findViewById(R.id.iv_motion);
            viewHolder.MOTION2_IV = (ImageView) rowView.findViewById(R.id.iv_motion2);
            viewHolder.ORIENTATION_IV = (ImageView) rowView.findViewById(R.id.iv_orientation);
            viewHolder.movementLayout = (LinearLayout) rowView.findViewById(R.id.movementLayout);

            viewHolder.calibPower = (TextView) rowView.findViewById(R.id.calibPower);
            viewHolder.LastSeen = (TextView) rowView.findViewById(R.id.last_seen);

            viewHolder.cBatteryVoltage = (TextView) rowView.findViewById(R.id.voltage_txtview);
            viewHolder.cTimePowerUp = (TextView) rowView.findViewById(R.id.cTimePowerUp);
            viewHolder.cTemperature = (TextView) rowView.findViewById(R.id.cTemperature);
            viewHolder.cRemainingLife = (TextView) rowView.findViewById(R.id.cRemainingLife);

            viewHolder.eBatteryVoltage = (TextView) rowView.findViewById(R.id.eVoltage_txtview);
            viewHolder.eBATTERY_IV = (ImageView) rowView.findViewById(R.id.eBattery);
            viewHolder.eTimePowerUp = (TextView) rowView.findViewById(R.id.eTimePowerUp);
            viewHolder.eTemperature = (TextView) rowView.findViewById(R.id.eTemperature);
            viewHolder.ePduCount = (TextView) rowView.findViewById(R.id.ePduCount);

            rowView.setTag(viewHolder);
        }

        try {
            // The tag set at inflation time carries the cached views, whether the row is new or
            // recycled.
            holder = (ViewHolder) rowView.getTag();
            holder.MAC.setText(Items.get(position).ibeacon.getMacAddress());
            holder.RSSI.setText(Items.get(position).ibeacon.getRssi() + "");
            holder.LastSeen.setText(Items.get(position).LastSeenTxt + "");

            holder.calibPower.setText(Items.get(position).ibeacon.getMeasuredPower() + "");
            int new_color = Items.get(position).LastSeenColor;
            try {
                // The text colour is applied when the LastSeen view has no tag, or when its tag
                // differs from the holder's colour.
                if (holder.LastSeen.getTag() != null) {
                    if ((int) holder.LastSeen.getTag() != new_color) {
                        holder.LastSeen.setTextColor(new_color);
                    }
                } else {
                    holder.LastSeen.setTextColor(new_color);
                }
            } catch (IndexOutOfBoundsException e) {
                e.printStackTrace();
                // An index error here returns the row with only MAC, RSSI, last-seen text and
                // calibrated power filled in.
                return rowView;
            }

            int drawableId = Utils.getSignalDrawable(Items.get(position).ibeacon.getRssi());
            // Stays -1 when the beacon has neither CBeacon data nor a TLM frame; that value is
            // then passed to Glide and to the battery tag like any other id.
            int batteryDrawableId = -1;

            CBeacon cbeacon = Items.get(position).ibeacon.getCbeacon();
            EddystoneTLM eddystoneTLM = Items.get(position).ibeacon.getEddystoneTLM();
            if (cbeacon != null) {
                // The CBeacon voltage goes to the calculator unconverted, the same value shown
                // with a V suffix further down.
                double bv = cbeacon.getGetBatteryVoltage();
                batteryDrawableId = calculator.getBatteryDrawable(bv);
            } else if (eddystoneTLM != null) {
                // TLM reports millivolts
                double bv =(double) eddystoneTLM.getBatteryVoltage();
                // Example: a TLM value of 3012 becomes 3.012, and Utlis.round(bv,2) turns it into
                // 3.01 before the drawable lookup.
                bv = bv/1000.0f;
                batteryDrawableId = calculator.getBatteryDrawable(Utlis.round(bv,2));
            }

            // The view tags remember the loaded drawable id so Glide only reloads on change
            if (holder.SIGNAL_IV.getTag(R.id.iv_signal) == null) {
                Glide.with(context).load(drawableId).transition(DrawableTransitionOptions.withCrossFade()).into(holder.SIGNAL_IV);
                holder.SIGNAL_IV.setTag(R.id.iv_signal, drawableId);
            } else {
                // The tag holds the id boxed as an Integer, so this cast reads back the id set on
                // an earlier bind of this view.
                int tid = (int) holder.SIGNAL_IV.getTag(R.id.iv_signal);
                if (tid != drawableId) {
                    Glide.with(context).load(drawableId).transition(DrawableTransitionOptions.withCrossFade()).into(holder.SIGNAL_IV);
                    holder.SIGNAL_IV.setTag(R.id.iv_signal, drawableId);
                }
            }

            // Same change check as the signal icon, keyed by the battery view's own id, so a
            // recycled row only reloads when its battery level bucket changes.
            if (holder.BATTERY_IV.getTag(R.id.iv_battery) == null) {
                Glide.with(context).load(batteryDrawableId).transition(DrawableTransitionOptions.withCrossFade()).into(holder.BATTERY_IV);
                holder.BATTERY_IV.setTag(R.id.iv_battery, batteryDrawableId);
            } else {
                int tid = (int) holder.BATTERY_IV.getTag(R.id.iv_battery);
                if (tid != batteryDrawableId) {
                    Glide.with(context).load(batteryDrawableId).transition(DrawableTransitionOptions.withCrossFade()).into(holder.BATTERY_IV);
                    holder.BATTERY_IV.setTag(R.id.iv_battery, batteryDrawableId);
                }
            }


            // The beacon type is matched by exact string, so any other value falls through to the
            // dashed placeholders. A recycled row hides what it showed for its last beacon first.
            holder.cBeaconLayout.setVisibility(View.GONE);
            holder.eddyStoneLayout.setVisibility(View.GONE);
            holder.cBatteryVoltage.setText("");
            // Both branded and other iBeacons fill major, minor and UUID; only the branded branch
            // also looks at CBeacon and TLM data.
            if (Items.get(position).ibeacon.getBeaconType().equals("VeltaFen iBeacon")) {
                holder.MAJOR.setText(Items.get(position).ibeacon.getMajor() + "");
                holder.MINOR.setText(Items.get(position).ibeacon.getMinor() + "");
                holder.UUID.setText(Items.get(position).ibeacon.getUUID() + "");

                if (cbeacon != null) {
                    holder.eddyStoneLayout.setVisibility(View.GONE);
                    holder.cBeaconLayout.setVisibility(View.VISIBLE);
                    holder.cBatteryVoltage.setText(cbeacon.getGetBatteryVoltage() + "V");
                    holder.TXINTERVAL.setText(cbeacon.getTxInterval() + "");
                    holder.TXPOWER.setText(cbeacon.getTxPower() + "");

                    // Run hours split into whole days plus the remainder, e.g. 50 hours shows as
                    // "2 days 2 hours ".
                    long hours = cbeacon.getRunHours();
                    long days = hours / 24;
                    hours = hours % 24;
                    String time = days + " days " + hours + " hours ";
                    holder.cTimePowerUp.setText(time);
                    holder.cTemperature.setText(cbeacon.getGetCoreTemperature() + "");
                    holder.cRemainingLife.setText(cbeacon.getRemainingLife() + " months");

                    // If the hardware info is not a number, version stays 0, which falls outside
                    // both ranges below and hides the movement layout.
                    float version = 0;
                    try {
                        version = Float.parseFloat(cbeacon.getHardWareInfo());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    // Only these hardware versions carry motion and orientation sensors
                    if ((version >= 23.0 && version < 23.99) || (version >= 44.0 && version < 44.99)) {
                        holder.movementLayout.setVisibility(View.VISIBLE);

                        // The two motion icons share one tint: green while movement is detected,
                        // grey otherwise.
                        if (cbeacon.isMovementDetect()) {
                            Resources res = context.getResources();
                            holder.MOTION_IV.setColorFilter(res.getColor(R.color.lightGreen));
                            holder.MOTION2_IV.setColorFilter(res.getColor(R.color.lightGreen));
                        } else {
                            Resources res = context.getResources();
                            holder.MOTION_IV.setColorFilter(res.getColor(R.color.LightGrey));
                            holder.MOTION2_IV.setColorFilter(res.getColor(R.color.LightGrey));
                        }

                        // Vertical is checked first, so horizontal is only shown when vertical is
                        // false. With neither, the image resource from the last bind is kept and
                        // only tinted grey.
                        if (cbeacon.isVerticalOrientation()) {
                            holder.ORIENTATION_IV.setImageResource(R.drawable.mobile_vertical);
                            Resources res = context.getResources();
                            holder.ORIENTATION_IV.setColorFilter(res.getColor(R.color.lightGreen));
                        } else {
                            if (cbeacon.isHorizontalOrientation()) {
                                holder.ORIENTATION_IV.setImageResource(R.drawable.mobile_horizontal);
                                Resources res = context.getResources();
                                holder.ORIENTATION_IV.setColorFilter(res.getColor(R.color.lightGreen));
                            } else {
                                Resources res = context.getResources();
                                holder.ORIENTATION_IV.setColorFilter(res.getColor(R.color.LightGrey));
                            }
                        }
                    } else {
                        holder.movementLayout.setVisibility(View.GONE);
                    }
                }
                // Runs after the CBeacon block, so when both data sets exist the TLM section wins
                // and the CBeacon layout is hidden again.
                if(eddystoneTLM != null) {
                    holder.cBeaconLayout.setVisibility(View.GONE);
                    holder.eddyStoneLayout.setVisibility(View.VISIBLE);

                    // The TLM section has its own battery icon with its own tag key; it reuses the
                    // drawable id already worked out from the TLM voltage.
                    if (holder.eBATTERY_IV.getTag(R.id.eBattery) == null) {
                        Glide.with(context).load(batteryDrawableId).transition(DrawableTransitionOptions.withCrossFade()).into(holder.eBATTERY_IV);
                        holder.eBATTERY_IV.setTag(R.id.eBattery, batteryDrawableId);
                    } else {
                        int tid = (int) holder.eBATTERY_IV.getTag(R.id.eBattery);
                        if (tid != batteryDrawableId) {
                            Glide.with(context).load(batteryDrawableId).transition(DrawableTransitionOptions.withCrossFade()).into(holder.eBATTERY_IV);
                            holder.eBATTERY_IV.setTag(R.id.eBattery, batteryDrawableId);
                        }
                    }
                    // Same millivolt-to-volt conversion and two-decimal rounding as the drawable
                    // lookup above, so the text matches the icon.
                    double bv =(double) eddystoneTLM.getBatteryVoltage();
                    bv = bv/1000.0f;
                    bv = Utlis.round(bv,2);
                    holder.eBatteryVoltage.setText(bv + "V");

                    DecimalFormat formatter = new DecimalFormat("00");
                    // The elapsed time is split into seconds, minutes, hours and days, each
                    // wrapped by the modulo operators below before the two-digit formatting.
                    long uptimeMillis = eddystoneTLM.getElapsedTime();
                    long second = uptimeMillis/1000;
                    long min  = second / 60;
                    long hour = min / 60;
                    long day  = hour / 24;
                    // Example: 90061000 elapsed with an advertisement count of 1234 gives "01 Days
                    // 01:01:01.400"; the fraction digit is the count's last digit followed by
                    // "00".
                    String time = formatter.format(day) + " Days " + formatter.format(hour%24)+":"+formatter.format(min%60)+":"+formatter.format(second%60)+"."+Math.abs(eddystoneTLM.getAdvertisementCount()%10)+"00";
                    holder.eTimePowerUp.setText(time);
                    holder.eTemperature.setText(eddystoneTLM.getBeaconTemperature()+"");
                    holder.ePduCount.setText(eddystoneTLM.getAdvertisementCount()+"");
                }


            } else if (Items.get(position).ibeacon.getBeaconType().equals("Other iBeacon")) {
                // Non-branded iBeacons show their identifiers but no CBeacon or TLM data; both
                // sections stay hidden from the reset above, and the voltage text reads "n/a".
                holder.MAJOR.setText(Items.get(position).ibeacon.getMajor() + "");
                holder.MINOR.setText(Items.get(position).ibeacon.getMinor() + "");
                holder.UUID.setText(Items.get(position).ibeacon.getUUID() + "");
                holder.cBatteryVoltage.setText("n/a");

            } else {
                // Any other type string gets dashes in the identifier fields; the voltage text
                // stays empty from the reset before the branches.
                holder.MINOR.setText("---");
                holder.MAJOR.setText("---");
                holder.UUID.setText("---");
            }
            // The type label is set after every branch, so even an unrecognised type string is
            // shown as it is.
            holder.BEACON_TYPE.setText(Items.get(position).ibeacon.getBeaconType() + "");

        } catch(IndexOutOfBoundsException error){
            error.printStackTrace();
        }

        return rowView;
    }



    /**
     * Caches one row's child views so a recycled row can be rebound without looking them up again.
     * The c-prefixed views are filled only in the CBeacon branch, and the e-prefixed ones only in
     * the TLM branch.
     */
    class ViewHolder {
        protected TextView MAC;
        protected TextView RSSI;
        protected TextView LastSeen;
        protected TextView MAJOR;
        protected TextView MINOR;
        protected TextView UUID;
        protected TextView BEACON_TYPE;
        protected TextView TXPOWER;
        protected TextView TXINTERVAL;
        protected TextView calibPower;

        protected TextView cBatteryVoltage;
        protected TextView cTimePowerUp;
        protected TextView cTemperature;
        protected TextView cRemainingLife;

        protected TextView eBatteryVoltage;
        protected ImageView eBATTERY_IV;
        protected TextView eTemperature;
        protected TextView eTimePowerUp;
        protected TextView ePduCount;

        protected ImageView SIGNAL_IV;
        protected ImageView BATTERY_IV;
        protected ImageView MOTION_IV;
        protected ImageView MOTION2_IV;
        protected ImageView ORIENTATION_IV;
        protected LinearLayout movementLayout;
        protected LinearLayout eddyStoneLayout;
        protected LinearLayout cBeaconLayout;

    }
}
