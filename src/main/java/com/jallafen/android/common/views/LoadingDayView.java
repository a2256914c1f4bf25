/*
 * A ListView that, once given a WorkoutDayAdapter, looks up that adapter's day in CalendarCache
 * and registers a listener on it. Each update posts a refreshData call for the adapter. Setting
 * any other adapter, or detaching from the window, unregisters the listener and clears both
 * fields, so at most one day is followed at a time.
 */
package com.jallafen.android.common.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.jallafen.android.common.adapters.dashboard.WorkoutDayAdapter;
import com.jallafen.android.common.calendar.CalendarCache;
import com.jallafen.android.common.calendar.CalendarDay;

/**
 * The list of the selected day's cells. Given a WorkoutDayAdapter, it follows that day in
 * CalendarCache and has the adapter re-read it whenever workouts or events arrive.
 */
public class LoadingDayView extends ListView {

    /**
     * The day being followed. It is null when the adapter is not a WorkoutDayAdapter or after the
     * view was detached.
     */
    private CalendarDay mCalendarDay;
    /**
     * Held here because the day keeps its listeners only weakly.
     */
    private CalendarDay.OnDayUpdatedListener mDayUpdatedListener;

    public LoadingDayView(Context context) {
        super(context);
    }

    public LoadingDayView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public LoadingDayView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        super.setAdapter(adapter);
        // Runs for every adapter, including null or another type, so the previous day's listener
        // does not go on refreshing an adapter this list no longer shows.
        stopFollowingDay();

        if (adapter instanceof WorkoutDayAdapter) {
            final WorkoutDayAdapter workoutDayAdapter = (WorkoutDayAdapter) adapter;
            mCalendarDay = CalendarCache.getCalendarDayForDay(workoutDayAdapter.getDay());
            mDayUpdatedListener = new CalendarDay.OnDayUpdatedListener() {
                @Override
                public void onDayUpdated(CalendarDay day) {
                    // Posted so that refreshData runs on the thread that owns this view, whichever
                    // thread reports the update, and only after the current callback has returned.
                    post(new Runnable() {
                        @Override
                        public void run() {
                            workoutDayAdapter.refreshData();
                        }
                    });
                }
            };
            mCalendarDay.registerDayListener(mDayUpdatedListener);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Once off screen the list stops listening. Re-attaching does not register again until
        // setAdapter is called anew.
        stopFollowingDay();
    }

    private void stopFollowingDay() {
        // setAdapter sets both fields together, so this check only matters before the first
        // WorkoutDayAdapter arrives and after a clear.
        if (mCalendarDay != null && mDayUpdatedListener != null) {
            mCalendarDay.unregisterDayListener(mDayUpdatedListener);
        }
        mCalendarDay = null;
        mDayUpdatedListener = null;
    }
}
