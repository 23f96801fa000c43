/*
 * Binds a list of BeaconHolder entries to reusable rows that show the MAC address, the RSSI
 * number, an RSSI-based signal icon and a colored last-seen label. Each new row gets a ViewHolder
 * stored as its tag, so later calls skip the view lookups. The icon is loaded through Glide with a
 * crossfade, and the chosen drawable id is kept in a keyed tag so the load repeats only when that
 * id changes. UpdateList swaps the list that getCount and getView read, then asks the list view to
 * redraw.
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

import java.util.List;

public class AnyBeaconAdapter extends ArrayAdapter<BeaconHolder> {
    Activity context;
    List<BeaconHolder> Items;
    int LayoutID;
    /**
     * Reassigned from the row's tag on every getView call; it carries nothing from one row to the
     * next.
     */
    ViewHolder holder;
    private LevelsCalculator calculator = new LevelsCalculator();
    public AnyBeaconAdapter(Activity context, List<BeaconHolder> items_,int layoutID) {
        super(context, layoutID, items_);
        this.context=context;
        Items=items_;
        LayoutID=layoutID;
    }
    /**
     * Replaces only this adapter's own reference; getCount and getView read it, so the new size
     * and rows show after the refresh.
     */
    public void UpdateList(List<BeaconHolder> newLst){
        Items=newLst;
        notifyDataSetChanged();
    }
    @Override
    public int getCount() {
        return Items.size();
    }

    @Override
    public View getView(final int position, View rowView, ViewGroup parent) {
        View rowView_ = rowView;
        // reuse views
        if (rowView_ == null) {
            LayoutInflater inflater = context.getLayoutInflater();
            rowView_ = inflater.inflate(LayoutID, null);
            ViewHolder viewHolder = new ViewHolder();

            viewHolder.MAC=rowView_.findViewById(R.id.MAC);
            viewHolder.RSSI =rowView_.findViewById(R.id.RSSI2);
            viewHolder.SIGNAL =rowView_.findViewById(R.id.iv_signal);
            viewHolder.LastSeen =rowView_.findViewById(R.id.last_seen_ab);

            rowView_.setTag(viewHolder);
        }


        // fill data
        holder = (ViewHolder) rowView_.getTag();
        try{

            holder.MAC.setText(Items.get(position).anybeacon.getMacAddress());
            // Concatenating with an empty string turns the RSSI into text; passing the int
            // straight to setText would make it be read as a string resource id.
            holder.RSSI.setText(""+Items.get(position).anybeacon.getRssi());
             int drawable = Utils.getSignalDrawable(Items.get(position).anybeacon.getRssi());
             // only reload the signal icon when it changed
             if(holder.SIGNAL.getTag(R.id.iv_signal)==null){
                 Glide.with(context)
                         .load(drawable)
                         .transition(new DrawableTransitionOptions().crossFade())
                         .into(holder.SIGNAL);
                 holder.SIGNAL.setTag(R.id.iv_signal,drawable);

             }else{
                 if(((Integer)holder.SIGNAL.getTag(R.id.iv_signal))!=drawable){
                     Glide.with(context)
                             .load(drawable)
                             .transition(new DrawableTransitionOptions().crossFade())
                             .into(holder.SIGNAL);
                     holder.SIGNAL.setTag(R.id.iv_signal,drawable);
                 }
             }
            holder.LastSeen.setText(""+Items.get(position).LastSeenTxt);
            int color= Items.get(position).LastSeenColor;
            if(holder.LastSeen.getTag()==null){
                holder.LastSeen.setTextColor(color);
            }else{

                if(((Integer)holder.LastSeen.getTag())!=color){
                    holder.LastSeen.setTextColor(color);
                }
            }

        }
        catch (IndexOutOfBoundsException e){
            // A position past the end of Items, such as after the list shrank, is only logged, and
            // the row is returned showing whatever it held before.
            e.printStackTrace();
        }

        return rowView_;
    }

    class ViewHolder {
        protected TextView MAC, RSSI,LastSeen;
        protected ImageView SIGNAL;
    }

}
