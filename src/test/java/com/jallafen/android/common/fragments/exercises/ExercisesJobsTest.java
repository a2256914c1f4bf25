/*
 * Tests the exercise list and search, the exercise page opened by its slug, its history, and the
 * picker that adds exercises to a workout being logged, all under Robolectric against the local
 * test server. The tests read the screen through texts, which collects the visible strings, and
 * act through click, which walks up to the nearest clickable parent, and through the activity's
 * real options menu via menuItem. Because results arrive asynchronously, each check after an
 * action goes through until, which retries AppRun.waitFor several times before failing. open
 * starts MainActivity with a VIEW intent carrying an exercise URL, so the page opens as it would
 * from a link.
 */
package com.jallafen.android.common.fragments.exercises;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.ListView;
import android.widget.SearchView;

import com.alibaba.fastjson.JSON;
import com.jallafen.android.common.AppRun;
import com.jallafen.android.common.R;
import com.jallafen.android.common.activities.MainActivity;
import com.jallafen.android.common.app.Application;
import com.jallafen.android.common.services.Api;
import com.jallafen.android.common.views.GroupCell;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/** Jobs 20, 22, 23 and 24: the exercise list and picker, an exercise's page and its history. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h900dp")
public class ExercisesJobsTest {

    @Test
    public void job22_drawerExercisesListsFiltersAsTypedAndOpensOne() throws Exception {
        AppRun.freshApp();
        MainActivity activity = AppRun.launch();
        ListView menu = activity.findViewById(R.id.MenuView).findViewById(R.id.listView);
        for (int i = 0; i < menu.getAdapter().getCount(); i++) {
            // Clicks every drawer entry labelled "Exercises"; the loop does not stop at the first
            // one.
            if ("Exercises".equals(menu.getAdapter().getItem(i))) menu.performItemClick(null, i, i);
        }
        // Seeing "Running" means the list has loaded.
        until(() -> texts(activity).contains("Running"));
        assertTrue(texts(activity).containsAll(Arrays.asList("All Exercises", "Barbell Squat", "Goblet Squat", "Push-Up")));

        SearchView search = (SearchView) menuItem(activity, R.id.search).getActionView();
        // The search view filters only once its action item is expanded, so the query is set after
        // expanding.
        menuItem(activity, R.id.search).expandActionView();
        search.setQuery("squat", false);
        // Filtering follows typing, and the query is not submitted.
        until(() -> !texts(activity).contains("Push-Up"));
        // The shorter name comes first.
        assertTrue(texts(activity).indexOf("Goblet Squat") < texts(activity).indexOf("Barbell Squat"));
        search.setQuery("jog", false);  // another name of Running
        until(() -> texts(activity).contains("Running") && !texts(activity).contains("Goblet Squat"));

        click(activity, "Running");
        // The steps render as one text, with a "Steps" heading and numbered lines joined by
        // newlines.
        until(() -> texts(activity).contains("Steps\n1. Run."));
        assertTrue(texts(activity).contains("Cardio / Beginner"));
    }

    @Test
    public void job23_pageShowsTheServersExerciseBySlugAndStarsIt() throws Exception {
        AppRun.freshApp();
        AppRun.signIn("anna@example.com", "anna-pass");
        // The page is opened by its slug through the deep-link intent, not from the list.
        MainActivity activity = open("barbell-squat");
        until(() -> texts(activity).contains("Steps\n1. Unrack the bar.\n2. Squat down.\n3. Stand up."));
        assertTrue(texts(activity).containsAll(Arrays.asList("Barbell Squat", "Strength / Intermediate", "Muscles: Quads, Glutes")));
        assertEquals("Favorite", menuItem(activity, R.id.star).getTitle());
        assertNotNull(menuItem(activity, R.id.share));

        // Starring goes to the server; the title turns to "Unfavorite" once the response comes
        // back.
        shadowOf(activity).getOptionsMenu().performIdentifierAction(R.id.star, 0);
        until(() -> "Unfavorite".equals(String.valueOf(menuItem(activity, R.id.star).getTitle())));
    }

    @Test
    public void job24_historyShowsTheLoggedSetsOrTheNoHistoryText() throws Exception {
        AppRun.freshApp();
        AppRun.signIn("anna@example.com", "anna-pass");
        MainActivity activity = open("push-up");
        until(() -> texts(activity).contains("History"));
        click(activity, "History");
        // The user starts with no logged push-ups, so the history shows its empty text.
        until(() -> texts(activity).contains("No Recent Exercise History Found"));

        // anna logs a workout with two sets of push-ups
        final boolean[] logged = {false};
        // The new workout holds exercise_id 3 with two sets, 12 and 9 reps, which the test expects
        // to appear in the push-up history.
        Api.getInstance().post(Application.getResourceString(R.string.api_base_url) + "/workouts", JSON.parseObject(
                "{\"workout\":{\"name\":\"Quick\",\"completed\":true,\"blocks_attributes\":[{\"workout_exercises_attributes\":"
                        + "[{\"exercise_id\":3,\"notes\":\"Slow reps.\",\"fields\":[\"reps\"],"
                        + "\"workout_exercise_sets_attributes\":[{\"reps\":12},{\"reps\":9}]}]}]}}"),
                (error, response) -> logged[0] = error == null);
        until(() -> logged[0]);
        // Going back and reopening History makes the history fetch again and pick up the new
        // workout.
        activity.onBackPressed();
        until(() -> texts(activity).contains("History"));
        click(activity, "History");
        until(() -> texts(activity).contains("Notes: Slow reps."));
        // Adding the screen texts to the failure message shows what was on screen when the check
        // fails.
        assertTrue(texts(activity).toString(), texts(activity).containsAll(Arrays.asList("Logged in 1 recent workouts", "12", "9")));
        // 12 + 9 = 21, so the total line must start with "Total: 21 reps".
        assertTrue(texts(activity).toString(), texts(activity).stream().anyMatch(t -> t.startsWith("Total: 21 reps")));
    }

    @Test
    public void job20_pickedExercisesAreAddedToTheWorkoutBeingLogged() throws Exception {
        AppRun.freshApp();
        AppRun.signIn("anna@example.com", "anna-pass");
        MainActivity activity = AppRun.launch();
        // The app button leads to the workout type choice, where "Custom Workout" opens an empty
        // log form.
        activity.findViewById(R.id.appButton).performClick();
        until(() -> texts(activity).contains("Custom Workout"));
        click(activity, "Custom Workout");
        until(() -> texts(activity).contains("No exercises yet. Tap Add to add exercises."));

        // Add opens the exercise picker.
        shadowOf(activity).getOptionsMenu().performIdentifierAction(R.id.add, 0);
        until(() -> texts(activity).contains("Running"));
        // Goblet Squat appears twice: the second click unticks it, which leaves Barbell Squat and
        // Push-Up, hence "2 Selected".
        for (String name : new String[]{"Barbell Squat", "Goblet Squat", "Push-Up", "Goblet Squat"}) {
            View row = AppRun.withText(activity.getWindow().getDecorView(), name);
            while (!(row instanceof GroupCell)) row = (View) row.getParent();
            row.findViewById(R.id.checkContainer).performClick();  // Goblet Squat is ticked, then unticked
        }
        until(() -> texts(activity).contains("2 Selected"));
        // Done must return to the log form with only the ticked exercises and remove the picker
        // fragment.
        shadowOf(activity).getOptionsMenu().performIdentifierAction(R.id.done, 0);

        until(() -> texts(activity).contains("Log Workout") && texts(activity).contains("Push-Up"));
        assertTrue(texts(activity).contains("Barbell Squat"));
        assertFalse(texts(activity).contains("Goblet Squat"));
        assertEquals(null, AppRun.fragment(activity, "tag_exercises"));
    }

    @Test
    public void job23_historyAndStarAskASignedOutUserToSignIn() throws Exception {
        AppRun.freshApp();
        // Signed out here: History and the star must each raise a sign-in dialog instead of
        // acting.
        MainActivity activity = open("push-up");
        until(() -> texts(activity).contains("History"));
        click(activity, "History");
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        ShadowDialog.getLatestDialog().dismiss();
        shadowOf(activity).getOptionsMenu().performIdentifierAction(R.id.star, 0);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        // No history fragment was pushed while signed out.
        assertEquals(null, AppRun.fragment(activity, "tag_exercise_history"));
    }

    private static MainActivity open(String slug) {
        // The VIEW intent's data is an exercise URL ending in the slug, which MainActivity routes
        // to that exercise's page.
        return AppRun.launch(new Intent(Application.getInstance(), MainActivity.class).setAction(Intent.ACTION_VIEW)
                .setData(Uri.parse("http://127.0.0.1:8765/exercises/" + slug)));
    }

    private static android.view.MenuItem menuItem(MainActivity activity, int id) {
        // Reads the menu the activity actually built, so titles reflect its current state.
        return shadowOf(activity).getOptionsMenu().findItem(id);
    }

    private static List<String> texts(MainActivity activity) {
        return AppRun.texts(activity.getWindow().getDecorView());
    }

    /** Taps the shown view with this text (or its clickable parent), as the user does. */
    private static void click(MainActivity activity, String text) {
        View view = AppRun.withText(activity.getWindow().getDecorView(), text);
        // The failure message lists every visible text, so a missing label is easy to diagnose.
        assertNotNull(text + " in " + texts(activity), view);
        while (!view.isClickable()) view = (View) view.getParent();
        // No settling happens here; callers wait with until afterwards.
        view.performClick();
    }

    /** Idles until the condition holds; the machine may be busy, so up to a minute. */
    private static void until(Callable<Boolean> condition) throws Exception {
        // Returns as soon as one waitFor succeeds, and tries at most six times.
        for (int i = 0; i < 6; i++) {
            if (AppRun.waitFor(condition)) return;
        }
        // A final direct check fails the test with a clear message if the condition still does not
        // hold.
        assertTrue("condition never held", condition.call());
    }
}
