package com.veltafen.beaconmanager.basicutils;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.view.View;

public class SimpleAlertDialog {

    final Dialog dialog;

    /**
     * Simple Alert Dialog
     * @param activity         get the activity Context.
     * @param res_id            XML layout resource (XML) file Id
     */
    public SimpleAlertDialog(Activity activity, int res_id) {
        // show() needs an Activity context; a plain application context has no window token for
        // the dialog.
        dialog = new Dialog(activity);
        dialog.setContentView(res_id);
    }

    /**
     * Simple Alert Dialog
     * @param context         Context
     * @param view            parent XML layout
     */
    public SimpleAlertDialog(Context context, View view) {
        dialog = new Dialog(context);
        dialog.setContentView(view);
    }

    /**
     * Simple Alert Dialog
     * @param context           Context
     * @param view              parent XML layout
     * @param feature            Window Feature Id
     */
    public SimpleAlertDialog(Context context, View view, int feature) {
        dialog = new Dialog(context);
        // requestWindowFeature must come before setContentView, or Android throws.
        dialog.requestWindowFeature(feature);
        dialog.setContentView(view);
    }

    /**
     * Simple Alert Dialog
     * @param context           Context
     * @param res_id              parent XML layout res id
     * @param feature           Window Feature Id
     */
    public SimpleAlertDialog(Context context, int res_id, int feature) {
        dialog = new Dialog(context);
        // Same order rule as above: the feature first, then the layout.
        dialog.requestWindowFeature(feature);
        dialog.setContentView(res_id);
    }

    public void setTitle(String title) {
        // The title appears only if the window has a title bar, so it stays hidden when a no-title
        // feature was requested.
        dialog.setTitle(title);
    }

    /**
     *
     * @param res_id    child element in XML res Id
     * @return          child ViewId
     */
    public View getView(int res_id) {
        // Returns null when the id is not in the dialog's content view.
        return dialog.findViewById(res_id);
    }

    public void show() {
        dialog.show();
    }

    public void dismiss() {
        dialog.dismiss();
    }

    public Dialog getDialog() {
        // Gives access to listeners and window settings that this class does not wrap.
        return dialog;
    }
}
