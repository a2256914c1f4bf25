/*
 * Hosts the dashboard: an action bar dropdown picks which child fills the child frame (day,
 * calendar or list), and this fragment keeps the shared current day that children read when they
 * bind and write when a day is tapped. The dropdown adapter shows a month and year that the
 * children and setCurrentDay keep up to date. Row taps from the children's lists arrive through
 * the responder methods, which open workout details, log a planned workout, or start a new log
 * after a login check. The Today menu item resets the current day and pushes it to whichever child
 * is found. A delayed runnable posted on resume refreshes the points header.
 */
package com.jallafen.android.common.fragments.dashboard;

import android.app.ActionBar;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;

import com.crashlytics.android.Crashlytics;
import com.jallafen.android.common.R;
import com.jallafen.android.common.adapters.dashboard.DashboardAdapter;
import com.jallafen.android.common.calendar.EndlessDayAdapter;
import com.jallafen.android.common.fragments.AppFragment;
import com.jallafen.android.common.fragments.workouts.LogWorkoutFragment;
import com.jallafen.android.common.fragments.workouts.LogWorkoutTypesFragment;
import com.jallafen.android.common.fragments.workouts.UserWorkoutFragment;
import com.jallafen.android.common.models.Event;
import com.jallafen.android.common.models.User;
import com.jallafen.android.common.models.UserWorkout;
import com.jallafen.android.common.utils.DateUtils;
import com.jallafen.android.common.views.user.UserPointsView;
import com.lorretor.android.device.DeviceInfo;
import com.lorretor.android.drawerlayout.DrawerLayoutModule;
import com.lorretor.android.powerinflater.menuitem.PIMenuMethod;
import com.lorretor.android.powerinflater.view.PIMethod;
import com.lorretor.android.powerinflater.view.PIView;
import com.lorretor.android.powerinflater.view.PowerInflater;
import com.google.android.gms.tagmanager.DataLayer;
import com.google.android.gms.tagmanager.TagManager;

import org.joda.time.DateTime;
import org.joda.time.chrono.GregorianChronology;
import org.joda.time.chrono.LenientChronology;

/**
 * The Dashboard portion of the app.
 * Holds a child frame that determines, via an actionbar dropdown,
 * which dashboard is currently visible
 */
