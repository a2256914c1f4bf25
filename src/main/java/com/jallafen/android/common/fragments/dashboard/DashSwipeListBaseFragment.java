/*
 * Holds the behaviour shared by the dashboard children: a LoadingDayView listing one day's
 * workouts and events, and routing of taps on its rows. When that view is bound, the list is built
 * for the parent's current day and the parent becomes the responder for row taps. setWorkoutDay
 * swaps in a fresh adapter for any later day. Row taps are sorted by what the tapped cell holds
 * and handed to the responder, and stats updates are passed to an optional listener. getDashboard
 * assumes this fragment is a child of DashboardParentFragment.
 */
package com.jallafen.android.common.fragments.dashboard;

import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;

import com.jallafen.android.common.adapters.dashboard.WorkoutDayAdapter;
import com.jallafen.android.common.calendar.EndlessDayAdapter;
import com.jallafen.android.common.fragments.AppFragment;
import com.jallafen.android.common.interfaces.ISelectAdapter;
import com.jallafen.android.common.models.UserWorkout;
import com.jallafen.android.common.views.GroupCell;
import com.jallafen.android.common.views.LoadingDayView;
import com.jallafen.android.common.views.user.UserWorkoutStatsView;
import com.lorretor.android.powerinflater.view.PIMethod;
import com.lorretor.android.powerinflater.view.PIView;
import com.lorretor.android.util.FZLog;

import java.util.List;

import org.joda.time.DateTime;

public abstract class DashSwipeListBaseFragment extends AppFragment implements
        AdapterView.OnItemClickListener,
        UserWorkoutStatsView.UserStatsChangedListener,
        AbsListView.OnScrollListener
{
    /**
     * Bound by the inflater; setWorkoutDay dereferences it, so the view must be bound before a day
     * is set.
     */
    @PIView
    protected LoadingDayView workoutDayView;
    /**
     * Optional listener; stats updates are dropped while it is null.
     */
    private UserWorkoutStatsView.UserStatsChangedListener mStatsListener;
    /**
     * Receives row taps; set to the parent when the list view is bound, or replaced through
     * setWorkoutResponder.
     */
    private EndlessDayAdapter.WorkoutResponder mResponder;

    /**************************************************************************/
    // UI
    /**************************************************************************/

    @SuppressWarnings("unused")
    @PIMethod
    private void setupWorkoutDayView(LoadingDayView loadingDayView)
    {
        // Builds the list for the parent's current day and makes the parent handle row taps.
        setWorkoutDay(getDashboard().getCurrentDay());
        mResponder = getDashboard();
        loadingDayView.setOnScrollListener(this);
    }

    /**************************************************************************/
    // Listeners
    /**************************************************************************/

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id)
    {
        // Taps on rows that are not GroupCells, and every tap while no responder is set, are
        // ignored.
        if (view instanceof GroupCell)
        {
            if (mResponder != null)
            {
                GroupCell groupCell = (GroupCell) view;
                // A workout wins over an event, and a cell with neither falls through to the
                // no-workout path with the cell's date, e.g. an empty day row leads to
                // onNoWorkoutClick.
                if (groupCell.getUserWorkout() != null)
                {
                    mResponder.onWorkoutClick(groupCell.getUserWorkout(), groupCell.getDate());
                }
                else if (groupCell.getEvent() != null)
                {
                    mResponder.onEventClick(groupCell.getEvent(), groupCell.getDate());
                }
                else
                {
                    mResponder.onNoWorkoutClick(groupCell.getDate());
                }
            }
        }
    }

    @Override
    public void userStatsChanged(List<UserWorkout> workouts)
    {
        if (mStatsListener != null)
        {
            mStatsListener.userStatsChanged(workouts);
        }
    }

    @Override
    public void onScrollStateChanged(AbsListView absListView, int scrollState)
    {

    }

    @Override
    public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount,
            int totalItemCount)
    {
        // Only logs the visible range; no paging or loading starts from here.
        FZLog.d("DashSwipeListBaseFragment", "Stats: " + firstVisibleItem + " "
                + visibleItemCount + " " + totalItemCount);
    }

    /**************************************************************************/
    // Methods
    /**************************************************************************/

    public void refresh()
    {

    }

    protected void setWorkoutDay(DateTime dateTime)
    {
        //Sets up LoadingDayView, attaching a new adapter

        WorkoutDayAdapter workoutDayAdapter = new WorkoutDayAdapter(dateTime, this);
        // A new adapter is built on every day change, and this fragment is handed to it both as a
        // constructor argument and as its item click listener.
        workoutDayAdapter.setOnItemClickListener(this);

        workoutDayView.setAdapter(workoutDayAdapter);
        // The click listener is set on both the adapter and the list, and both end in onItemClick.
        workoutDayView.setOnItemClickListener(this);
    }

    /**************************************************************************/
    // Accessors
    /**************************************************************************/

    protected ISelectAdapter mSelectAdapter;

    public DashboardParentFragment getDashboard()
    {
        // Casts without a check, so this fragment must be hosted as a child of
        // DashboardParentFragment or the cast throws ClassCastException; with no parent fragment
        // it returns null.
        return (DashboardParentFragment)getParentFragment();
    }

    public void setWorkoutResponder(EndlessDayAdapter.WorkoutResponder responder)
    {
        // Replaces the responder set during view setup; passing null turns off row taps.
        mResponder = responder;
    }

    public void setStatsChangedListener(UserWorkoutStatsView.UserStatsChangedListener statsChangedListener)
    {
        // Passing null stops stats forwarding.
        mStatsListener = statsChangedListener;
    }
}
