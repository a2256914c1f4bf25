package com.lorretor.android.endlessviews;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;

/**
 * ViewPager that starts in the middle of its adapter and reports pages to its listener as
 * indexes counted from that start page (see {@link IEndlessComponent}).
 */
public class EndlessViewPager extends ViewPager implements IEndlessComponent {

    private IViewPageChangeListener mPageChangeListener;

    public EndlessViewPager(Context context) {
        super(context);
        setupListener();
    }

    public EndlessViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        setupListener();
    }

    private void setupListener() {
        mPageChangeListener = new IViewPageChangeListener(this);
        addOnPageChangeListener(mPageChangeListener);
    }

    /**
     * {@code listener} receives page positions as indexes from the start page.
     */
    @Override
    public void setOnPageChangeListener(OnPageChangeListener listener) {
        mPageChangeListener.setOnPageChangeListener(listener);
    }

    public void setEndlessFetcher(EndlessFetcher fetcher) {
        mPageChangeListener.setEndlessFetcher(fetcher);
    }

    /**
     * Sets the adapter and moves to its middle page, the start page.
     */
    @Override
    public void setAdapter(PagerAdapter adapter) {
        super.setAdapter(adapter);
        if (adapter != null) {
            setCurrentItem(adapter.getCount() / 2, false);
        }
    }

    @Override
    public int getIndexFromStart(int position) {
        PagerAdapter adapter = getAdapter();
        return adapter == null ? position : position - adapter.getCount() / 2;
    }

    @Override
    public PagerAdapter getEndlessAdapter() {
        return getAdapter();
    }
}
