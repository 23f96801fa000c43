/*
 * Shows an AlertDialog with an optional title and message and up to three buttons, passing each
 * press to a DialogOnClickListener when one is set. The five texts are copied into the fragment
 * arguments at construction and read back in onCreateDialog. A fragment rebuilt through the empty
 * constructor therefore shows the same texts. The listener is not stored in the arguments, so
 * after such a rebuild presses reach nobody until setOnClickListener is called again.
 */
package com.veltafen.beaconmanager.Misc;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;

public class BasicDialoge extends DialogFragment {

    private AlertDialog.Builder dialog;
    /**
     * Any of these left null removes the matching title, message or button from the dialog.
     */
    private String title, message, positiveMessage, neutralMessage, negativeMessage;
    private DialogOnClickListener mOnClickListener;

    /** Used by the system when it recreates the dialog; the texts come back from the arguments. */
    public BasicDialoge() {
    }

    public BasicDialoge(String title, String message, String PositiveMessage, String neutralMessage, String NegativeMessage) {
        this.title = title;
        this.message = message;
        this.positiveMessage = PositiveMessage;
        this.neutralMessage = neutralMessage;
        this.negativeMessage = NegativeMessage;
        Bundle texts = new Bundle();
        // Order matters: onCreateDialog reads indexes 0 to 4 back as title, message, positive,
        // neutral and negative.
        texts.putStringArray("texts", new String[]{title, message, PositiveMessage, neutralMessage, NegativeMessage});
        setArguments(texts);
    }

    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // With no arguments or no array, the field values are used as they stand.
        String[] texts = getArguments() == null ? null : getArguments().getStringArray("texts");
        if (texts != null) {
            title = texts[0];
            message = texts[1];
            positiveMessage = texts[2];
            neutralMessage = texts[3];
            negativeMessage = texts[4];
        }

        // The builder is assigned only here, so setMessage needs onCreateDialog to have run first.
        dialog = new AlertDialog.Builder(getActivity());

        if (title != null) {
            dialog.setTitle(title);
        }

        if (message != null) {
            dialog.setMessage(message);
        }

        if (positiveMessage != null) {
            // mOnClickListener is read when the button is pressed, not when it is built, so a
            // listener set after the dialog appears is still called.
            dialog.setPositiveButton(positiveMessage, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if(mOnClickListener != null){
                        mOnClickListener.onPositiveButtonClicked(dialog, which);
                    }
                }
            });
        }

        if (neutralMessage != null) {
            dialog.setNeutralButton(neutralMessage, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if(mOnClickListener != null){
                        mOnClickListener.onNeutralButtonClicked(dialog, which);
                    }
                }
            });
        }

        if (negativeMessage != null) {
            dialog.setNegativeButton(negativeMessage, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if(mOnClickListener != null){
                        mOnClickListener.onNegativeButtonClicked(dialog, which);
                    }
                }
            });
        }

        // Create the AlertDialog object and return it
        return dialog.create();
    }

    public void setMessage(String message) {
        dialog.setMessage(message);
    }

    public void setOnClickListener(DialogOnClickListener onClickListener){
        this.mOnClickListener = onClickListener;
    }

    /**
     * Each method receives the dialog and the which value Android passes for that button.
     */
    public interface DialogOnClickListener{
        void onPositiveButtonClicked(DialogInterface dialog, int which);

        void onNeutralButtonClicked(DialogInterface dialog, int which);

        void onNegativeButtonClicked(DialogInterface dialog, int which);
    }

}
