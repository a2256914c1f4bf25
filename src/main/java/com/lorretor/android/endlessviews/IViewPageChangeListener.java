/*
 * Wraps a ViewPager page-change listener. It forwards every callback with positions mapped through
 * the component's getIndexFromStart, and on each selection it asks the fetcher to load items in
 * the direction moved. It keeps the last selected raw position so it can compute how many pages a
 * move spanned.
 */
package com.lorretor.android.endlessviews;

import android.support.v4.view.ViewPager;

public class IViewPageChangeListener implements ViewPager.OnPageChangeListener
{
    private ViewPager.OnPageChangeListener mListener;
    private IEndlessComponent mComponent;
    private EndlessFetcher mFetcher;
    private int mCurrentPage = -1;
    private boolean direction = false;
    private int difference = 0;

    public IViewPageChangeListener(IEndlessComponent component) {
        mComponent = component;
    }

    public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
        this.mListener = listener;
    }

    public void setEndlessFetcher(EndlessFetcher fetcher) {
        mFetcher = fetcher;
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        if (mListener != null) {
            mListener.onPageScrolled(mComponent.getIndexFromStart(position), positionOffset, positionOffsetPixels);
        }
    }

    @Override
    public void onPageSelected(int position) {
        if (mListener != null) {
            mListener.onPageSelected(mComponent.getIndexFromStart(position));
        }
        // The first selection seeds the previous page, so its difference is 0 and it is treated as
        // backward: fetchPrevious(0, index).
        if (mCurrentPage == -1) {
            mCurrentPage = position;
        }
        // From page 5 to 7 the difference is 2, which gives fetchNext(2, index of 7); from 7 to 6
        // it gives fetchPrevious(1, index of 6).
        difference = position - mCurrentPage;
        mCurrentPage = position;
        direction = difference > 0;
        int itemsElapsed = mComponent.getIndexFromStart(mCurrentPage);
        if (direction) {
            if (mFetcher != null) {
                mFetcher.fetchNext(Math.abs(difference), itemsElapsed);
            }
        } else {
            if (mFetcher != null) {
                mFetcher.fetchPrevious(Math.abs(difference), itemsElapsed);
            }
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {
        if (mListener != null) {
            mListener.onPageScrollStateChanged(state);
        }
    }
}
