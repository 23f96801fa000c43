/*
 * Wraps the write-result dialog layout as a reusable, non-cancellable progress dialog with a
 * caller-chosen message and image. The constructor only builds it; show and dismiss open and close
 * it.
 */
package com.veltafen.beaconmanager.Fragments;

import android.app.Activity;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import com.veltafen.beaconmanager.R;
import com.veltafen.beaconmanager.basicutils.SimpleAlertDialog;

public class SimpleProgress {

    private SimpleAlertDialog Progress;

    /**
     * textID is resolved through the activity's strings, and imageResID must be a drawable
     * resource.
     */
    public SimpleProgress(Activity activity, int textID, int imageResID){
        Progress = new SimpleAlertDialog(activity, R.layout.dalog_write_result, Window.FEATURE_NO_TITLE);
        Progress.getDialog().setCancelable(false);
        ((TextView) Progress.getView(R.id.header_text)).setText(activity.getString(textID));
        ((ImageView) Progress.getView(R.id.header_image)).setImageResource(imageResID);
        // Hiding the result section and showing the in-progress section turns the result layout
        // into a spinner.
        Progress.getView(R.id.write_resp_view).setVisibility(View.GONE);
        Progress.getView(R.id.writing_view).setVisibility(View.VISIBLE);
    }

    public void dismiss(){
        if(Progress != null){
            Progress.dismiss();;
        }
    }

    public void show(){
        if(Progress != null){
            Progress.show();
        }
    }

}
