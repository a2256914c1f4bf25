/*
 * A typefaced text view that swaps its text color while pressed, and also hands pressed state,
 * padding and drawing to a PressState helper. setupUI picks the normal and press colors from XML
 * attributes or from color resources. The setTextColor override keeps the stored normal color in
 * step with whatever callers set. setPressed switches between the two colors through the
 * superclass setter, which leaves the stored normal color alone, then informs the helper. onDraw
 * lets the helper draw over the text, and highlight events reach an optional listener before the
 * press color is applied.
 */
package com.lorretor.android.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.util.AttributeSet;

import com.lorretor.android.pressstateviews.R;
import com.lorretor.android.widget.PressState.PressStateChangeListener;
import com.lorretor.android.widget.PressState.PressStateListener;
import com.lorretor.android.widgets.TypefacedTextView;

public class PressStateTextView extends TypefacedTextView implements PressStateChangeListener {

	private PressState mPressState;
	/**
	 * The color shown while pressed. It stays 0 when attributes are given but the styled array is
	 * null.
	 */
	private int mPressTextColor;
	/**
	 * White stays the normal color only when attributes are given
	 * but the styled array is null.
	 */
	private int mOriginalTextColor = Color.WHITE;
	private PressStateListener mHighlightListener;

	public PressStateTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setupUI(context, attrs);
	}

	public PressStateTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		setupUI(context, attrs);
	}

	public PressStateTextView(Context context) {
		super(context);
		setupUI(context, null);
	}

	protected void setupUI(Context context, AttributeSet attrs) {
		mPressState = new PressState(this, this);
		int defaultPressColor = getResources().getColor(R.color.press_state_button_press_text_color);
		int defaultNormalColor = getResources().getColor(R.color.press_state_button_normal_text_color);
		if (attrs != null) {
			// This view reads its own PressStateTextView attribute set, which also carries the
			// three helper attributes.
			TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.PressStateTextView);
			if (a != null) {
				// Each attribute missing from the XML falls back to its resource color. For
				// example, a layout that sets only pressTextColor still gets the resource normal
				// color.
				mPressTextColor = a.getColor(R.styleable.PressStateTextView_pressTextColor, defaultPressColor);
				mOriginalTextColor = a.getColor(R.styleable.PressStateTextView_normalTextColor, defaultNormalColor);
				mPressState.applyAttributes(a,
						R.styleable.PressStateTextView_ignorePadding,
						R.styleable.PressStateTextView_highlighted,
						R.styleable.PressStateTextView_transparentColor);
			}
		} else {
			mOriginalTextColor = defaultNormalColor;
			mPressTextColor = defaultPressColor;
		}
		// This goes through the override, so the chosen normal color is also written back into
		// mOriginalTextColor.
		setTextColor(mOriginalTextColor);
	}

	public void setTransparentPressColorResource(int colorResId) {
		getPressState().setTransparentColor(getResources().getColor(colorResId));
		invalidate();
	}

	public void setTransparentPressColor(int color) {
		getPressState().setTransparentColor(color);
		invalidate();
	}

	/**
	 * The color is only stored and takes effect on the next press or highlight; invalidate just
	 * schedules a redraw.
	 */
	public void setPressTextColorResource(int colorResId) {
		mPressTextColor = getResources().getColor(colorResId);
		invalidate();
	}

	public void setPressTextColor(int color) {
		mPressTextColor = color;
		invalidate();
	}

	public void setHighlighted(boolean highlighted) {
		getPressState().setHighlighted(highlighted);
	}

	/**
	 * Nothing is done on press or release; the color swap happens in setPressed.
	 */
	@Override
	public void onPress() {
	}

	@Override
	public void onUp() {
	}

	@Override
	public void setPressed(boolean pressed) {
		super.setPressed(pressed);
		// The superclass setter is called directly because the override would store the press
		// color as the normal color, and releasing would then not restore the original.
		if (pressed) {
			super.setTextColor(mPressTextColor);
		} else {
			super.setTextColor(mOriginalTextColor);
		}
		getPressState().setPressed(pressed);
	}

	@Override
	public void setTextColor(int color) {
		// Any color set from outside becomes the color restored when the view is released.
		super.setTextColor(color);
		mOriginalTextColor = color;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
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
		// The press color is applied after the listener has been notified, through the overriding
		// setTextColor.
		setTextColor(mPressTextColor);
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
	 * Returns the helper, creating it if a call comes before setupUI has assigned the field.
	 */
	private PressState getPressState() {
		if (mPressState == null) {
			mPressState = new PressState(this, this);
		}
		return mPressState;
	}
}
