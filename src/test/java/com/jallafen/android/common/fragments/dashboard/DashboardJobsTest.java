/*
 * Tests the dashboard's day strip, month calendar and list views under Robolectric against the
 * local test server, and also tests CalendarDay's completion rules and WorkoutDayView reuse
 * directly. Most tests sign in and launch through launchAsAnna, find views by their text through
 * AppRun, and tap them with tap, which climbs to a clickable parent and then settles the main
 * looper. cell searches the view tree for the CalendarCellView of a given date. window rebuilds
 * the full URL the app requests for its date window, so a test can ask UrlDiskCache whether that
 * fetch happened. logWorkout posts through the app's own Api and waits for its callback.
 */
package com.jallafen.android.common.fragments.dashboard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.alibaba.fastjson.JSON;
import com.jallafen.android.common.AppRun;
import com.jallafen.android.common.R;
import com.jallafen.android.common.activities.MainActivity;
import com.jallafen.android.common.app.Application;
import com.jallafen.android.common.adapters.dashboard.WorkoutDayAdapter;
import com.jallafen.android.common.calendar.CalendarCache;
import com.jallafen.android.common.calendar.CalendarCellView;
import com.jallafen.android.common.calendar.CalendarDay;
import com.jallafen.android.common.fragments.workouts.LogWorkoutFragment;
import com.jallafen.android.common.fragments.workouts.LogWorkoutTypesFragment;
import com.jallafen.android.common.fragments.workouts.UserWorkoutFragment;
import com.jallafen.android.common.models.Event;
import com.jallafen.android.common.models.UserWorkout;
import com.jallafen.android.common.services.Api;
import com.jallafen.android.common.services.UrlDiskCache;
import com.jallafen.android.common.views.DashboardDayStripView;
import com.jallafen.android.common.views.GroupCell;
import com.jallafen.android.common.views.WorkoutDayView;

import java.time.Duration;
import java.util.Arrays;

import org.joda.time.DateTime;
import org.joda.time.LocalDate;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * Jobs 1 and 9 (the dashboard) against the stand-in server, where anna logged a workout
 * ("Legs") yesterday and has events today ("Upper Body", plan workout 12) and in 2 days ("Easy Run").
 */
@RunWith(RobolectricTestRunner.class)
public class DashboardJobsTest {

    @Test
    public void job1_startLandsOnTheDashboardDayStrip() throws Exception {
        // Starts without signing in: the first screen must be the dashboard with its day strip
        // visible.
        AppRun.freshApp();
        MainActivity activity = AppRun.launch();
        assertTrue(AppRun.fragment(activity, activity.getString(R.string.tag_dashboard)).isVisible());
        assertTrue(activity.findViewById(R.id.dashboardDayStripView).isShown());
    }

    @Test
    public void job9_dayCalendarAndListShowTheServersWorkoutsAndEvents() throws Exception {
        final MainActivity activity = launchAsAnna();
        final View root = activity.getWindow().getDecorView();
        assertTrue(AppRun.waitFor(() -> AppRun.withText(root, "Upper Body") != null));
        // Her points: the sum of her workouts' points (Legs: 28).
        assertTrue(AppRun.waitFor(() -> AppRun.withText(root, "28 points") != null));
        // Selecting yesterday's cell swaps the day list to that day's logged workout.
        tap(cell(root, LocalDate.now().minusDays(1)));
        assertTrue(AppRun.waitFor(() -> AppRun.withText(root, "Legs") != null));
        // The duration text has two spaces between the minutes and seconds parts.
        assertTrue(AppRun.texts(root).contains("30m  0s"));

        // Next week, then Today through the action bar: today is selected again with its event.
        ViewPager week = (ViewPager) activity.findViewById(R.id.numberPager);
        // Moves the week pager one page forward; settle lets the pager lay out the new week before
        // its cells are searched.
        week.setCurrentItem(week.getCurrentItem() + 1);
        AppRun.settle();
        // The same weekday a week on has no event, so today's event must no longer be shown.
        tap(cell(root, LocalDate.now().plusDays(7)));
        assertNull(AppRun.withText(root, "Upper Body"));
        // The action bar's Today item must bring the strip back and select today again.
        assertTrue(shadowOf(activity).getOptionsMenu().performIdentifierAction(R.id.today, 0));
        AppRun.settle();
        assertTrue(cell(root, LocalDate.now()).isSelectedDay());
        assertTrue(AppRun.waitFor(() -> AppRun.withText(root, "Upper Body") != null));

        // Navigation item 1 is the calendar child fragment inside the dashboard fragment, found by
        // its tag.
        activity.getActionBar().setSelectedNavigationItem(1);
        AppRun.settle();
        assertNotNull(child(activity, R.string.tag_calendar_dashboard));
        tap(cell(root, LocalDate.now().plusDays(2)));
        assertTrue(AppRun.waitFor(() -> AppRun.withText(root, "Easy Run") != null));

        activity.getActionBar().setSelectedNavigationItem(2);
        // Item 2 is the list view; the header formatted as "EEEE, MMMM d, yyyy" for two days ahead
        // shows that the day picked in the calendar carries over.
        final String header = LocalDate.now().plusDays(2).toString("EEEE, MMMM d, yyyy");
        assertTrue(AppRun.waitFor(() -> AppRun.texts(root).containsAll(Arrays.asList(header, "Easy Run"))));
        assertNotNull(child(activity, R.string.tag_list_dashboard));
    }

