/*
 * Stand-in for the loading indicator of com.wang.avi (AVLoadingIndicatorView), which no registry
 * serves: the project only shows and hides it, so a plain indeterminate ProgressBar does.
 */
package com.wang.avi;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ProgressBar;

public class AVLoadingIndicatorView extends ProgressBar {

    public AVLoadingIndicatorView(Context context) {
        super(context);
    }

    public AVLoadingIndicatorView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