public class DashboardParentFragment extends AppFragment implements DrawerLayoutModule.ActionBarListener,
        ActionBar.OnNavigationListener, EndlessDayAdapter.WorkoutResponder
{
    private static final String TAG = DashboardParentFragment.class.getSimpleName();

    /**
     * Starts on today's month and year and is later moved by the children and setCurrentDay.
     */
    private DashboardAdapter mDashboardAdapter = new DashboardAdapter(
            DateUtils.getLenientDay().getMonthOfYear(), DateUtils.getLenientDay().getYear());
    /**
     * Null until first read or set; getCurrentDay creates it on demand.
     */
    private DateTime mCurrentDay;
    /**
     * Dropdown index of the shown child: 0 is the day dashboard, 1 the calendar, any other value
     * the list. It outlives child replacement, so setupChildFrame restores the last tab.
     */
    private int mCurrentTab = 0;
    @PIView(id = R.id.userPointsView)
    private UserPointsView userPointsView;

    /**************************************************************************/
    // Lifecycle
    /**************************************************************************/

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Set up UI
        mLayout = R.layout.fragment_empty;

        // Set up the user stats refresh method (called via handler)
        mUserInfoRunnable = new Runnable()
        {
            @Override
            public void run()
            {
                // Finds the points view again on each run and skips silently when either the
                // fragment view or the points view is missing.
                if (getView() != null) {
                    userPointsView = (UserPointsView) getView().findViewById(R.id.userPointsView);
                    if (userPointsView != null) {
                        userPointsView.refresh();
                    }
                }
            }
        };
    }

    @Override
    public void onResume()
    {
        super.onResume();

        // Hide the back caret in the actionbar
        hideBackCaret();

        // Show the bottom bar Log button
        getMainActivity().showBottomBar(getString(R.string.log), new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Not logged in?
                if (User.currentUser() == null)
                {
                    // Without a user, only the login dialog is shown and nothing is opened.
                    showLoginDialog();
                    return;
                }

                // Logged in
                Bundle bundle = new Bundle();
                // The bottom button always logs for today, unlike onNoWorkoutClick, which uses the
                // tapped row's date.
                bundle.putSerializable("selectedDate", DateUtils.getLenientDay());
                bundle.putSerializable("userId", User.currentUser().getUserId());
                // Opens the workout type picker in the main content area, replacing the whole
                // dashboard rather than only the child frame.
                getMainActivity().getDrawerLayoutModule().replaceFragment(
                        LogWorkoutTypesFragment.class, bundle, true, R.id.ContentView,
                        getString(R.string.tag_select_workout));
            }
        });

        // Below API 17, invalidate the options menu after a short delay
        if (!DeviceInfo.isAboveOrEqualToApiLevel(17))
        {
            handler.postDelayed(new Runnable()
            {
                @Override
                public void run()
                {
                    supportInvalidateOptionsMenu();
                }
            }, 500);
        }

        // Start the user stats refresh method (called via handler)
        handler.postDelayed(mUserInfoRunnable, 5000);

        TagManager tagManager = TagManager.getInstance(getContext());
        DataLayer dataLayer = tagManager.getDataLayer();
        dataLayer.pushEvent("screenView", DataLayer.mapOf("screenName", "DashboardParentFragment"));
        Crashlytics.log(TAG);
    }

    /**************************************************************************/
    // UI
    /**************************************************************************/

    @PIMethod
    private void setupChildFrame(FrameLayout frameLayout)
    {
        // Builds whichever child was last selected, so the tab choice holds while this fragment
        // lives.
        goToChild(mCurrentTab);
    }

    @PIMethod
    private void setupUserPointsView(UserPointsView view)
    {
        // Sets black text for both the points and the user name, then loads the view's data.
        view.getPointsForUser().setTextColor(getResources().getColor(android.R.color.black));
        view.getUserName().setTextColor(getResources().getColor(android.R.color.black));
        view.refresh();
    }

    @Override
    public void actionBarForFragment(boolean menuOpen)
    {
        // Don't do anything while the drawer is open
        if (!menuOpen)
        {
            // Set Navigation icon to a list and turn off title.
            if (getActionBar().getNavigationMode() != ActionBar.NAVIGATION_MODE_LIST)
            {
                // The list callbacks are installed only when switching into list mode, so repeated
                // calls keep the existing callbacks; the saved tab is then reselected in the
                // dropdown.
                getActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_LIST);
                getActionBar().setListNavigationCallbacks(mDashboardAdapter, this);
                getActionBar().setSelectedNavigationItem(mCurrentTab);
            }

            // No "title" needed
            getActionBar().setDisplayShowTitleEnabled(false);

            // Hide the back caret
            hideBackCaret();
        }

        // Bind the actionbar to the child fragment in case it cares
        CalendarDashboardFragment calendarDashboard = getCalendarChild();
        // Children are looked up by tag, so only a child found in the manager receives the call;
        // the menu state is passed down even while the drawer is open.
        if (calendarDashboard != null)
        {
            calendarDashboard.actionBarForFragment(menuOpen);
        }

        // Bind the actionbar to the child fragment in case it cares
        DashDayFragment dayDashboard = getDashhboardChild();
        if (dayDashboard != null)
        {
            dayDashboard.actionBarForFragment(menuOpen);
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
    {
        super.onCreateOptionsMenu(menu, inflater);

        // With the drawer open the Today item is left out, leaving only what the superclass added.
        if (getMainActivity().isDrawerOpen())
        {
            return;
        }

        // Today always shows in the action bar with its text; PowerInflater then connects item
        // clicks to this fragment's @PIMenuMethod methods.
        menu.add(Menu.NONE, R.id.today, Menu.NONE, getString(R.string.today))
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT);

        PowerInflater.setNativeOnMenuItemClicks(this, getActivity(), menu);
    }

    @PIMenuMethod
    private void onMenuItemClickToday()
    {
        // Reset the current day and jump to today
        mCurrentDay = DateUtils.getLenientDay();

        // mCurrentDay is set directly rather than through setCurrentDay, so this method itself
        // does not touch the dropdown's month and year.
        CalendarDashboardFragment calendarDashboard = getCalendarChild();
        if (calendarDashboard != null)
        {
            // Each child that is found moves its own view and rebuilds its workout list for today;
            // a child that is not found is skipped.
            calendarDashboard.setCurrentDay(mCurrentDay);
        }

        DashDayFragment dayDashboard = getDashhboardChild();
        if (dayDashboard != null)
        {
            dayDashboard.setCurrentDay(mCurrentDay);
        }
    }

    /**************************************************************************/
    // Listeners
    /**************************************************************************/

    @Override
    public boolean onNavigationItemSelected(int itemPosition, long itemId)
    {
        // goToChild always returns false, which tells the action bar the selection was not
        // handled.
        return goToChild(itemPosition);
    }

    @Override
    public void onWorkoutClick(UserWorkout workout, DateTime date)
    {
        // Opens the logged workout's details, passing the tapped date and the workout's id.
        Bundle args = new Bundle();
        args.putSerializable("date", date);
        args.putLong("userWorkoutId", workout.getUserWorkoutId());
        replaceFragment(UserWorkoutFragment.class, args, true, getString(R.string.tag_workout_details));
    }

    @Override
    public void onEventClick(Event event, DateTime date)
    {
        Bundle bundle = new Bundle();
        // Logs a planned workout: the event's object id is sent as the plan workout id, along with
        // the current user's id and the tapped date.
        bundle.putLong("userId", User.currentUser().getUserId());
        bundle.putSerializable("date", date);
        bundle.putLong("planWorkoutId", event.getObjectId());
        replaceFragment(LogWorkoutFragment.class, bundle, true, getString(R.string.tag_log_workout));
    }

    @Override
    public void onNoWorkoutClick(DateTime date)
    {
        // Not logged in?
        if (User.currentUser() == null)
        {
            // Without a user, only the login dialog opens and no fragment is replaced.
            showLoginDialog();
            return;
        }

        // Logged in
        Bundle bundle = new Bundle();
        // Opens the same picker as the bottom Log button, but dated with the tapped empty row.
        bundle.putSerializable("selectedDate", date);
        bundle.putSerializable("userId", User.currentUser().getUserId());
        getMainActivity().getDrawerLayoutModule().replaceFragment(
                LogWorkoutTypesFragment.class, bundle, true, R.id.ContentView,
                getString(R.string.tag_select_workout));
    }

    /**************************************************************************/
    // Methods
    /**************************************************************************/

    private boolean goToChild(int tab)
    {
        // Without an attached activity nothing is replaced and mCurrentTab keeps its old value.
        if (getActivity() != null)
        {
            if (tab == 0) // Day dashboard
            {
                replaceChildFragment(DashDayFragment.class, null, false, R.id.childFrame,
                        getString(R.string.tag_dash_day));
            }
            else if (tab == 1) // Calendar dashboard
            {
                replaceChildFragment(CalendarDashboardFragment.class, null, false, R.id.childFrame,
                        getString(R.string.tag_calendar_dashboard));
            }
            else // List dashboard
            {
                // Every index other than 0 or 1 lands here, e.g. index 2 from the dropdown opens
                // the list dashboard.
                replaceChildFragment(ListDashboardFragment.class, null, false, R.id.childFrame,
                        getString(R.string.tag_list_dashboard));
            }
            // Stored only after a child was replaced.
            mCurrentTab = tab;
        }

        return false;
    }

    protected DashDayFragment getDashhboardChild()
    {
        // Returns null when no fragment with the day tag is found in the child manager.
        return (DashDayFragment) getChildFragmentManager().findFragmentByTag(getString(R.string.tag_dash_day));
    }

    protected CalendarDashboardFragment getCalendarChild()
    {
        return (CalendarDashboardFragment)getChildFragmentManager().findFragmentByTag(
                getString(R.string.tag_calendar_dashboard));
    }

    /**************************************************************************/
    // Accessors
    /**************************************************************************/

    public void setCurrentMonthYear(int month, int year)
    {
        // Used by the calendar child to follow paging; unlike setCurrentDay it leaves mCurrentDay
        // unchanged.
        mDashboardAdapter.setMonthYear(month, year);
    }

    protected void setCurrentDay(DateTime currentDay)
    {
        // Children call this when a day is tapped, so the day survives tab switches; e.g. a day in
        // the month already shown leaves the adapter alone, while a day in the next month moves
        // the dropdown to that month and year.
        mCurrentDay = currentDay;

        // Only update the adapter when the month or year changes
        if (mDashboardAdapter.getMonth() != mCurrentDay.getMonthOfYear() ||
                mDashboardAdapter.getYear() != mCurrentDay.getYear())
        {
            mDashboardAdapter.setMonthYear(mCurrentDay.getMonthOfYear(), mCurrentDay.getYear());
        }
    }

    public DateTime getCurrentDay()
    {
        if (mCurrentDay == null)
        {
            // Created on first read with the lenient Gregorian chronology; later reads return the
            // same instance until a new day is set.
            mCurrentDay = new DateTime(LenientChronology.getInstance(GregorianChronology.getInstance()));
        }
        return mCurrentDay;
    }
}
