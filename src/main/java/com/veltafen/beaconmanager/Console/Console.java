/*
 * Shows text messages in a ListView as a log. Console builds a ConsoleAdapter over its own message
 * list. Each write method posts the add onto the activity's UI thread, so callers on any thread
 * can use it. Messages differ only by type (INFO, ERROR or WARNING), which the adapter turns into
 * a text colour.
 */
package com.veltafen.beaconmanager.Console;

import android.app.Activity;
import android.widget.ListView;

import com.veltafen.beaconmanager.R;

import java.util.LinkedList;

public class Console {
    Activity mActivity;
    public Console(Activity activity, ListView list){
        // msgs is set up before this body runs, even though it is declared below, so the adapter
        // gets the live list that its add method puts new messages at the front of.
        adapter = new ConsoleAdapter(activity,msgs, R.layout.textview);
        list.setAdapter(adapter);
        mActivity = activity;
    }
    ListView consoleList;
    LinkedList<consoleObject> msgs = new LinkedList<>();
    ConsoleAdapter adapter;

    public void write(final String msg){
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                adapter.add(new consoleObject(msg, consoleObject.Type.INFO));
            }
        });

    }
    public void writeError(final String msg){
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                adapter.add(new consoleObject(msg, consoleObject.Type.ERROR));
            }
        });
    }
    public void writeWarning(final String msg){
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                adapter.add(new consoleObject(msg, consoleObject.Type.WARNING));
            }
        });
    }


}
