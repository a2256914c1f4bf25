package com.jallafen.android.common.calendar;

import com.lorretor.android.endlessviews.EndlessViewPager;

import org.joda.time.DateTime;

/**
 * Endless pages of weeks, one row of seven days each, around a start day. The middle page shows
 * the start's week; getStartingIndex() is its week of the week-year.
 */
public class EndlessWeekAdapter extends EndlessCalendarViewAdapter {

    public EndlessWeekAdapter(EndlessViewPager pager, DateTime start, CalendarAdapter.OnCellClickListener listener) {
        super(pager, start, listener, CalendarState.Mode.WEEK);
    }

    @Override
    public void initializeComponent(int index, CalendarView view) {
        view.setOnCellClickListener(mState);
        view.setWeek(mState.getItem(index));
        view.setSelectDay(mState.getSelectDay());
    }

    /**
     * Rebuilds the pages, so their cells show the days' current state.
     */
    public void refresh() {
        notifyDataSetChanged();
    }
}
