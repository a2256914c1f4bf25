package com.jallafen.android.common.calendar;

import android.database.DataSetObserver;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import com.jallafen.android.common.interfaces.ISelectAdapter;
import com.jallafen.android.common.utils.MathUtils;
import com.lorretor.android.endlessviews.EndlessVerticalViewPager;
import com.lorretor.android.endlessviews.EndlessViewPager;
import com.lorretor.android.endlessviews.IEndlessComponent;

import org.joda.time.DateTime;

/**
 * Endless pages of months, one CalendarView each, around a start day. The middle page shows the
 * start's month; page {@code i} from there shows month of year {@code getStartingIndex() + i}.
 * The views come from the CalendarState's pool and are rebound as pages are made.
 */
public class EndlessCalendarViewAdapter extends PagerAdapter implements ISelectAdapter,
        CalendarState.Initializer<CalendarView> {

    /**
     * Paging starts in the middle, 5000 pages from either end: over 400 years of months, over 90
     * years of weeks.
     */
    private static final int PAGE_COUNT = 10000;

    protected CalendarState<CalendarView> mState;
    private IEndlessComponent mPager;
    private CalendarView.OnDifferentMonthChangeListener mOnDifferentMonthChangeListener;

    public EndlessCalendarViewAdapter(EndlessVerticalViewPager pager, DateTime start,
            CalendarAdapter.OnCellClickListener listener) {
        this(pager, start, listener, CalendarState.Mode.MONTH);
    }

    protected EndlessCalendarViewAdapter(EndlessViewPager pager, DateTime start,
            CalendarAdapter.OnCellClickListener listener, CalendarState.Mode mode) {
        mPager = pager;
        mState = new CalendarState<CalendarView>(pager.getContext(), mode, CalendarView.class, start);
        mState.setEndlessComponent(pager);
        mState.setOnCellClickListener(listener);
        mState.setObservable(new DataSetObserver() {
            @Override
            public void onChanged() {
                notifyDataSetChanged();
            }
        });
        mState.initialize(this);
    }

    @Override
    public void initializeComponent(int index, CalendarView view) {
        view.setOnCellClickListener(mState);
        view.setOnDifferentMonthChangeListener(mOnDifferentMonthChangeListener);
        view.setMonth(mState.getItem(mState.getStartingIndex() + index));
        view.setSelectDay(mState.getSelectDay());
    }

    /**
     * The pool view of the page {@code index} pages from the start, as CalendarState.initialize
     * assigns them.
     */
    private CalendarView getView(int index) {
        return mState.getView(index + MathUtils.getMiddleOfNumber(CalendarState.VIEW_COUNT));
    }

    @Override
    public int getCount() {
        return PAGE_COUNT;
    }

    /**
     * A page's object is its position, also kept as its view's tag: a pool view can move to a new
     * page before its old page is destroyed.
     */
    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        int index = mPager.getIndexFromStart(position);
        CalendarView view = getView(index);

        if (view.getParent() != null) {
            ((ViewGroup) view.getParent()).removeView(view);
        }
        initializeComponent(index, view);
        view.setTag(position);
        container.addView(view);
        return position;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        CalendarView view = getView(mPager.getIndexFromStart(position));

        if (object.equals(view.getTag())) {
            container.removeView(view);
        }
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return object.equals(view.getTag());
    }

    /**
     * Every page is rebuilt on notifyDataSetChanged, so the cells re-read their days.
     */
    @Override
    public int getItemPosition(Object object) {
        return POSITION_NONE;
    }

    public DateTime getStart() {
        return mState.getStart();
    }

    /**
     * Makes {@code day} the new start, returns to the middle page and selects the day.
     */
    public void setCurrentDay(DateTime day) {
        mState.setCurrentDay(day);
        mState.notifyDataSetChanged();
    }

    public void setOnDifferentMonthChangeListener(CalendarView.OnDifferentMonthChangeListener listener) {
        mOnDifferentMonthChangeListener = listener;
        for (int ii = 0; ii < CalendarState.VIEW_COUNT; ii++) {
            mState.getView(ii).setOnDifferentMonthChangeListener(listener);
        }
    }

    @Override
    public boolean setSelectDay(DateTime day) {
        return mState.setSelectDay(day);
    }

    public DateTime getSelectDay() {
        return mState.getSelectDay();
    }

    public int getStartingIndex() {
        return mState.getStartingIndex();
    }
}
