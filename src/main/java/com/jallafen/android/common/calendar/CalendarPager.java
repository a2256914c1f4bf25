package com.jallafen.android.common.calendar;

import android.content.Context;
import android.os.Handler;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.jallafen.android.common.interfaces.ISelectAdapter;
import com.jallafen.android.common.models.Event;
import com.jallafen.android.common.models.User;
import com.jallafen.android.common.models.UserWorkout;
import com.jallafen.android.common.services.Api;
import com.jallafen.android.common.utils.DateUtils;
import com.lorretor.android.device.DeviceInfo;
import com.lorretor.android.endlessviews.EndlessVerticalViewPager;
import com.lorretor.android.util.FZLog;

import java.util.HashMap;
import java.util.List;

import org.jdeferred.DoneCallback;
import org.joda.time.DateTime;

/**
 * This class is a FrameLayout with an EndlessVerticalViewPager inside it,
 * to make it a Calendar.
 */
public class CalendarPager extends FrameLayout implements CalendarAdapter.OnCellClickListener, ISelectAdapter,
        ViewPager.OnPageChangeListener, CalendarView.OnDifferentMonthChangeListener {
    private DateTime mStartMonth;
    private DateTime mCurrentMonth;
    private EndlessVerticalViewPager mCalendarPager;
    private CalendarAdapter.OnCellClickListener mOnCellClickListener;

    /**
     * Posts to the looper of the thread that constructed this view.
     */
    private Handler debouncer = new Handler();
    private ViewPager.OnPageChangeListener mOnPageChangeListener;
    private EndlessCalendarViewAdapter mCalendarAdapter;
    private int mCurrentViewPagerState = ViewPager.SCROLL_STATE_IDLE;

    public CalendarPager(Context context) {
        super(context);
        setupUI(context);
    }

    public CalendarPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        setupUI(context);
    }

    public CalendarPager(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setupUI(context);
    }

    /**
     * Convenience function for setting up the UI, for general and specific
     * CalendarPagers
     *
     * @param context
     */
    private void setupUI(Context context) {
        // Six weeks of cells plus the header
        LayoutParams lp = new LayoutParams(
                LayoutParams.MATCH_PARENT,
                CalendarView.sCellHeight * 6 + DeviceInfo.dip(43, context));

        // Pulls the pager 45dp above this frame's top edge. The height set above adds 43dp to six
        // rows of cells.
        lp.topMargin = -DeviceInfo.dip(45, context);

        mCalendarPager = new EndlessVerticalViewPager(context);
        mCalendarPager.setLayoutParams(lp);
        mCalendarPager.setOnPageChangeListener(this);
        addView(mCalendarPager);
    }

    public void setOnPageChangeListener(ViewPager.OnPageChangeListener pageListener) {
        mOnPageChangeListener = pageListener;
    }

    public void setOnCellClickListener(CalendarAdapter.OnCellClickListener listener) {
        mOnCellClickListener = listener;
    }

    public DateTime getStart() {
        return mCalendarAdapter.getStart();
    }

    /**
     * Must be called before getStart, getSelectDay, setSelectDay, refresh or setCurrentDay, which
     * all use the adapter. Later calls reuse the adapter and recentre it on the new start.
     */
    public void setStart(DateTime start) {
        if (mCalendarAdapter == null) {
            mCalendarAdapter = new EndlessCalendarViewAdapter(mCalendarPager, start, this);
        } else {
            mCalendarAdapter.setCurrentDay(start);
        }

        mStartMonth = start;
        // The pager shows the start's month until the first debounced page change.
        mCurrentMonth = start;
        mCalendarAdapter.setOnDifferentMonthChangeListener(this);
        mCalendarPager.setAdapter(mCalendarAdapter);

        // Do a layout on a delay.
        postDelayed(new Runnable() {
            @Override
            public void run() {
                mCalendarPager.requestLayout();
            }
        }, 1000);
    }

    @Override
    public void onCellClick(CalendarCellView view, int position) {
        if (mOnCellClickListener != null) {
            mOnCellClickListener.onCellClick(view, position);
        }
    }

    @Override
    public boolean setSelectDay(DateTime day) {
        mCalendarAdapter.setSelectDay(day);
        return false;
    }

    public DateTime getSelectDay() {
        return mCalendarAdapter.getSelectDay();
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        if (mOnPageChangeListener != null) {
            mOnPageChangeListener.onPageScrolled(position, positionOffset, positionOffsetPixels);
        }
    }

    @Override
    public void onPageSelected(final int position) {
        onPageChanged(position);
    }

    /**
     * Called on page changed. Schedules the debounced handling, dropping any pending one.
     */
    private void onPageChanged(final int newPage) {
        if (debouncer == null) {
            return;
        }

        // Drops every pending callback on this handler. Of several page changes within 200 ms,
        // only the last is handled and loaded.
        debouncer.removeCallbacksAndMessages(null);
        debouncer.postDelayed(new Runnable() {
            @Override
            public void run() {
                onPageChangedDebounced(newPage);
            }
        }, 200);
    }

    /**
     * Called on page did changed. Debounced so that it doesn't get called
     * multiple times at once.
     *
     * @param position
     */
    private void onPageChangedDebounced(int position) {
        // The page position is shifted by the adapter's starting index. For example, position 2
        // with starting index 5 gives 7, used below as month of year July. The start carries the
        // dashboard's lenient chronology, so 13 rolls over to January of the next year.
        final int newPosition = position + mCalendarAdapter.getStartingIndex();

        if (mOnPageChangeListener != null) {
            mOnPageChangeListener.onPageSelected(newPosition);
        }

        mCurrentMonth = mStartMonth.withMonthOfYear(newPosition);

        // Listeners hear about the page even with no signed-in user; only the loading is skipped.
        if (User.currentUser() == null) {
            return;
        }

        final DateTime startDateTime = DateUtils.getFirstDayOfMonth(getStart().getYear(), (newPosition - 1));
        // The window spans 100 days from the start date. Times are sent as whole seconds since the
        // epoch.
        final DateTime endDateTime = startDateTime.plusDays(100);
        final long startTime = (startDateTime.getMillis() / 1000);
        final long endTime = (endDateTime.getMillis() / 1000);

        // Load user workouts into calendar
        UserWorkout.index(new HashMap() {{
            put("start_date", startTime);
            put("end_date", endTime);
        }}, Api.HTTPCachePolicy.PriorityFresh).done(new DoneCallback() {
            @Override
            public void onDone(Object response) {
                List<UserWorkout> userWorkouts = (List<UserWorkout>) ((Api.ApiResponse) response).getResult();
                DateTime endPlusOne = endDateTime.plusDays(1);

                // Clear logged workouts
                DateTime curDay = startDateTime;
                // Clears every day from start through endDateTime's day inclusive (101 days), so
                // workouts deleted on the server disappear. Days outside the window keep their
                // data.
                while (curDay.isBefore(endPlusOne)) {
                    CalendarCache.getCalendarDayForDay(curDay).clearLoggedWorkouts();
                    curDay = curDay.plusDays(1);
                }

                for (UserWorkout workout : userWorkouts) {
                    org.joda.time.LocalDate workoutDate = workout.getWorkoutDate();
                    CalendarCache.getCalendarDayForDay(workoutDate).addLoggedWorkout(workout);
                }
            }
        });
        Event.index(new HashMap() {{
            put("start", startTime);
            put("end", endTime);
            put("object_type", "workout");
        }}, Api.HTTPCachePolicy.PriorityFresh).done(new DoneCallback() {
            @Override
            public void onDone(Object response) {
                List<Event> events = (List<Event>) ((Api.ApiResponse) response).getResult();
                DateTime endPlusOne = endDateTime.plusDays(1);

                // Clear scheduled events
                DateTime curDay = startDateTime;
                while (curDay.isBefore(endPlusOne)) {
                    CalendarCache.getCalendarDayForDay(curDay).clearScheduledEvents();
                    curDay = curDay.plusDays(1);
                }

                for (Event event : events) {
                    org.joda.time.LocalDate eventDate = event.getDate();
                    CalendarCache.getCalendarDayForDay(eventDate).addScheduledEvent(event);
                }
            }
        });
    }

    @Override
    public void onPageScrollStateChanged(int state) {
        if (mOnPageChangeListener != null) {
            mOnPageChangeListener.onPageScrollStateChanged(state);
        }
    }

    public void refresh() {
        mCalendarAdapter.notifyDataSetChanged();
    }

    public EndlessCalendarViewAdapter getAdapter() {
        return mCalendarAdapter;
    }

    public void setCurrentDay(DateTime day) {
        mCalendarAdapter.setCurrentDay(day);
    }

    @Override
    public void onDifferentMonth(int differentMonth) {
        // Moves by the difference in month of year. For example, a current month of 3 and a tapped
        // month of 4 moves one page forward, and so does 13 (the next January) after a December.
        // Until a debounced page change sets it, mCurrentMonth is the start's month.
        int monthDifference = differentMonth - mCurrentMonth.getMonthOfYear();

        mCalendarPager.setCurrentItem(mCalendarPager.getCurrentItem() + monthDifference);
        FZLog.d("CalendarPager", "Difference: " + monthDifference + " month: " + differentMonth);
    }
}
