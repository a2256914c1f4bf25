package com.lorretor.android.endlessviews;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * {@link EndlessViewPager} that pages vertically: touch coordinates are swapped before the
 * ViewPager sees them, and each page is moved from the horizontal to the vertical axis.
 */
public class EndlessVerticalViewPager extends EndlessViewPager {

    public EndlessVerticalViewPager(Context context) {
        super(context);
        setupVertical();
    }

    public EndlessVerticalViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        setupVertical();
    }

    private void setupVertical() {
        setPageTransformer(true, new PageTransformer() {
            @Override
            public void transformPage(View page, float position) {
                // Undo the horizontal offset and slide by the same fraction of the height instead.
                page.setTranslationX(page.getWidth() * -position);
                page.setTranslationY(page.getHeight() * position);
            }
        });
        setOverScrollMode(OVER_SCROLL_NEVER);
    }

    private MotionEvent swapXY(MotionEvent ev) {
        float width = getWidth();
        float height = getHeight();
        if (width > 0 && height > 0) {
            ev.setLocation(ev.getY() / height * width, ev.getX() / width * height);
        }
        return ev;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        boolean intercepted = super.onInterceptTouchEvent(swapXY(ev));
        // Swap back for the children.
        swapXY(ev);
        return intercepted;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        return super.onTouchEvent(swapXY(ev));
    }
}
