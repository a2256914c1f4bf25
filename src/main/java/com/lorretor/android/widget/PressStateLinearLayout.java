/*
 * A LinearLayout that gives its pressed state, padding and drawing to a PressState helper, and
 * forwards highlight events to an optional listener. setupUI builds the helper and applies three
 * XML attributes. setPressed, setPadding and the setters pass their values on. dispatchDraw lets
 * the helper draw once the children have been drawn.
 */
package com.lorretor.android.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import com.lorretor.android.pressstateviews.R;
import com.lorretor.android.widget.PressState.PressStateListener;

public class PressStateLinearLayout extends LinearLayout implements PressStateListener {

	private PressState mPressState;
	private PressStateListener mHighlightListener;
	
	public PressStateLinearLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		setupUI(context, attrs);
	}

	public PressStateLinearLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		setupUI(context, attrs);
	}
	
	public PressStateLinearLayout(Context context) {
		super(context);
		setupUI(context, null);
	}
	
	/**
	 * A new helper is made unconditionally, replacing one created lazily during the superclass
	 * constructor.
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
	
	/**
	 * dispatchDraw is used rather than onDraw because a ViewGroup normally skips onDraw when it
	 * has no background, while dispatchDraw runs on every frame. Calling super first puts the
	 * helper's output over the children.
	 */
	@Override
	protected void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);
		getPressState().setPadding(getPaddingLeft(), getPaddingTop(), getPaddingRight(), getPaddingBottom());
		getPressState().onDraw(canvas);
	}

	public void setHighlightListener(PressStateListener listener) {
		mHighlightListener = listener;
	}
	
	@Override
	public void onHighlight() {
		if (mHighlightListener != null) {
			mHighlightListener.onHighlight();
		}
	}

	@Override
	public void setPadding(int left, int top, int right, int bottom) {
		// The helper gets the padding before the layout applies it, and dispatchDraw copies the
		// padding again on each frame.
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
	 * Creates the helper on first use. This guards against calls made before setupUI, such as
	 * overrides run by the superclass constructor while the field is still null.
	 */
	private PressState getPressState() {
		if (mPressState == null) {
			mPressState = new PressState(this, this);
		}
		return mPressState;
	}
}
