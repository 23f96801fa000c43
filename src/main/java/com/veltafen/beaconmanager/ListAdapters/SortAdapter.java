/*
 * Lists sort options as rows of text and icon. The selected row is drawn with orange text and its
 * alternate icon, and all others are drawn in white with the normal icon. Rows are reused through
 * a Holder stored as the view tag. The integer constants name sort orders, and SortUpdated is a
 * callback type that receives an int sort type.
 */
package com.veltafen.beaconmanager.ListAdapters;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.veltafen.beaconmanager.R;

public class SortAdapter extends BaseAdapter{

    public class Holder
    {

        TextView tv;
        ImageView img;
    }
    public static final int NONE=0;
    public static final int RSSI_SORT_DECENDING=1;
    public static final int RSSI_SORT_ACCENDING=2;
    public static final int MINOR_SORT_ACCENDING=3;
    public static final int MINOR_SORT_DECENDING=4;
    private LayoutInflater inflater = null;
    private String[] items;
    /**
     * Both icon arrays are indexed by row position, so each must be at least as long as items.
     */
    private int[] imageId;
    private int[] imageIdSelected;

    /**
     * Row index drawn as selected; it starts at 0, so the first row is highlighted until
     * setSelected is called.
     */
    private int selectedItem=0;
    public SortAdapter(Context context,String[] items_,int[] images_,int[] images_s) {
        imageIdSelected=images_s;
        items=items_;
        imageId=images_;
        inflater = ( LayoutInflater )context.
                getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    public interface SortUpdated{
        void onSortChanged(int type);
    }
    /**
     * Does not refresh the list itself; the new highlight appears once the rows are drawn again.
     */
    public void setSelected(int sel){
        selectedItem=sel;
    }
    @Override
    public int getCount() {
        return items.length;
    }

    @Override
    public Object getItem(int position) {
        return items[position];
    }

    @Override
    public long getItemId(int position) {
        return position;
    }


    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Holder holder=new Holder();
        View rowView;

        if(convertView==null){
            rowView = inflater.inflate(R.layout.row, null);
            holder.tv=rowView.findViewById(R.id.item);
            holder.img=rowView.findViewById(R.id.icon);
            rowView.setTag(holder);
        }else{
            rowView=convertView;
            holder=(Holder) rowView.getTag();
        }

        if(position==selectedItem) {
            holder.tv.setTextColor(Color.parseColor("#f39c12"));

            holder.img.setImageResource(imageIdSelected[position]);

        }
        else {
            holder.tv.setTextColor(Color.WHITE);
            holder.img.setImageResource(imageId[position]);
        }




        holder.tv.setText(items[position]);

        return rowView;
    }

}
