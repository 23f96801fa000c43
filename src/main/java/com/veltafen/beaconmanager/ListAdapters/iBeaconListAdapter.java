/*
 * Fills the rows of an adapter view from a list of BeaconHolder entries. Each row shows the MAC,
 * RSSI and last-seen text and colour, then major, minor, UUID and battery voltage depending on the
 * beacon type, plus signal and battery icons. getView reuses inflated rows through a ViewHolder
 * kept in the row's tag. It loads icons with a Glide crossfade only when the drawable id cached on
 * the image view changes. Battery icons come from a LevelsCalculator, fed either by CBeacon
 * voltage or by an Eddystone TLM voltage. UpdateList swaps the list and triggers a rebind.
 */
package com.veltafen.beaconmanager.ListAdapters;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.veltafen.beaconmanager.Misc.LevelsCalculator;
import com.veltafen.beaconmanager.Misc.Utils;
import com.veltafen.beaconmanager.R;
import com.neovisionaries.bluetooth.ble.advertising.EddystoneTLM;

import veltafen.SDK.Beacons.CBeacon;
import veltafen.SDK.Utils.Utlis;

import java.util.ArrayList;

/*
 * iBeacon List Adapter
 */

public class iBeaconListAdapter extends ArrayAdapter<BeaconHolder> {


    private int LayoutID;
    private boolean withScanResponce = false;
    private Activity context;
    /**
     * getCount and getView read Items, while ArrayAdapter's own methods keep the list given to the
     * constructor, which UpdateList does not replace.
     */
    private ArrayList<BeaconHolder> Items;

    /**
     * Each getView call overwrites this with the holder of the row being bound, so it carries
     * nothing between calls.
     */
    private iBeaconListAdapter.ViewHolder holder;

    /**
     * Default limits apply, so battery percentages run from 1.8 V (0%) to 3.0 V (100%).
     */
    private LevelsCalculator calculator = new LevelsCalculator();

    /**
     * The same list goes to ArrayAdapter and into Items; LayoutID is the row layout that getView
     * inflates.
     */
    public iBeaconListAdapter(Activity a, ArrayList<BeaconHolder> items, int LayoutID, boolean WithScanResponce) {
        super(a, LayoutID, items);
        this.context = a;
        this.Items = items;
        this.LayoutID = LayoutID;
        this.withScanResponce = WithScanResponce;
    }


    /**
     * Replaces the list that getCount and getView read, and asks the view to rebind its visible
     * rows.
     */
    public void UpdateList(ArrayList<BeaconHolder> items, boolean WithScanResponce) {
        this.Items = items;
        this.withScanResponce = WithScanResponce;
        notifyDataSetChanged();
    }


    @Override
    public int getCount() {
        return Items.size();
    }


    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View rowView = convertView;

        if (rowView == null) {
            LayoutInflater inflater = context.getLayoutInflater();
            rowView = inflater.inflate(LayoutID, null);

            // The child views are looked up once here and reused each time this row comes back as
            // convertView.
            ViewHolder viewHolders = new ViewHolder();

            viewHolders.MAC = (TextView) rowView.findViewById(R.id.MAC);
            viewHolders.RSSI = (TextView) rowView.findViewById(R.id.RSSI2);
            viewHolders.MAJOR = (TextView) rowView.findViewById(R.id.textView12);
            viewHolders.MINOR = (TextView) rowView.findViewById(R.id.textView3);
            viewHolders.USERSPACE = (TextView) rowView.findViewById(R.id.TextView05);
            viewHolders.TXPOWER = (TextView) rowView.findViewById(R.id.TextView07);
            viewHolders.SENSOR = (TextView) rowView.findViewById(R.id.TextView09);
            viewHolders.BEACON_TYPE = (TextView) rowView.findViewById(R.id.TextView02);
            viewHolders.BATTERY = (TextView) rowView.findViewById(R.id.TextView03);
            viewHolders.SIGNAL_IV = (ImageView) rowView.findViewById(R.id.iv_signal);
            viewHolders.BATTERY_IV = (ImageView) rowView.findViewById(R.id.iv_battery);
            viewHolders.MOTION_IV = (ImageView) rowView.findViewById(R.id.iv_motion);
            viewHolders.Type = (TextView) rowView.findViewById(R.id.type);
            viewHolders.BatteryVoltage = (TextView) rowView.findViewById(R.id.voltage_txtview);
            viewHolders.LastSeen = (TextView) rowView.findViewById(R.id.last_seen);

            rowView.setTag(viewHolders);
        }