    @Test
    public void job9_tapsOpenTheWorkoutTheEventOrTheLogChoice() throws Exception {
        final MainActivity activity = launchAsAnna();
        final View root = activity.getWindow().getDecorView();
        assertTrue(AppRun.waitFor(() -> AppRun.withText(root, "Upper Body") != null));
        // Tapping today's planned event opens the log form with the event's plan workout id (12)
        // in its arguments.
        tap(AppRun.withText(root, "Upper Body"));
        LogWorkoutFragment log = (LogWorkoutFragment) AppRun.fragment(activity, activity.getString(R.string.tag_log_workout));
        assertEquals(12L, log.getArguments().getLong("planWorkoutId"));

        activity.onBackPressed();
        AppRun.settle();
        tap(cell(root, LocalDate.now().minusDays(1)));
        assertTrue(AppRun.waitFor(() -> AppRun.withText(root, "Legs") != null));
        tap(AppRun.withText(root, "Legs"));
        // Tapping a logged workout opens its details instead of the log form.
        assertTrue(AppRun.fragment(activity, activity.getString(R.string.tag_workout_details)) instanceof UserWorkoutFragment);

        activity.onBackPressed();
        AppRun.settle();
        tap(cell(root, LocalDate.now().plusDays(1)));
        // An empty day shows the no-workout text, and tapping it opens the workout type choice for
        // that day.
        tap(AppRun.withText(root, activity.getString(R.string.dashboard_no_workout)));
        LogWorkoutTypesFragment types = (LogWorkoutTypesFragment) AppRun.fragment(activity, activity.getString(R.string.tag_select_workout));
        // selectedDate is a DateTime, so only its yyyy-MM-dd part is compared with the LocalDate.
        assertEquals(LocalDate.now().plusDays(1).toString(),
                ((DateTime) types.getArguments().getSerializable("selectedDate")).toString("yyyy-MM-dd"));
    }

