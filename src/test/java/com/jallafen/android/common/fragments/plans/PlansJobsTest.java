/*
 * Robolectric tests drive MainActivity through the workout-plan screens: the catalogue opened from
 * the drawer menu, a plan opened from a view intent, a plan's workouts browsed by week down to one
 * exercise, and a workout logged from a current plan. Each test resets the app with
 * AppRun.freshApp, signs in where it needs a user, and launches the activity. It then alternates
 * the click helper with until, which waits on the strings gathered from the window's decor view.
 * Nothing is shared between tests except what AppRun sets up.
 */
package com.jallafen.android.common.fragments.plans;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Spinner;

import com.jallafen.android.common.AppRun;
import com.jallafen.android.common.R;
import com.jallafen.android.common.activities.MainActivity;
import com.jallafen.android.common.app.Application;
import com.jallafen.android.common.caches.UserInfoCache;
import com.jallafen.android.common.views.PlanStartWorkoutView;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/** Jobs 14, 25 and 26: the plan catalogue, a plan and its workouts, logging from a current plan. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h900dp")
public class PlansJobsTest {

    @Test
    public void job25_drawerPlansListsTheCatalogueAndOpensAPlan() throws Exception {
        // Resetting first keeps statics left by an earlier test from leaking into this one.
        AppRun.freshApp();
        AppRun.signIn("anna@example.com", "anna-pass");
        MainActivity activity = AppRun.launch();
        // The drawer's rows live in a ListView nested inside the MenuView, so the lookup goes
        // through both ids.
        ListView menu = activity.findViewById(R.id.MenuView).findViewById(R.id.listView);
        // Every row whose adapter item equals "Plans" is clicked; if no row matches, nothing is
        // clicked and the wait below fails.
        for (int i = 0; i < menu.getAdapter().getCount(); i++) {
            if ("Plans".equals(menu.getAdapter().getItem(i))) menu.performItemClick(null, i, i);
        }
        // The catalogue shows up some time after the click, so the test waits on one entry before
        // checking the rest in one go.
        until(() -> texts(activity).contains("5K Starter"));
        assertTrue(texts(activity).containsAll(Arrays.asList("Workout Plans", "Beginner Strength", "14 Days / 2 Days per week / Beginner")));

        click(activity, "Beginner Strength");
        until(() -> texts(activity).contains("Two weeks of basic strength work."));
        // The objectives are a single text that joins a heading and bullet lines with newlines, so
        // the whole string must match exactly.
        assertTrue(texts(activity).contains("Objectives\n\u2022 Strength\n\u2022 Technique"));
        // Start Workout logs the workout picked in the spinner.
        ((Spinner) activity.findViewById(R.id.spinnerView)).setSelection(1);
        // Waiting on the second day's title confirms the spinner change reached the view before
        // Start Workout reads it.
        until(() -> texts(activity).contains("Week 1, Day 2: Upper Body"));
        click(activity, "Start Workout");
        // Both texts are required because the log screen's title can appear before its exercise
        // rows are filled.
        until(() -> texts(activity).contains("Log Workout") && texts(activity).contains("Push-Up"));
        // Built as a layout builds it, with no plan, the picker has nothing to select.
        assertEquals(0L, (long) new PlanStartWorkoutView(activity, (AttributeSet) null).getSelectedWorkoutId());
    }

    @Test
    public void job25_aPlanOpensBySlug() throws Exception {
        AppRun.freshApp();
        // An ACTION_VIEW intent whose data path ends in the plan's slug makes the activity open
        // that plan directly, here with no user signed in.
        MainActivity activity = AppRun.launch(new Intent(Application.getInstance(), MainActivity.class)
                .setAction(Intent.ACTION_VIEW).setData(Uri.parse("http://127.0.0.1:8765/workout-plans/five-k-starter")));
        until(() -> texts(activity).contains("Build up to a 5K run."));
        assertTrue(texts(activity).containsAll(Arrays.asList("5K Starter", "Week 1, Day 1: First Run", "View Workouts")));
        // Signed out, its workouts open too; a plan's time is in seconds.
        click(activity, "View Workouts");
        until(() -> texts(activity).contains("Week 1"));
        click(activity, "Week 1");
        until(() -> texts(activity).contains("First Run"));
        click(activity, "First Run");
        // The set summary only appears once the workout's exercise screen has loaded and formatted
        // its time and distance.
        until(() -> texts(activity).contains("1 set: 10 min x 1 mi"));
    }

    @Test
    public void job26_aPlansWorkoutsByWeekAndDayAndOneWorkoutsExercises() throws Exception {
        AppRun.freshApp();
        AppRun.signIn("anna@example.com", "anna-pass");
        MainActivity activity = AppRun.launch(new Intent(Application.getInstance(), MainActivity.class)
                .setAction(Intent.ACTION_VIEW).setData(Uri.parse("http://127.0.0.1:8765/workout-plans/beginner-strength")));
        until(() -> texts(activity).contains("View Workouts"));
        click(activity, "View Workouts");
        until(() -> texts(activity).contains("Week 2"));
        // While the plan's workouts are listed, the action bar carries the plan's name.
        assertEquals("Beginner Strength", activity.getActionBar().getTitle());
        click(activity, "Week 1");
        until(() -> texts(activity).contains("Upper Body"));
        click(activity, "Week 2");
        until(() -> texts(activity).contains("Easy Run"));
        // The texts are passed as the failure message so a mismatch shows everything on screen;
        // day labels and workout names are separate views, which is why "Day 1: " keeps its
        // trailing space.
        assertTrue(texts(activity).toString(), texts(activity).containsAll(Arrays.asList("Day 1: ", "Legs", "Day 2: ", "Upper Body")));

        click(activity, "Upper Body");
        until(() -> texts(activity).contains("Push-ups in a circuit."));
        assertTrue(texts(activity).containsAll(Arrays.asList("Workout Details", "Circuit: 3 rds", "Push-Up", "1 set: 15")));
        click(activity, "Push-Up");
        // An exercise's steps are one text, numbered and joined with newlines.
        until(() -> texts(activity).contains("Steps\n1. Lower your chest.\n2. Push up."));

        // The session has ended meanwhile (a 401 signs the user out): Log asks to sign in first.
        activity.onBackPressed();
        // The wait ensures the Log button clicked below belongs to the workout details screen and
        // not the exercise screen.
        until(() -> texts(activity).contains("Workout Details"));
        UserInfoCache.getSharedInstance().erase();
        activity.findViewById(R.id.appButton).performClick();
        // Settling without a condition gives the dialog time to show; no log fragment may be added
        // while it is open.
        AppRun.settle();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertNull(AppRun.fragment(activity, activity.getString(R.string.tag_log_workout)));
    }

    @Test
    public void job14_logAWorkoutFromMyCurrentPlan() throws Exception {
        AppRun.freshApp();
        AppRun.signIn("anna@example.com", "anna-pass");
        MainActivity activity = AppRun.launch();
        // The bottom bar's button opens the list of sources for a new log.
        activity.findViewById(R.id.appButton).performClick();
        until(() -> texts(activity).contains("A Workout from Current Plan(s)"));
        click(activity, "A Workout from Current Plan(s)");
        until(() -> texts(activity).contains("Beginner Strength"));
        assertTrue(texts(activity).contains("Current Workout Plans"));
        // Only the user's current plans are listed, so a catalogue plan outside them must be
        // absent.
        assertTrue(!texts(activity).contains("5K Starter"));

        click(activity, "Beginner Strength");
        until(() -> texts(activity).contains("Week 1"));
        click(activity, "Week 1");
        until(() -> texts(activity).contains("Legs"));
        click(activity, "Legs");
        // The plan view shows weights as plain decimals; after Log, the log screen shows the same
        // sets as whole pounds.
        until(() -> texts(activity).contains("3 sets: 10 x 95.0, 10 x 95.0, 10 x 95.0"));
        activity.findViewById(R.id.appButton).performClick();
        until(() -> texts(activity).contains("Log Workout") && texts(activity).contains("Barbell Squat"));
        assertTrue(texts(activity).contains("3 sets: 10 x 95 lbs, 10 x 95 lbs, 10 x 95 lbs"));
    }

    private static List<String> texts(MainActivity activity) {
        // Every check in this class reads the strings that AppRun.texts gathers from the whole
        // window.
        return AppRun.texts(activity.getWindow().getDecorView());
    }

    /** Taps the shown view with this text as the user does: its clickable parent, or its list row. */
    private static void click(MainActivity activity, String text) {
        View view = AppRun.withText(activity.getWindow().getDecorView(), text);
        // A missing view fails here, and the message lists what was on screen.
        assertNotNull(text + " in " + texts(activity), view);
        while (!view.isClickable() && !(view.getParent() instanceof AdapterView)) view = (View) view.getParent();
        if (view.isClickable()) {
            view.performClick();
        } else {
            // The list's own item click is used so its OnItemClickListener receives the row's
            // position and id.
            AdapterView<?> list = (AdapterView<?>) view.getParent();
            int position = list.getPositionForView(view);
            list.performItemClick(view, position, list.getItemIdAtPosition(position));
        }
    }

    /** Idles until the condition holds; the machine may be busy, so up to a minute. */
    private static void until(Callable<Boolean> condition) throws Exception {
        // Six rounds of AppRun.waitFor, each bounded by that helper's own limit, before giving up.
        for (int i = 0; i < 6; i++) {
            if (AppRun.waitFor(condition)) return;
        }
        // Evaluating once more after the last round turns a timeout into a failed assertion with a
        // message.
        assertTrue("condition never held", condition.call());
    }
}
