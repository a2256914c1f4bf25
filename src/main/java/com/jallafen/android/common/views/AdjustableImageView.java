package com.jallafen.android.common.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * An image the user can zoom (pinch) and move (drag). It starts fitted into the view and centred;
 * the zoom stays between the minimum scale and the maximum zoom, both relative to that fit, and
 * the image is kept from leaving the view.
 */
public class AdjustableImageView extends ImageView {

    private Matrix mMatrix = new Matrix();
    private ScaleGestureDetector mScaleDetector;
    private PointF mLast = new PointF();

    private float mMaxZoom = 3f;
    private float mMinScale = 1f;

    /**
     * Zoom relative to the fitted image.
     */
    private float mZoom = 1f;

    public AdjustableImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setupUI(context);
    }

    private void setupUI(Context context) {
        setScaleType(ScaleType.MATRIX);
        mScaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                float zoom = Math.max(mMinScale, Math.min(mMaxZoom, mZoom * detector.getScaleFactor()));
                float factor = zoom / mZoom;
                mZoom = zoom;
                mMatrix.postScale(factor, factor, detector.getFocusX(), detector.getFocusY());
                keepInView();
                return true;
            }
        });
    }

    public void setMaxZoom(float maxZoom) {
        mMaxZoom = maxZoom;
    }

    public void setMinScale(float minScale) {
        mMinScale = minScale;
    }

    @Override
    public void setImageBitmap(Bitmap bm) {
        super.setImageBitmap(bm);
        fitImage();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        fitImage();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        mScaleDetector.onTouchEvent(event);
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mLast.set(event.getX(), event.getY());
                break;
            case MotionEvent.ACTION_MOVE:
                if (!mScaleDetector.isInProgress()) {
                    mMatrix.postTranslate(event.getX() - mLast.x, event.getY() - mLast.y);
                    keepInView();
                }
                mLast.set(event.getX(), event.getY());
                break;
            case MotionEvent.ACTION_POINTER_UP:
                // The finger left in place continues the drag from where it is.
                int index = event.getActionIndex() == 0 ? 1 : 0;
                mLast.set(event.getX(index), event.getY(index));
                break;
        }
        return true;
    }

    /**
     * Fits the image into the view, centred, at the minimum scale.
     */
    private void fitImage() {
        Drawable drawable = getDrawable();
        if (drawable == null || getWidth() == 0 || getHeight() == 0
                || drawable.getIntrinsicWidth() <= 0 || drawable.getIntrinsicHeight() <= 0) {
            return;
        }
        float imageWidth = drawable.getIntrinsicWidth();
        float imageHeight = drawable.getIntrinsicHeight();
        float fit = Math.min(getWidth() / imageWidth, getHeight() / imageHeight);

        mZoom = mMinScale;
        mMatrix.reset();
        mMatrix.postScale(fit * mZoom, fit * mZoom);
        mMatrix.postTranslate((getWidth() - imageWidth * fit * mZoom) / 2, (getHeight() - imageHeight * fit * mZoom) / 2);
        keepInView();
    }

    /**
     * Centres the image along a side where it is smaller than the view, and otherwise moves it
     * back so it covers the view on that side.
     */
    private void keepInView() {
        Drawable drawable = getDrawable();
        if (drawable != null) {
            float[] values = new float[9];
            mMatrix.getValues(values);
            float width = drawable.getIntrinsicWidth() * values[Matrix.MSCALE_X];
            float height = drawable.getIntrinsicHeight() * values[Matrix.MSCALE_Y];
            mMatrix.postTranslate(
                    correction(values[Matrix.MTRANS_X], width, getWidth()),
                    correction(values[Matrix.MTRANS_Y], height, getHeight()));
        }
        setImageMatrix(mMatrix);
    }

    private static float correction(float position, float size, float viewSize) {
        if (size <= viewSize) {
            return (viewSize - size) / 2 - position;
        }
        if (position > 0) {
            return -position;
        }
        if (position + size < viewSize) {
            return viewSize - (position + size);
        }
        return 0;
    }
}
