/*
 * Shows a paged strip of week cells above a workout stats view, and when the user settles on a
 * page it loads logged workouts and scheduled workout events for a window around that week into
 * the shared calendar cache. The adapter is created in setupNumberPager while the layout is
 * inflated, and refresh, setSelectDay and setCurrentDay pass straight through to it with no null
 * check. Page selections go through a 200 ms Handler debounce, so only the last page the user
 * stays on sends requests. Cell clicks from the adapter are passed on to an optional outside
 * listener.
 */
package com.jallafen.android.common.views;

import android.content.Context;
import android.os.Handler;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

import com.jallafen.android.common.R;
import com.jallafen.android.common.calendar.CalendarAdapter;
import com.jallafen.android.common.calendar.CalendarCache;
import com.jallafen.android.common.calendar.CalendarCellView;
import com.jallafen.android.common.calendar.EndlessWeekAdapter;
import com.jallafen.android.common.interfaces.ISelectAdapter;
import com.jallafen.android.common.models.Event;
import com.jallafen.android.common.models.User;
import com.jallafen.android.common.models.UserWorkout;
import com.jallafen.android.common.services.Api;
import com.jallafen.android.common.utils.DateUtils;
import com.jallafen.android.common.views.user.UserWorkoutStatsView;
import com.lorretor.android.endlessviews.EndlessViewPager;
import com.lorretor.android.powerinflater.view.PIMethod;
import com.lorretor.android.powerinflater.view.PIView;
import com.lorretor.android.powerinflater.view.PowerInflater;

import java.util.HashMap;
import java.util.List;

import org.jdeferred.DoneCallback;
import org.joda.time.DateTime;

