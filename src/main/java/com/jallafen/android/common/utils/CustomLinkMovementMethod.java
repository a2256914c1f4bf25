/*
 * Sends taps on URL spans in a TextView to in-app navigation instead of the default link handling.
 * When the finger lifts, onTouchEvent turns the touch point into a text offset and passes the
 * first URLSpan there to ParseUrlUtils.goToFragmentFromUrl. It then reports the URL to the single
 * listener held by the shared instance. Any other touch goes to LinkMovementMethod.
 */
package com.jallafen.android.common.utils;

import android.text.Layout;
import android.text.Spannable;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.view.MotionEvent;
import android.widget.TextView;

import com.jallafen.android.common.activities.MainActivity;

public class CustomLinkMovementMethod extends LinkMovementMethod {
    /**
     * This one shared instance is returned by getInstance, so a listener set through
     * setLinkListener applies to every TextView that uses it.
     */
    private static CustomLinkMovementMethod linkMovementMethod = new CustomLinkMovementMethod();
    private static String TAG = "CustomLinkMovementMethod";

    public void setLinkListener(OnLinkClickListener linkListener) {
        mLinkListener = linkListener;
    }

    private OnLinkClickListener mLinkListener;

    @Override
    public boolean onTouchEvent(TextView widget, Spannable buffer, MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_UP) {
            int x = (int) event.getX();
            int y = (int) event.getY();
            // Touch coordinates are relative to the view. Removing padding and adding scroll puts
            // them in the layout's text space, so getLineForVertical and getOffsetForHorizontal
            // land on the touched character.
            x -= widget.getTotalPaddingLeft();
            y -= widget.getTotalPaddingTop();
            x += widget.getScrollX();
            y += widget.getScrollY();
            Layout layout = widget.getLayout();
            int line = layout.getLineForVertical(y);
            int off = layout.getOffsetForHorizontal(line, x);
            URLSpan[] link = buffer.getSpans(off, off, URLSpan.class);
            if (link.length != 0) {
                String url = link[0].getURL();
                // The widget's context must be a MainActivity or this cast throws.
                // goToFragmentFromUrl calls the listener's onLinkDone before onLinkClick below
                // runs.
                ParseUrlUtils.goToFragmentFromUrl(url, ((MainActivity)widget.getContext()).getDrawerLayoutModule(), mLinkListener);
                if (mLinkListener != null) {
                    mLinkListener.onLinkClick(url);
                }
                return true;
            }
        }
        return super.onTouchEvent(widget, buffer, event);
    }

    public static CustomLinkMovementMethod getInstance() {
        return linkMovementMethod;
    }

    public interface OnLinkClickListener {
        void onLinkClick(String urlString);
        void onLinkDone();
    }
}
