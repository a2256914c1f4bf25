/*
 * Shows one day's cells, one GroupCell per adapter position, stacked vertically. It rebuilds them
 * from a WorkoutDayAdapter whenever that adapter reports a change. It also listens to the cached
 * CalendarDay for the adapter's date and asks the adapter to refresh when the day is updated.
 * setWorkoutDayAdapter swaps out both listeners of the previous adapter before wiring new ones.
 * onDetachedFromWindow removes the day listener. Cell clicks go to the WorkoutResponder as a
 * workout, event or empty-day click.
 */
package com.jallafen.android.common.views;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import com.jallafen.android.common.adapters.dashboard.WorkoutDayAdapter;
import com.jallafen.android.common.calendar.CalendarCache;
import com.jallafen.android.common.calendar.CalendarDay;
import com.jallafen.android.common.calendar.EndlessDayAdapter;

import org.joda.time.DateTime;

public class WorkoutDayView extends LinearLayout implements View.OnClickListener {

    /**
     * Date of the current adapter, kept so the same CalendarDay can be looked up again to
     * unregister the listener.
     */
    private DateTime mDate;
    private EndlessDayAdapter.WorkoutResponder mResponder;

    private CalendarDay.OnDayUpdatedListener mDayUpdatedListener;

    private WorkoutDayAdapter mAdapter;
    private DataSetObserver mAdapterObserver;

    public WorkoutDayView(Context context) {
        super(context);
        setupUI(context);
    }

    public WorkoutDayView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setupUI(context);
    }

    public WorkoutDayView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setupUI(context);
    }

    protected void setupUI(Context context) {
        setOrientation(VERTICAL);
    }

    @Override protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Unregisters from the cached day, so it no longer calls back into this view after detach.
        if (mDate != null && mDayUpdatedListener != null) {
            CalendarDay calendarDay = CalendarCache.getCalendarDayForDay(mDate);
            calendarDay.unregisterDayListener(mDayUpdatedListener);
        }
        mDayUpdatedListener = null;
    }

    public void setWorkoutDayAdapter(final WorkoutDayAdapter workoutDayAdapter) {
        // Removes the listener of the previous day, otherwise updates to that day would keep
        // refreshing the old adapter.
        if (mDate != null && mDayUpdatedListener != null) {
            CalendarDay calendarDay = CalendarCache.getCalendarDayForDay(mDate);
            calendarDay.unregisterDayListener(mDayUpdatedListener);
        }
        // Likewise the previous adapter's observer, or its changes would refill this view.
        if (mAdapter != null) {
            mAdapter.unregisterDataSetObserver(mAdapterObserver);
        }
        mAdapter = workoutDayAdapter;

        mDate = workoutDayAdapter.getDay();
        CalendarDay calendarDay = CalendarCache.getCalendarDayForDay(mDate);
        mDayUpdatedListener = new CalendarDay.OnDayUpdatedListener() {
            @Override public void onDayUpdated(CalendarDay day) {
                // post() runs the refresh on the UI thread, whatever thread reports the day
                // update.
                post(new Runnable() {
                    @Override public void run() {
                        workoutDayAdapter.refreshData();
                    }
                });
            }
        };
        calendarDay.registerDayListener(mDayUpdatedListener);

        // Fills the view once now, then again on every change the adapter reports through the
        // observer.
        fillView(workoutDayAdapter);
        workoutDayAdapter.registerDataSetObserver(mAdapterObserver = new DataSetObserver() {
            @Override public void onChanged() {
                super.onChanged();
                fillView(workoutDayAdapter);
            }
        });
    }

    private void fillView(WorkoutDayAdapter workoutDayAdapter) {
        // Removes all cells and asks the adapter for new ones with no view to reuse, so each fill
        // builds fresh cells.
        removeAllViews();

        for (int i = 0; i < workoutDayAdapter.getCount(); i++) {
            GroupCell groupCell = workoutDayAdapter.getView(i, null, this);
            if (groupCell == null) continue;
            // A cell is shown only if it has a user workout or event, unless the adapter has at
            // most one item. For example, with 3 items where only position 1 has a workout, a
            // single child with id 1 is added.
            if (groupCell.hasUserWorkoutOrEvent() || workoutDayAdapter.getCount() <= 1) {
                groupCell.setId(i);
                groupCell.setOnClickListener(this);
                groupCell.setDate(mDate);
                addView(groupCell);
            }
        }
    }

    public void setWorkoutResponder(EndlessDayAdapter.WorkoutResponder responder) {
        mResponder = responder;
    }

    /**
     * A user workout takes precedence over an event; a cell with neither is reported as an empty
     * day with its date.
     */
    @Override public void onClick(View v) {
        if (mResponder != null && v instanceof GroupCell) {
            GroupCell groupCell = (GroupCell) v;
            if (groupCell.getUserWorkout() != null) {
                mResponder.onWorkoutClick(groupCell.getUserWorkout(), groupCell.getDate());
            } else if (groupCell.getEvent() != null) {
                mResponder.onEventClick(groupCell.getEvent(), groupCell.getDate());
            } else {
                mResponder.onNoWorkoutClick(groupCell.getDate());
            }
        }
    }
}
