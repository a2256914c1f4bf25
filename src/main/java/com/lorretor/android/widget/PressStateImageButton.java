/*
 * An ImageButton that hands its pressed state, padding and drawing to a PressState helper, and
 * passes that helper's highlight callback on to an optional outside listener. Each constructor
 * builds the helper in setupUI and applies three XML attributes to it. setPressed, setPadding and
 * the public setters forward to the helper. onDraw resyncs the padding and lets the helper draw
 * after the button's own content. Every access goes through getPressState, which creates the
 * helper on demand if a call arrives before setupUI has run.
 */
package com.lorretor.android.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.widget.ImageButton;

import com.lorretor.android.pressstateviews.R;
import com.lorretor.android.widget.PressState.PressStateListener;

public class PressStateImageButton extends ImageButton implements PressStateListener {

	private PressState mPressState;
	private PressStateListener mHighlightListener;
	
	public PressStateImageButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		setupUI(context, attrs);
	}

	public PressStateImageButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		setupUI(context, attrs);
	}
	
	public PressStateImageButton(Context context) {
		super(context);
		setupUI(context, null);
	}
	
	/**
	 * Always creates a new helper, so anything set on a helper that getPressState made earlier is
	 * dropped; padding is recovered on the next draw. The three values are read using the
	 * PressStateFrameLayout attribute indices.
	 */
	protected void setupUI(Context context, AttributeSet attrs) {
		mPressState = new PressState(this, this);
		if (attrs != null) {
			TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.PressStateFrameLayout);
			if (a != null) {
				mPressState.applyAttributes(a,
						R.styleable.PressStateFrameLayout_ignorePadding,
						R.styleable.PressStateFrameLayout_highlighted,
						R.styleable.PressStateFrameLayout_transparentColor);
			}
		}
	}
	
	public void setHighlightListener(PressStateListener listener) {
		mHighlightListener = listener;
	}
	
	/**
	 * The button passes itself to PressState as both the view and the listener. Events go further
	 * only when a listener has been set, and passing null clears it.
	 */
	@Override
	public void onHighlight() {
		if (mHighlightListener != null) {
			mHighlightListener.onHighlight();
		}
	}

	public void setTransparentPressColorResource(int colorResId) {
		getPressState().setTransparentColor(getResources().getColor(colorResId));
	}
	
	public void setTransparentPressColor(int color) {
		getPressState().setTransparentColor(color);
	}
	
	public void setHighlighted(boolean highlighted) {
		getPressState().setHighlighted(highlighted);
	}
	
	@Override
	public void setPressed(boolean pressed) {
		super.setPressed(pressed);
		getPressState().setPressed(pressed);
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// Padding is copied in on every frame, so the helper has current values even if it was
		// replaced after the last setPadding call.
		getPressState().setPadding(getPaddingLeft(), getPaddingTop(), getPaddingRight(), getPaddingBottom());
		getPressState().onDraw(canvas);
	}

	@Override
	public void setPadding(int left, int top, int right, int bottom) {
		getPressState().setPadding(left, top, right, bottom);
		super.setPadding(left, top, right, bottom);
	}

	public void setIgnoresPadding(boolean ignoresPadding) {
		getPressState().setIgnoresPadding(ignoresPadding);
		invalidate();
	}

	public void setPressStateDisabled(boolean disabled) {
		if (disabled) {
			getPressState().disablePressState();
		} else {
			getPressState().enablePressState();
		}
	}

	/**
	 * Fields are still null while the superclass constructor runs, so an override such as
	 * setPadding called from there gets a fresh helper here instead of failing.
	 */
	private PressState getPressState() {
		if (mPressState == null) {
			mPressState = new PressState(this, this);
		}
		return mPressState;
	}
}
