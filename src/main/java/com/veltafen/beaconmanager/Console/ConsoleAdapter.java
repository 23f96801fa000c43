/*
 * Draws the console's message list newest-first, one coloured TextView per entry. add puts each
 * item at the front of the LinkedList that was also given to the ArrayAdapter superclass, then
 * refreshes the view. getCount and getView read that list directly by position.
 */
package com.veltafen.beaconmanager.Console;

import android.app.Activity;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.veltafen.beaconmanager.R;

import java.util.LinkedList;

public class ConsoleAdapter extends ArrayAdapter<consoleObject> {
    private Activity context;
    private int LayoutID = R.layout.textview;
    private LinkedList<consoleObject> Items;
    private ViewHolder holder;

    public ConsoleAdapter(Activity context, LinkedList<consoleObject> list,int layoutID) {
        super(context, layoutID, list);
        this.context = context;
        Items = list;
        LayoutID = layoutID;
    }

    @Override
    public void add(consoleObject object) {
        // addFirst puts the newest message at position 0, so it shows at the top; ArrayAdapter's
        // own add would append it at the end instead.
        Items.addFirst(object);
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return Items.size();
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {


        // Rows are recycled: a row is inflated and given a ViewHolder tag only when no old view is
        // passed in, so findViewById runs once per row view rather than once per bind.
        if (convertView == null) {
            convertView = context.getLayoutInflater().inflate(LayoutID, null);
            ViewHolder holder = new ViewHolder();

            holder.Console = (TextView) convertView.findViewById(R.id.console);


            convertView.setTag(holder);
        }

        // The tag is read back for both new and recycled rows; the code below uses this field, not
        // the local holder declared inside the branch above.
        this.holder = (ViewHolder) convertView.getTag();


        // A position past the end of the list is caught and logged, and the row keeps whatever
        // colour and text it last showed.
        try {

            // colour the line by message type
            switch (Items.get(position).type) {


                case INFO:
                    holder.Console.setTextColor(Color.WHITE);
                    break;
                case ERROR:
                    holder.Console.setTextColor(Color.RED);
                    break;
                case WARNING:
                    holder.Console.setTextColor(Color.YELLOW);
                    break;
            }

            holder.Console.setText(Items.get(position).msg);

        }catch (IndexOutOfBoundsException exception){
            exception.printStackTrace();
        }
        return convertView;
    }

    class ViewHolder {
        protected TextView Console;

    }
}
