package com.jallafen.android.common.adapters.dashboard;

import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;

import com.jallafen.android.common.R;
import com.jallafen.android.common.calendar.CalendarCache;
import com.jallafen.android.common.calendar.CalendarDay;
import com.jallafen.android.common.models.Event;
import com.jallafen.android.common.models.UserWorkout;
import com.jallafen.android.common.views.GroupCell;
import com.jallafen.android.common.views.user.UserWorkoutStatsView;

import java.util.ArrayList;
import java.util.List;

import org.joda.time.DateTime;

/**
 * The cells of one day from CalendarCache: its logged workouts, then its scheduled events that
 * have no logged workout, or else a single empty cell. Each read hands the logged workouts to the
 * stats listener.
 */
public class WorkoutDayAdapter extends BaseAdapter {

    private DateTime mDay;
    private UserWorkoutStatsView.UserStatsChangedListener mListener;
    private AdapterView.OnItemClickListener mOnItemClickListener;
    /**
     * UserWorkouts and Events.
     */
    private List<Object> mItems = new ArrayList<Object>();

    /**
     * @param listener may be null
     */
    public WorkoutDayAdapter(DateTime day, UserWorkoutStatsView.UserStatsChangedListener listener) {
        mDay = day;
        mListener = listener;
        refreshData();
    }

    public DateTime getDay() {
        return mDay;
    }

    public void setOnItemClickListener(AdapterView.OnItemClickListener listener) {
        mOnItemClickListener = listener;
    }

    /**
     * Re-reads the day from CalendarCache.
     */
    public void refreshData() {
        CalendarDay calendarDay = CalendarCache.getCalendarDayForDay(mDay);

        List<UserWorkout> workouts = new ArrayList<UserWorkout>(calendarDay.getLoggedScheduledWorkouts());
        workouts.addAll(calendarDay.getLoggedNotScheduledWorkouts());

        List<Object> items = new ArrayList<Object>(workouts);
        for (Event event : calendarDay.getScheduledEvents()) {
            if (calendarDay.loggedScheduledWorkout(event) == null) {
                items.add(event);
            }
        }
        mItems = items;

        if (mListener != null) {
            mListener.userStatsChanged(workouts);
        }
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return Math.max(1, mItems.size());
    }

    /**
     * @return a UserWorkout, an Event, or null for the empty cell
     */
    @Override
    public Object getItem(int position) {
        return position < mItems.size() ? mItems.get(position) : null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * A new cell each time, so no earlier binding lingers. Taps go to the item click listener, if
     * one is set.
     */
    @Override
    public GroupCell getView(final int position, View convertView, final ViewGroup parent) {
        GroupCell cell = new GroupCell(parent.getContext());
        Object item = getItem(position);

        if (item instanceof UserWorkout) {
            cell.setUserWorkout((UserWorkout) item, position);
        } else if (item instanceof Event) {
            cell.setEvent((Event) item, position);
        } else {
            cell.setUserWorkout(null, position);
            cell.setText(parent.getContext().getString(R.string.dashboard_no_workout));
        }
        cell.setDate(mDay);

        if (mOnItemClickListener != null) {
            cell.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mOnItemClickListener.onItemClick(parent instanceof AdapterView ? (AdapterView<?>) parent : null,
                            v, position, getItemId(position));
                }
            });
        }
        return cell;
    }
}