    /** The window asked for, and a workout logged beside the day's event or for it. */
    @Test
    public void dayFetchesItsWindowAndShowsAWorkoutBesideOrForTheEvent() throws Exception {
        AppRun.freshApp();
        AppRun.signIn("anna@example.com", "anna-pass");
        // The workout is logged before launch, so the first dashboard fetch already includes it.
        logWorkout("{\"workout\":{\"name\":\"Stretch\"}}");
        MainActivity activity = AppRun.launch();
        final View root = activity.getWindow().getDecorView();
        // Both window responses must be in the disk cache, which shows that launch fetched the
        // calendar events and the workouts for the same window.
        assertNotNull(UrlDiskCache.getInstance().getJson(window("/calendar?end=%2$d&object_type=workout&start=%1$d")));
        assertNotNull(UrlDiskCache.getInstance().getJson(window("/workouts?end_date=%2$d&start_date=%1$d")));

        // Another workout today: the event stays, the day is in progress.
        assertTrue(AppRun.waitFor(() -> AppRun.texts(root).containsAll(Arrays.asList("Stretch", "Upper Body"))));
        // A workout with no plan id leaves the event unmatched, so the day is only in progress.
        assertEquals(CalendarCellView.State.IN_PROGRESS, CalendarCache.getCalendarDayForDay(LocalDate.now()).getCellState());

        // The event's own workout: it takes the event's row, the day is complete.
        logWorkout("{\"workout\":{\"name\":\"Upper Body done\",\"plan_workout_id\":12}}");
        ((DashboardDayStripView) activity.findViewById(R.id.dashboardDayStripView)).onPageChangedDebounced(0);
        assertTrue(AppRun.waitFor(() -> AppRun.withText(root, "Upper Body done") != null));
        // The workout with plan_workout_id 12 matches the event's object_id 12, so today becomes
        // complete.
        assertEquals(CalendarCellView.State.COMPLETE, CalendarCache.getCalendarDayForDay(LocalDate.now()).getCellState());
        ListView rows = (ListView) activity.findViewById(R.id.workoutDayView);
        assertTrue(AppRun.texts(rows).contains("Stretch"));
        // Every row must hold a UserWorkout: the event's row was replaced by its workout, not
        // shown beside it; each child is expected to be a GroupCell.
        for (int i = 0; i < rows.getChildCount(); i++) {
            assertNotNull(((GroupCell) rows.getChildAt(i)).getUserWorkout());
        }
    }

    /** A plan workout logged twice completes its day only when each event has its own log. */
    @Test
    public void aDayIsCompleteWhenEachEventIsLoggedAndAReusedDayViewShowsOnlyItsNewDay() throws Exception {
        AppRun.freshApp();
        CalendarDay day = new CalendarDay(DateTime.now());
        // Worked example: event 12 with two logs of plan 12 is complete; once event 13 is added
        // with no log of its own, the day is only in progress.
        day.addScheduledEvent(new Event(JSON.parseObject("{\"object_id\":12}")));
        day.addLoggedWorkout(new UserWorkout(JSON.parseObject("{\"id\":1,\"plan_workout_id\":12}")));
        day.addLoggedWorkout(new UserWorkout(JSON.parseObject("{\"id\":2,\"plan_workout_id\":12}")));
        assertEquals(CalendarCellView.State.COMPLETE, day.getCellState());
        day.addScheduledEvent(new Event(JSON.parseObject("{\"object_id\":13}")));
        assertEquals(CalendarCellView.State.IN_PROGRESS, day.getCellState());

        // The day list reuses a day's view for another day; the old day's adapter no longer fills it.
        CalendarCache.getCalendarDayForDay(DateTime.now().minusDays(1))
                .addScheduledEvent(new Event(JSON.parseObject("{\"object_id\":12,\"text\":\"Upper Body\"}")));
        WorkoutDayView view = new WorkoutDayView(Application.getInstance());
        WorkoutDayAdapter yesterday = new WorkoutDayAdapter(DateTime.now().minusDays(1), null);
        // The same view gets yesterday's adapter first and then one for five days ahead, as a
        // recycled list view would.
        view.setWorkoutDayAdapter(yesterday);
        view.setWorkoutDayAdapter(new WorkoutDayAdapter(DateTime.now().plusDays(5), null));
        // Refreshing the replaced adapter must not write into the view, which now belongs to the
        // later day.
        yesterday.refreshData();
        assertNull(AppRun.withText(view, "Upper Body"));
    }

