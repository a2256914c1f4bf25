/*
 * Shows the day dashboard: a strip of days, the user's points header, and below them the base
 * class's workout list for the selected day. The strip is seeded from the parent's current day
 * when it is bound and reports taps through onCellClick, which stores the day on the parent and
 * rebuilds the list. The parent's Today action reaches setCurrentDay, and workout stat updates go
 * straight into the strip's stats view. Each resume refreshes the points header and records a
 * screen view.
 */
package com.jallafen.android.common.fragments.dashboard;

import android.os.Bundle;

import com.crashlytics.android.Crashlytics;
import com.jallafen.android.common.R;
import com.jallafen.android.common.calendar.CalendarAdapter;
import com.jallafen.android.common.calendar.CalendarCellView;
import com.jallafen.android.common.fragments.userprof.ProfileFragment;
import com.jallafen.android.common.models.UserWorkout;
import com.jallafen.android.common.views.DashboardDayStripView;
import com.jallafen.android.common.views.user.UserPointsView;
import com.jallafen.android.common.views.user.UserWorkoutStatsView;
import com.lorretor.android.powerinflater.view.PIMethod;
import com.lorretor.android.powerinflater.view.PIView;
import com.google.android.gms.tagmanager.DataLayer;
import com.google.android.gms.tagmanager.TagManager;

import java.util.List;

import org.joda.time.DateTime;

public class DashDayFragment extends DashSwipeListBaseFragment implements UserWorkoutStatsView.UserStatsChangedListener,
        CalendarAdapter.OnCellClickListener
{
    private static final String TAG = DashDayFragment.class.getSimpleName();
    @PIView
    private DashboardDayStripView dashboardDayStripView;
    @PIView
    private UserPointsView userPointsView;

    /**************************************************************************/
    // Lifecycle
    /**************************************************************************/

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Set up UI
        mLayout = R.layout.fragment_dashboard;


        // Set up the user stats refresh method (called via handler)
        mUserInfoRunnable = new Runnable()
        {
            @Override
            public void run()
            {
                // The strip is refreshed only while this fragment is visible and its view is
                // bound, so a run after the fragment leaves the screen does nothing.
                if (isVisible() && dashboardDayStripView != null)
                {
                    dashboardDayStripView.refresh();
                }
            }
        };
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // userPointsView is used here without a null check, so the view must already be bound when
        // the fragment resumes.
        userPointsView.refresh();

        TagManager tagManager = TagManager.getInstance(getContext());
        DataLayer dataLayer = tagManager.getDataLayer();
        dataLayer.pushEvent("screenView", DataLayer.mapOf("screenName", "DashDayFragment"));
        Crashlytics.log(TAG);
    }

    /**************************************************************************/
    // UI
    /**************************************************************************/

    @SuppressWarnings("unused")
    @PIMethod
    private void setupUserPointsView(UserPointsView view)
    {
        // Restyles the points header for this screen: white background, grey points text and black
        // user name, then loads its data.
        view.setBackgroundColor(getResources().getColor(android.R.color.white));
        view.getPointsForUser().setTextColor(getResources().getColor(R.color.exercise_detail_grey));
        view.getUserName().setTextColor(getResources().getColor(android.R.color.black));

        view.refresh();
    }

    @SuppressWarnings("unused")
    @PIMethod
    private void setupDashboardDayStripView(DashboardDayStripView dashboardDayStripView)
    {
        // The click listener is attached before the strip is moved to and highlights the parent's
        // current day.
        dashboardDayStripView.setOnCellClickListener(this);
        dashboardDayStripView.setCurrentDay(getDashboard().getCurrentDay());
        dashboardDayStripView.setSelectDay(getDashboard().getCurrentDay());
        // The strip itself serves as the ISelectAdapter for the base class.
        mSelectAdapter = dashboardDayStripView;
    }

    @Override
    public void actionBarForFragment(boolean menuOpen)
    {
        // Skip the refresh while the drawer is open, or when the view is not bound yet.
        if (!menuOpen && userPointsView != null)
        {
            userPointsView.refresh();
        }
    }

    @PIMethod
    private void onClickUserPointsView()
    {
        // Opening the profile needs a logged-in user; when canPerformActionWithLoggedIn returns
        // false, nothing else happens here.
        if (canPerformActionWithLoggedIn())
        {
            replaceFragment(ProfileFragment.class, null, true, getString(R.string.tag_profile));
        }
    }

    /**************************************************************************/
    // Listeners
    /**************************************************************************/

    @Override
    public void userStatsChanged(List<UserWorkout> workouts)
    {
        // Replaces the base behaviour of forwarding to a registered listener: the stats go
        // straight into the strip, and are dropped while the strip is not bound.
        if (dashboardDayStripView != null)
        {
            dashboardDayStripView.getUserStats().setStats(workouts);
        }
    }


    @Override
    public void onCellClick(CalendarCellView view, int position)
    {
        // Same flow as the calendar dashboard: the parent keeps the day so a tab switch starts
        // from it, then the list below is rebuilt.
        DateTime dateTime = view.getDay();
        getDashboard().setCurrentDay(dateTime);
        setWorkoutDay(dateTime);
    }

    /**************************************************************************/
    // Methods
    /**************************************************************************/

    public void setCurrentDay(DateTime currentDay) {
        // Called from the parent's Today action; assumes the strip is already bound.
        dashboardDayStripView.setCurrentDay(currentDay);
        setWorkoutDay(currentDay);
    }
}
