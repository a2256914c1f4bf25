/*
 * Frame layout whose PressState draws a translucent overlay on top of its children while pressed
 * or highlighted. The constructors read the XML attributes into the PressState, setPressed
 * forwards each press change, and every dispatchDraw draws the children and then the overlay
 * inside the current padding.
 */
package com.lorretor.android.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.lorretor.android.pressstateviews.R;
import com.lorretor.android.widget.PressState.PressStateListener;

/**
 * Frame layout that draws a PressState overlay over its children while pressed or highlighted.
 */
public class PressStateFrameLayout extends FrameLayout implements PressStateListener {

	private PressState mPressState;

	public PressStateFrameLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		setupUI(context, attrs);
	}

	public PressStateFrameLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		setupUI(context, attrs);
	}

	public PressStateFrameLayout(Context context) {
		super(context);
		setupUI(context, null);
	}

	protected void setupUI(Context context, AttributeSet attrs) {
		mPressState = new PressState(this, this);
		if (attrs != null) {
			// Attributes are read only for inflated views; applyAttributes recycles the array, so
			// it must not be used afterwards.
			TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.PressStateFrameLayout);
			mPressState.applyAttributes(a,
					R.styleable.PressStateFrameLayout_ignorePadding,
					R.styleable.PressStateFrameLayout_highlighted,
					R.styleable.PressStateFrameLayout_transparentColor);
		}
	}

	@Override
	public void setPressed(boolean pressed) {
		super.setPressed(pressed);
		getPressState().setPressed(pressed);
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		// Children first, so the overlay covers them.
		super.dispatchDraw(canvas);
		// Padding is pushed on every draw so the overlay follows padding changes made after
		// construction.
		getPressState().setPadding(getPaddingLeft(), getPaddingTop(), getPaddingRight(), getPaddingBottom());
		getPressState().onDraw(canvas);
	}

	/**
	 * The layout is its own listener; highlighting triggers nothing here beyond PressState's
	 * redraw.
	 */
	@Override
	public void onHighlight() {
	}

	/**
	 * Overrides can run from the superclass constructor before setupUI, while mPressState is still
	 * null.
	 */
	private PressState getPressState() {
		if (mPressState == null) {
			mPressState = new PressState(this, this);
		}
		return mPressState;
	}
}
