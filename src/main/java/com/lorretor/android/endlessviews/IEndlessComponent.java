package com.lorretor.android.endlessviews;

import android.support.v4.view.PagerAdapter;

/**
 * A pager over an adapter with a large page count that starts in the middle, at
 * {@code getCount() / 2}: the start page has index 0, earlier pages negative indexes.
 */
public interface IEndlessComponent {
    /** @return The index of {@code position} counted from the start page. */
    int getIndexFromStart(int position);

    void setCurrentItem(int item, boolean smoothScroll);

    PagerAdapter getEndlessAdapter();
}
