package com.lorretor.android.widget;

import android.content.Context;
import android.util.AttributeSet;

/**
 * Button-like {@link PressStateTextView}: text that changes colour and shows the press overlay
 * while pressed; {@code setFontName} picks its font.
 */
public class PressStateButton extends PressStateTextView {

	public PressStateButton(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public PressStateButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public PressStateButton(Context context) {
		super(context);
	}
}
