package com.lorretor.android.widget;

import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;

/**
 * Press feedback shared by the PressState* views: while the owner is pressed or highlighted (and
 * the press state is enabled), {@link #onDraw} covers it with a translucent colour, inside its
 * padding unless padding is ignored. The owner calls onDraw after drawing its content.
 */
public class PressState {

	/** Told when the owner becomes highlighted. */
	public interface PressStateListener {
		void onHighlight();
	}

	/** Also told when the owner is pressed and released. */
	public interface PressStateChangeListener extends PressStateListener {
		void onPress();

		void onUp();
	}

	/** Translucent black, used until a transparentColor is given. */
	private static final int DEFAULT_TRANSPARENT_COLOR = 0x33000000;

	private final View mOwner;
	private final PressStateListener mListener;
	private final Paint mPaint = new Paint();
	private boolean mPressed;
	private boolean mHighlighted;
	private boolean mIgnoresPadding;
	private boolean mDisabled;
	private int mPaddingLeft, mPaddingTop, mPaddingRight, mPaddingBottom;

	public PressState(View owner, PressStateListener listener) {
		mOwner = owner;
		mListener = listener;
		mPaint.setColor(DEFAULT_TRANSPARENT_COLOR);
	}

	/**
	 * Reads the ignorePadding, highlighted and transparentColor attributes at the given indexes,
	 * then recycles {@code a}.
	 */
	public void applyAttributes(TypedArray a, int ignorePaddingIdx, int highlightedIdx, int transparentColorIdx) {
		setIgnoresPadding(a.getBoolean(ignorePaddingIdx, false));
		setTransparentColor(a.getColor(transparentColorIdx, DEFAULT_TRANSPARENT_COLOR));
		setHighlighted(a.getBoolean(highlightedIdx, false));
		a.recycle();
	}

	public void setTransparentColor(int color) {
		mPaint.setColor(color);
		mOwner.invalidate();
	}

	public void setHighlighted(boolean highlighted) {
		mHighlighted = highlighted;
		if (highlighted && mListener != null) {
			mListener.onHighlight();
		}
		mOwner.invalidate();
	}

	public void setPressed(boolean pressed) {
		if (pressed == mPressed) {
			return;
		}
		mPressed = pressed;
		if (mListener instanceof PressStateChangeListener) {
			if (pressed) {
				((PressStateChangeListener) mListener).onPress();
			} else {
				((PressStateChangeListener) mListener).onUp();
			}
		}
		mOwner.invalidate();
	}

	/** Only stored: the owners call this from their draw methods. */
	public void setPadding(int left, int top, int right, int bottom) {
		mPaddingLeft = left;
		mPaddingTop = top;
		mPaddingRight = right;
		mPaddingBottom = bottom;
	}

	public void setIgnoresPadding(boolean ignoresPadding) {
		mIgnoresPadding = ignoresPadding;
	}

	public void onDraw(Canvas canvas) {
		if (mDisabled || !(mPressed || mHighlighted)) {
			return;
		}
		int left = mOwner.getScrollX();
		int top = mOwner.getScrollY();
		int right = left + mOwner.getWidth();
		int bottom = top + mOwner.getHeight();
		if (!mIgnoresPadding) {
			left += mPaddingLeft;
			top += mPaddingTop;
			right -= mPaddingRight;
			bottom -= mPaddingBottom;
		}
		canvas.drawRect(left, top, right, bottom, mPaint);
	}

	public void disablePressState() {
		mDisabled = true;
		mOwner.invalidate();
	}

	public void enablePressState() {
		mDisabled = false;
		mOwner.invalidate();
	}
}