    /** Right after the calendar opens, a tap on a day of the next month turns one page on. */
    @Test
    public void calendarTapOnTheNextMonthRightAfterOpeningTurnsOnePage() throws Exception {
        MainActivity activity = launchAsAnna();
        activity.getActionBar().setSelectedNavigationItem(1);
        // Idles only 100 ms so the tap lands right after the calendar opens, before any longer
        // delayed work runs.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        // The month ViewPager is the first child of the calendar pager container.
        ViewPager months = (ViewPager) ((ViewGroup) activity.findViewById(R.id.calendarPager)).getChildAt(0);
        int page = months.getCurrentItem();
        // The current month's page is found by its tag, which equals its index. The first of next
        // month is looked up among that page's cells, and tapping it must turn exactly one page,
        // for example from page 5 to page 6.
        tap(cell(months.findViewWithTag(page), LocalDate.now().plusMonths(1).withDayOfMonth(1)));
        assertEquals(page + 1, months.getCurrentItem());
    }

    @Test
    public void loggedOutTheStatsAreBlurredTheFetchesSkippedAndADayAsksToSignIn() throws Exception {
        AppRun.freshApp();
        MainActivity activity = AppRun.launch();
        View root = activity.getWindow().getDecorView();
        // Signed out, the stats sit under a blur view at alpha 0.25.
        assertEquals(0.25f, activity.findViewById(R.id.blurView).getAlpha(), 0);
        // No calendar window is cached, so the signed-out dashboard never fetched it.
        assertNull(UrlDiskCache.getInstance().getJson(window("/calendar?end=%2$d&object_type=workout&start=%1$d")));
        assertNull(AppRun.withText(root, "Upper Body"));

        tap(AppRun.withText(root, activity.getString(R.string.dashboard_no_workout)));
        // A dialog opens instead of the log screen, asking the user to sign in.
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    /** A request for today's window: the first of the previous month to 100 days on, in seconds. */
    private static String window(String pathAndQuery) {
        // The window starts at the start of the first day of the previous month and ends 100 days
        // later.
        DateTime start = LocalDate.now().minusMonths(1).withDayOfMonth(1).toDateTimeAtStartOfDay();
        // The times are Unix seconds (milliseconds / 1000). %1$d is the start and %2$d the end, so
        // each endpoint's query can name them in its own order. The base URL prefix makes the
        // string equal to the URL the app requested.
        return Application.getResourceString(R.string.api_base_url)
                + String.format(pathAndQuery, start.getMillis() / 1000, start.plusDays(100).getMillis() / 1000);
    }

    private static MainActivity launchAsAnna() throws Exception {
        AppRun.freshApp();
        AppRun.signIn("anna@example.com", "anna-pass");
        return AppRun.launch();
    }

    /** Logs a workout for anna through the app's Api (which sends her token). */
    private static void logWorkout(String json) throws Exception {
        // A one-element array lets the callback lambda set the flag.
        final boolean[] done = {false};
        // The callback marks completion whether or not an error came back; the test only waits for
        // the call to finish.
        Api.getInstance().post(Application.getResourceString(R.string.api_base_url) + "/workouts",
                JSON.parseObject(json), (error, response) -> done[0] = true);
        assertTrue(AppRun.waitFor(() -> done[0]));
    }

    private static Object child(MainActivity activity, int tag) {
        // Nested dashboard screens live in the dashboard fragment's child fragment manager, not
        // the activity's.
        return AppRun.fragment(activity, activity.getString(R.string.tag_dashboard))
                .getChildFragmentManager().findFragmentByTag(activity.getString(tag));
    }

    /** A day cell of the week strip or the month grid. */
    private static CalendarCellView cell(View view, LocalDate day) {
        // Compares at day precision: getDay is a DateTime, while LocalDate.toString gives
        // yyyy-MM-dd.
        if (view instanceof CalendarCellView && ((CalendarCellView) view).getDay().toString("yyyy-MM-dd").equals(day.toString())) {
            return (CalendarCellView) view;
        }
        // Searches depth first through child views and returns the first matching cell, or null if
        // there is none.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            CalendarCellView found = cell(((ViewGroup) view).getChildAt(i), day);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** Clicks the view, or its nearest clickable parent, as a tap would. */
    private static void tap(View view) {
        // Text views inside a row are usually not clickable themselves, so the walk goes up to the
        // view that handles the click.
        while (!view.isClickable()) {
            view = (View) view.getParent();
        }
        view.performClick();
        // Settling after the click lets fragment transactions and posted work finish before the
        // next assertion.
        AppRun.settle();
    }
}
