/*
 * Blurs by downsampling: when blur is on, dispatchDraw renders the children into a small reused
 * bitmap and stretches it back over the view with bitmap filtering; otherwise children draw
 * normally. setBlurEnabled switches this and redraws.
 */
package com.lorretor.android.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * Frame layout that can show its children blurred: when enabled, they are drawn into a bitmap
 * at 1/{@value #DOWNSCALE} size, which is drawn back scaled up with filtering.
 */
public class BlurView extends FrameLayout {

	private static final int DOWNSCALE = 8;

	private boolean mBlurEnabled;
	private Bitmap mBitmap;
	private final Paint mPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
	private final Rect mBounds = new Rect();

	public BlurView(Context context) {
		super(context);
	}

	public BlurView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public BlurView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public void setBlurEnabled(boolean blurEnabled) {
		mBlurEnabled = blurEnabled;
		invalidate();
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		// A zero-size view would make the scale factors below divide by zero, so it draws
		// normally.
		if (!mBlurEnabled || getWidth() == 0 || getHeight() == 0) {
			super.dispatchDraw(canvas);
			return;
		}
		// Example: 1000 x 600 gives a 125 x 75 bitmap; max keeps views under 8 px at 1 px.
		int width = Math.max(1, getWidth() / DOWNSCALE);
		int height = Math.max(1, getHeight() / DOWNSCALE);
		if (mBitmap == null || mBitmap.getWidth() != width || mBitmap.getHeight() != height) {
			mBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		}
		// The bitmap is reused across frames, so the previous frame is cleared first.
		mBitmap.eraseColor(Color.TRANSPARENT);
		Canvas small = new Canvas(mBitmap);
		small.scale((float) width / getWidth(), (float) height / getHeight());
		super.dispatchDraw(small);
		mBounds.set(0, 0, getWidth(), getHeight());
		canvas.drawBitmap(mBitmap, null, mBounds, mPaint);
	}
}
