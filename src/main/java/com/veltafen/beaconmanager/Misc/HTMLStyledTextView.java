/*
 * A TextView whose setText override parses the given text as HTML with Html.fromHtml, so markup in
 * the text shows as styled text.
 */
package com.veltafen.beaconmanager.Misc;

import android.content.Context;
import android.text.Html;
import android.util.AttributeSet;
import android.widget.TextView;

/*
 * Styled Text View
 */

public class HTMLStyledTextView extends TextView {

	public HTMLStyledTextView(Context context) {
		super(context);
	}
	
	public HTMLStyledTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public HTMLStyledTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);	
	}
	
	/**
	 * Only toString() is parsed, so spans already on a styled CharSequence are dropped, and a null
	 * text fails at toString.
	 */
	public void setText(CharSequence _text, BufferType type) {
		String text = _text.toString();
		super.setText(Html.fromHtml(text), type);
	}

}