        // An index outside Items is caught below, and the row is then returned still showing
        // whatever it held before.
        try {

            holder = (ViewHolder) rowView.getTag();

            holder.MAC.setText(Items.get(position).ibeacon.getMacAddress());
            holder.RSSI.setText("" + Items.get(position).ibeacon.getRssi());
            holder.LastSeen.setText("" + Items.get(position).LastSeenTxt);

            int newColor = Items.get(position).LastSeenColor;

            // If the TextView carries an int tag, the colour is reapplied only when it differs
            // from that tag; without a tag it is always set.
            if (holder.LastSeen.getTag() == null) {
                holder.LastSeen.setTextColor(newColor);
            } else {
                int oldColor = (int) holder.LastSeen.getTag();
                if (oldColor != newColor) {
                    holder.LastSeen.setTextColor(newColor);
                }
            }

            //Rssi IV
            int rssi = Items.get(position).ibeacon.getRssi();
            int rssiDrawable = Utils.getSignalDrawable(rssi);

            //Battery IV
            CBeacon cBeacon = Items.get(position).ibeacon.getCbeacon();
            EddystoneTLM tlm = Items.get(position).ibeacon.getEddystoneTLM();

            // Stays -1 when the beacon has neither CBeacon nor TLM data.
            int batteryDrawable = -1;
            if(cBeacon != null) {
                batteryDrawable = calculator.getBatteryDrawable(cBeacon.getGetBatteryVoltage());
            }else if(tlm != null){
                // TLM reports millivolts, hence the division: 2700 / 1000 = 2.7 V, and the
                // calculator gives (2.7 - 1.8) / 1.2 * 100 = 75, above 70, so battery5.
                batteryDrawable = calculator.getBatteryDrawable(Utlis.round((double)tlm.getBatteryVoltage() / 1000, 2));
            }

            // The keyed tag holds the drawable id last loaded into this ImageView. A refresh with
            // an unchanged level skips Glide and does not replay the crossfade, while a recycled
            // row with a different level reloads.
            if (holder.SIGNAL_IV.getTag(R.id.iv_signal) == null) {
                Glide.with(context).load(rssiDrawable).transition(DrawableTransitionOptions.withCrossFade()).into(holder.SIGNAL_IV);
                holder.SIGNAL_IV.setTag(R.id.iv_signal, rssiDrawable);
            }else if (((int) holder.SIGNAL_IV.getTag(R.id.iv_signal)) != rssiDrawable) {
                Glide.with(context).load(rssiDrawable).transition(DrawableTransitionOptions.withCrossFade()).into(holder.SIGNAL_IV);
                holder.SIGNAL_IV.setTag(R.id.iv_signal, rssiDrawable);
            }

            // The battery icon is cached the same way; a -1 id is compared and stored like any
            // other.
            if (holder.BATTERY_IV.getTag(R.id.iv_battery) == null) {
                Glide.with(context).load(batteryDrawable).transition(DrawableTransitionOptions.withCrossFade()).into(holder.BATTERY_IV);
                holder.BATTERY_IV.setTag(R.id.iv_battery, batteryDrawable);
            } else if((int) holder.BATTERY_IV.getTag(R.id.iv_battery) != batteryDrawable){
                Glide.with(context).load(batteryDrawable).transition(DrawableTransitionOptions.withCrossFade()).into(holder.BATTERY_IV);
                holder.BATTERY_IV.setTag(R.id.iv_battery, batteryDrawable);
            }


            // Types are matched by exact string. Any other type shows dashes and no battery
            // voltage.
            if (Items.get(position).ibeacon.getBeaconType().equals("VeltaFen iBeacon")) {
                holder.MAJOR.setText(Items.get(position).ibeacon.getMajor() + "");
                holder.MINOR.setText(Items.get(position).ibeacon.getMinor() + "");
                holder.USERSPACE.setText(Items.get(position).ibeacon.getUUID() + "");

                if(cBeacon != null){
                    holder.BatteryVoltage.setText(cBeacon.getGetBatteryVoltage() + "V");
                    holder.MOTION_IV.setVisibility(View.VISIBLE);
                }else{
                    if(tlm != null){

                        double batteryVoltage = Utlis.round((double)tlm.getBatteryVoltage() / 1000, 2);
                        holder.BatteryVoltage.setText(batteryVoltage + "V");
                    }else{
                        holder.BatteryVoltage.setText("n/a");
                    }
                    // This only runs for VeltaFen iBeacons without CBeacon data; a row recycled for
                    // one with CBeacon data shows it again above. The other types leave MOTION_IV's
                    // visibility unchanged.
                    holder.MOTION_IV.setVisibility(View.GONE);
                }
            } else if (Items.get(position).ibeacon.getBeaconType().equals("Other iBeacon")) {
                holder.MAJOR.setText(Items.get(position).ibeacon.getMajor() + "");
                holder.MINOR.setText(Items.get(position).ibeacon.getMinor() + "");
                holder.USERSPACE.setText(Items.get(position).ibeacon.getUUID() + "");
                holder.BatteryVoltage.setText("n/a");
            } else {
                holder.MINOR.setText("---");
                holder.MAJOR.setText("---");
                holder.USERSPACE.setText("---");
                holder.BatteryVoltage.setText("n/a");
            }

            // Set for every type, including those matched by neither branch above.
            holder.BEACON_TYPE.setText(Items.get(position).ibeacon.getBeaconType() + "");

        } catch (IndexOutOfBoundsException e) {
            e.printStackTrace();
        }
        return rowView;
    }

    /**
     * Holds the row's child views; one instance lives in the tag of each inflated row.
     */
    class ViewHolder {
        protected TextView BATTERY;
        protected TextView BEACON_TYPE;
        protected TextView MAC;
        protected TextView MAJOR;
        protected TextView MINOR;
        protected TextView USERSPACE;
        protected TextView RSSI;
        protected TextView TXPOWER;
        protected TextView SENSOR;
        protected TextView Type;
        protected TextView BatteryVoltage;
        protected TextView LastSeen;
        protected ImageView SIGNAL_IV;
        protected ImageView BATTERY_IV;
        protected ImageView MOTION_IV;
    }
}