public class DashboardDayStripView extends RelativeLayout implements CalendarAdapter.OnCellClickListener,
                                                                     ViewPager.OnPageChangeListener, ISelectAdapter {
  @PIView private EndlessViewPager  numberPager;
  @PIView private UserWorkoutStatsView userStatsView;

  private EndlessWeekAdapter mAdapter;
  private CalendarAdapter.OnCellClickListener mOnCellClickListener;

  /**
   * A Handler built with no arguments is tied to the looper of the thread that constructs the
   * view; it only delays and collapses page-change work.
   */
  private Handler debouncer = new Handler();

  public DashboardDayStripView(Context context) {
    super(context);
    setupUI(context);
  }

  public DashboardDayStripView(Context context, AttributeSet attrs) {
    super(context, attrs);
    setupUI(context);
  }

  public DashboardDayStripView(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
    setupUI(context);
  }

  protected void setupUI(Context context) {
    PowerInflater.inflate(this, context, R.layout.view_dashboard_day_strip_view);
    setBackgroundColor(context.getResources().getColor(android.R.color.white));
  }

  @PIMethod
  private void setupNumberPager(EndlessViewPager viewPager) {
    viewPager.setOnPageChangeListener(this);
    // The adapter starts from the lenient current day and gets this view as its click listener; it
    // is stored in mAdapter in the same expression.
    viewPager.setAdapter(mAdapter = new EndlessWeekAdapter(viewPager, DateUtils.getLenientDay(), this));
    // Integer division of the screen width by seven days, so a full-width pager gets cells about
    // as tall as they are wide; for example, 1080 px gives a height of 154 px.
    int height = viewPager.getResources().getDisplayMetrics().widthPixels / 7;
    RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
      RelativeLayout.LayoutParams.MATCH_PARENT, height);

    viewPager.setLayoutParams(params);
  }

  /**
   * Only redraws the stats view and the adapter; new data is fetched only through page changes.
   */
  public void refresh() {
    userStatsView.refresh();
    mAdapter.refresh();
  }

  public void setOnCellClickListener(CalendarAdapter.OnCellClickListener onCellClickListener) {
    mOnCellClickListener = onCellClickListener;
  }

  public UserWorkoutStatsView getUserStats() {
    return userStatsView;
  }

  @Override
  public void onCellClick(CalendarCellView cellView, int position) {
    // Clicks are dropped when no listener has been set.
    if (mOnCellClickListener != null) {
      mOnCellClickListener.onCellClick(cellView, position);
    }
  }

  @Override
  public boolean setSelectDay(DateTime day) {
    return mAdapter.setSelectDay(day);
  }

  public void setCurrentDay(DateTime day) {
    mAdapter.setCurrentDay(day);
  }

  @Override
  public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
  }

  @Override
  public void onPageSelected(int position) {
    // Only page selection starts loading; scroll progress and state callbacks are ignored.
    onPageChanged(position);
  }

  @Override
  public void onPageScrollStateChanged(int state) {
  }

  private void onPageChanged(final int newPage) {
    if (debouncer == null) {
      return;
    }
    // Removes any pending run, so flipping quickly through five pages sends requests only for the
    // last one that stays selected for 200 ms.
    debouncer.removeCallbacksAndMessages(null);
    debouncer.postDelayed(new Runnable() {
      @Override
      public void run() {
        onPageChangedDebounced(newPage);
      }
    }, 200);
  }

  public void onPageChangedDebounced(int newPage) {
    // Without a signed-in user, nothing is requested and the cache is left as it is.
    if (User.currentUser() == null) { return; }
    // Converts the pager position into a week number by adding the adapter's starting index.
    // Joda's withWeekOfWeekyear then throws if that number is outside the current week-year's
    // range.
    newPage += mAdapter.getStartingIndex();
    // Moves today's date into that week and then back one month. For a week in mid-May, now is
    // mid-April, start is April 1 and end is 100 days later, July 10.
    final DateTime now = DateUtils.getLenientDay().withWeekOfWeekyear(newPage).minusMonths(1);
    final DateTime start = DateUtils.getFirstDayOfMonth(now.getYear(), now.getMonthOfYear());
    final DateTime end = start.plusDays(100);

    // Both bounds are sent to the API as whole seconds since the epoch.
    final long startTime = start.getMillis() / 1000;
    final long endTime = end.getMillis() / 1000;

    // The two requests are independent and touch different parts of each cached day (logged
    // workouts versus scheduled events), so their callbacks may finish in either order.
    UserWorkout.index(new HashMap<String, Object>(){{
      put("start_date", Long.valueOf(startTime));
      put("end_date", Long.valueOf(endTime));
    }}, Api.HTTPCachePolicy.PriorityFresh).done(new DoneCallback() {
      @Override
      public void onDone(Object response) {
        // Assumes the response result is a list of UserWorkout; any other type fails the cast
        // here.
        List<UserWorkout> workouts = (List<UserWorkout>) ((Api.ApiResponse) response).getResult();
        DateTime nextDay = end.plusDays(1);
        DateTime currentDay = start;
        // Clears every day from start through end inclusive (101 days, since the loop stops before
        // end plus one) before adding the results back. Workouts deleted on the server then
        // disappear, and repeated fetches do not add duplicates.
        while (currentDay.isBefore(nextDay)) {
          CalendarCache.getCalendarDayForDay(currentDay).clearLoggedWorkouts();
          currentDay = currentDay.plusDays(1);
        }

        for (UserWorkout userWorkout : workouts) {
          // Each workout is filed under its own workout date.
          CalendarCache.getCalendarDayForDay(userWorkout.getWorkoutDate()).addLoggedWorkout(userWorkout);
        }
      }
    });

    // The event query uses the keys start and end, not the workout query's keys, and asks only for
    // events whose object type is workout.
    Event.index(new HashMap<String, Object>(){{
      put("start", Long.valueOf(startTime));
      put("end", Long.valueOf(endTime));
      put("object_type", "workout");
    }}, Api.HTTPCachePolicy.PriorityFresh).done(new DoneCallback() {
      @Override
      public void onDone(Object response) {
        List<Event> events = (List<Event>) ((Api.ApiResponse) response).getResult();
        DateTime nextDay = end.plusDays(1);
        DateTime currentDay = start;
        // Same inclusive clear as above, for scheduled events only, so a fresh event list replaces
        // the old one.
        while (currentDay.isBefore(nextDay)) {
          CalendarCache.getCalendarDayForDay(currentDay).clearScheduledEvents();
          currentDay = currentDay.plusDays(1);
        }

        for (Event event : events) {
          CalendarCache.getCalendarDayForDay(event.getDate()).addScheduledEvent(event);
        }
      }
    });
  }
}
