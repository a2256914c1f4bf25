/*
 * Shows the dashboard as a month-paging calendar inside the parent dashboard fragment. The pager
 * takes its starting month and highlighted day from the parent's current day when it is bound.
 * Each page change pushes the shown month and year back to the parent, so the action bar dropdown
 * follows the paging. Tapping a cell stores that day on the parent and rebuilds the workout list
 * below the calendar through the base class. The parent's Today action calls setCurrentDay to move
 * the pager and the list together.
 */
package com.jallafen.android.common.fragments.dashboard;

import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.widget.AbsListView;

import com.crashlytics.android.Crashlytics;
import com.jallafen.android.common.R;
import com.jallafen.android.common.calendar.CalendarAdapter;
import com.jallafen.android.common.calendar.CalendarCellView;
import com.jallafen.android.common.calendar.CalendarPager;
import com.lorretor.android.powerinflater.view.PIMethod;
import com.lorretor.android.powerinflater.view.PIView;
import com.lorretor.android.util.FZLog;
import com.google.android.gms.tagmanager.DataLayer;
import com.google.android.gms.tagmanager.TagManager;

import org.joda.time.DateTime;
import org.joda.time.chrono.GregorianChronology;
import org.joda.time.chrono.LenientChronology;

public class CalendarDashboardFragment extends DashSwipeListBaseFragment implements
        CalendarAdapter.OnCellClickListener
{
    private static final String TAG = CalendarDashboardFragment.class.getSimpleName();

    @PIView(id = R.id.calendarPager)
    private CalendarPager mCalendarPager;

    /**************************************************************************/
    // Lifecycle
    /**************************************************************************/

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        mLayout = R.layout.fragment_calendar;
    }

    @Override
    public void onResume()
    {
        super.onResume();

        // Reports a screen view to Tag Manager on every resume, then leaves a breadcrumb with the
        // class name in the Crashlytics log.
        TagManager tagManager = TagManager.getInstance(getContext());
        DataLayer dataLayer = tagManager.getDataLayer();
        dataLayer.pushEvent("screenView", DataLayer.mapOf("screenName", "CalendarDashboardFragment"));
        Crashlytics.log(TAG);
    }

    /**************************************************************************/
    // UI
    /**************************************************************************/

    @SuppressWarnings("unused")
    @PIMethod(id = R.id.calendarPager)
    private void setupCalendar(CalendarPager calendarPager)
    {
        // Both the first visible month and the highlighted day come from the parent's shared
        // current day, so this tab opens on the day last chosen in either dashboard.
        calendarPager.setStart(getDashboard().getCurrentDay());
        calendarPager.setSelectDay(getDashboard().getCurrentDay());
        // The pager's adapter becomes the ISelectAdapter held by the base class.
        mSelectAdapter = calendarPager.getAdapter();

        calendarPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener()
        {
            @Override
            public void onPageSelected(int position)
            {
                // The year comes from the pager's start and the page position is used directly as
                // the month of year; the lenient chronology rolls an out-of-range month into a
                // neighbouring year instead of throwing, e.g. position 13 from start year Y gives
                // month 1 of Y+1, and position 0 gives month 12 of Y-1.
                DateTime lenient = new DateTime(LenientChronology.getInstance(GregorianChronology.getInstance()));
                DateTime dateTime = lenient.withYear(mCalendarPager.getStart().getYear()).
                        withMonthOfYear(position);
                FZLog.d(TAG, "Current Position: " + position + " mm/year: " +
                        dateTime.monthOfYear() + " " + dateTime.getYear());
                // Keeps the parent's dropdown label on the month now on screen.
                getDashboard().setCurrentMonthYear(dateTime.getMonthOfYear(), dateTime.getYear());
            }

            @Override
            public void onPageScrollStateChanged(int state)
            {
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels)
            {
            }
        });
        calendarPager.setOnCellClickListener(this);
        // The dropdown is synced once here for the starting month; later changes arrive through
        // onPageSelected.
        getDashboard().setCurrentMonthYear(calendarPager.getStart().getMonthOfYear(),
                calendarPager.getStart().getYear());
    }

    @Override
    public void actionBarForFragment(boolean menuOpen)
    {
        // Don't do anything. We don't need any of this parent's UI
    }

    @Override
    public void onCellClick(CalendarCellView view, int position)
    {
        // The tapped day is stored on the parent first, so a later tab switch starts from it, and
        // then the workout list is rebuilt for that day.
        DateTime dateTime = view.getDay();
        getDashboard().setCurrentDay(dateTime);
        setWorkoutDay(dateTime);
    }

    /**************************************************************************/
    // Methods
    /**************************************************************************/

    public void refresh()
    {
        // Needs the view bound, since mCalendarPager is dereferenced without a check.
        super.refresh();
        mCalendarPager.refresh();
    }

    public void setCurrentDay(DateTime currentDay)
    {
        // Called from the parent's Today action: moves the pager to the day and rebuilds the
        // workout list for it.
        mCalendarPager.setCurrentDay(currentDay);
        setWorkoutDay(currentDay);
    }

    @Override
    public void onScrollStateChanged(AbsListView absListView, int scrollState)
    {
        // Only defers to the base implementation, which is empty.
        super.onScrollStateChanged(absListView, scrollState);
    }
}
