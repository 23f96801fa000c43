/*
 * Keeps the active beacon filters, at most one per filter type, and shows each as a row with its
 * type name and a remove icon. Filters live in a map keyed by type; every add or remove rebuilds
 * the displayed list from the map's values, refreshes the view and reports the new list to the
 * listener given at construction. Tapping a row's icon shrinks that row away and removes its
 * filter once the animation ends.
 */
package com.veltafen.beaconmanager.ListAdapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.veltafen.beaconmanager.Activities.BeaconsList;
import com.veltafen.beaconmanager.R;
import com.veltafen.beaconmanager.basicutils.BlockingHashMap;

import java.util.LinkedList;

public class AppliedFilterAdapter extends BaseAdapter{


    /**
     * Receives the rebuilt list after each add or remove; it is called on every change, so the
     * constructor's listener must not be null.
     */
    public interface FilterStateListner{
        void onFilterUpdated(LinkedList<BeaconsList.Filter> list);
    }

    Context mContext;

    LinkedList<BeaconsList.Filter> filters =new LinkedList<>();
    /**
     * Holds the filters themselves; keying by type means adding a second filter of the same type
     * replaces the first.
     */
    BlockingHashMap<BeaconsList.FilterType, BeaconsList.Filter> filterMap = new BlockingHashMap<>();
    public class Holder
    {
        TextView tv;
        ImageView img;
    }

    private LayoutInflater inflater = null;
    private FilterStateListner mFilterStateListner;
    /**
     * The list is rebuilt rather than appended to, so it always mirrors the map, including when a
     * filter of the same type was replaced.
     */
    public void add(BeaconsList.Filter filter){
        filterMap.put(filter.type,filter);
        filters=new LinkedList<>(filterMap.values());
        notifyDataSetChanged();
        mFilterStateListner.onFilterUpdated(filters);

    }
    public void remove(BeaconsList.FilterType t){
        filterMap.remove(t);
        filters=new LinkedList<>(filterMap.values());
        notifyDataSetChanged();
        mFilterStateListner.onFilterUpdated(filters);

    }

    public AppliedFilterAdapter(Context context, FilterStateListner listner) {
        mContext = context;
        mFilterStateListner=listner;
        inflater = ( LayoutInflater )mContext.
                getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        return filters.size();
    }

    @Override
    public Object getItem(int position) {
        return filters.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }


    /**
     * Returns the live map; changes made through it do not rebuild the list, redraw the rows or
     * notify the listener.
     */
    public BlockingHashMap<BeaconsList.FilterType, BeaconsList.Filter> getMap() {
        return filterMap;
    }
    public LinkedList<BeaconsList.Filter> getList() {
        return filters;
    }
    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        Holder holder=new Holder();
        final View rowView;
        // A fresh row is inflated on every call and convertView is ignored, so each row's click
        // listener captures its own view and position.
        rowView = inflater.inflate(R.layout.filter_item, null);
        holder.tv=rowView.findViewById(R.id.fltr_itm_txt);
        holder.img=rowView.findViewById(R.id.fltr_itm_crx);
        holder.tv.setText(filters.get(position).type.toString());
        holder.img.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                hide(rowView,position);
            }
        });
        return rowView;
    }

    /**
     * Shrinks the row to nothing toward its bottom-left corner over 400 ms, then removes its filter.
     */
    public void hide(View v,final int position){
        // The filter is taken now: the list may be rebuilt before the animation ends.
        final BeaconsList.FilterType type = filters.get(position).type;
        Animation anim = new ScaleAnimation(
                1f, 0f, // Start and end values for the X axis scaling
                1f, 0f, // Start and end values for the Y axis scaling
                Animation.RELATIVE_TO_SELF, 0f, // Pivot point of X scaling
                Animation.RELATIVE_TO_SELF, 1f); // Pivot point of Y scaling
        anim.setFillAfter(true); // Needed to keep the result of the animation
        anim.setDuration(400);
        anim.setAnimationListener(new Animation.AnimationListener() {
            @Override public void onAnimationStart(Animation animation) {}
            @Override public void onAnimationRepeat(Animation animation) {}
            // remove rebuilds the list and redraws, so the shrunken row gives way to the remaining
            // filters.
            @Override public void onAnimationEnd(Animation animation) {
                remove(type);
            }
        });
        v.startAnimation(anim);
    }
}
