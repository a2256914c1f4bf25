/*
 * Robolectric tests of logging a workout through MainActivity: choosing a date and a source,
 * filling in exercises, submitting, queueing while offline, saving and resuming, editing a logged
 * workout, and the failures. A test starts with start or customWorkout, reaches the log screen and
 * reads its form through logForm, which takes the form LogWorkoutHeaderView holds statically. fill
 * opens an exercise through the log fragment's callback and changes the sets on the form that
 * exercise screen received, as its cells would. workout and api call the server directly over HTTP
 * with a fixed token, to seed data before a test and to check what was sent afterwards. press,
 * menu, tap and await wait between steps because dialogs, fragments and replies all arrive later
 * than the calls that cause them.
 */
package com.jallafen.android.common.fragments.workouts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.DatePicker;
import android.widget.EditText;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.jallafen.android.common.AppRun;
import com.jallafen.android.common.R;
import com.jallafen.android.common.activities.MainActivity;
import com.jallafen.android.common.app.Application;
import com.jallafen.android.common.caches.InProgressWorkoutFormCache;
import com.jallafen.android.common.caches.OfflineWorkoutsCache;
import com.jallafen.android.common.caches.UserInfoCache;
import com.jallafen.android.common.dialogs.HourMinuteSecondPickerDialog;
import com.jallafen.android.common.fragments.dashboard.DashboardParentFragment;
import com.jallafen.android.common.fragments.plans.PlanWorkoutFragment;
import com.jallafen.android.common.models.Event;
import com.jallafen.android.common.objects.forms.UserWorkoutBlockExerciseForm;
import com.jallafen.android.common.objects.forms.UserWorkoutBlockExerciseSetForm;
import com.jallafen.android.common.objects.forms.UserWorkoutFormObject;
import com.jallafen.android.common.objects.user.UserInfoObject;
import com.jallafen.android.common.utils.DateUtils;
import com.jallafen.android.common.views.DSEditText;
import com.jallafen.android.common.views.log.LogWorkoutHeaderView;

import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.Scanner;
import java.util.concurrent.Callable;

import org.joda.time.DateTime;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/**
 * The log jobs (2, 12, 13, 15-18) through MainActivity against the stand-in server, signed in as
 * anna: choose a date and a source, fill in the form as the exercise screen does, submit, resume.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp")
public class LogJobsTest {

    @Test
    public void job2_resumeHalfLoggedWorkout() throws Exception {
        // Exercises 1 and 2; only the first gets three sets, so the form is half logged.
        MainActivity first = customWorkout("1,2");
        fill(first, "0:0", 3);
        // Leaving the log screen: Yes keeps the form for later.
        first.onBackPressed();
        // Leaving with a filled form asks whether to save it.
        AlertDialog save = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(first.getString(R.string.save_workout_title), shadowOf(save).getTitle());
        press(save, DialogInterface.BUTTON_POSITIVE);
        // The log screen must be gone before the restart, so the form has already been saved by
        // then.
        await(() -> AppRun.fragment(first, first.getString(R.string.tag_log_workout)) == null);
        // The next start: the app's statics are gone, its files stay.
        AppRun.freshApp();
        // On launch the app finds the saved form and asks whether to resume it.
        MainActivity next = AppRun.launch();
        AlertDialog question = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(next.getString(R.string.saved_workout_title), shadowOf(question).getTitle());
        press(question, DialogInterface.BUTTON_POSITIVE);
        UserWorkoutFormObject form = logForm(next);
        // The resumed form keeps both exercises and the first one's completed sets.
        assertEquals(2, form.allExerciseIds().size());
        assertEquals(UserWorkoutBlockExerciseForm.WorkoutExerciseFormCompletionStatus.COMPLETED,
                form.getBlocks().get(0).getExercises().get(0).formStatus());
        // The summary follows fill's values: reps 10 minus the set index and weight 100 plus 10
        // per set, giving 10 x 100, 9 x 110, 8 x 120.
        await(() -> AppRun.withText(root(next), "3 sets: 10 x 100 lbs, 9 x 110 lbs, 8 x 120 lbs") != null);
        // Resuming takes the form out of the in-progress cache.
        assertNull(InProgressWorkoutFormCache.getSharedInstance().getData());
    }

    @Test
    public void job12_pickDateAndSource() throws Exception {
        MainActivity activity = start("anna");
        activity.findViewById(R.id.appButton).performClick();
        // The scheduled-workout row's text shows the list of sources has loaded.
        await(() -> AppRun.withText(root(activity), "Select a scheduled workout") != null);
        assertTrue(AppRun.texts(root(activity)).containsAll(Arrays.asList("Scheduled Workout", "Custom Workout",
                "A Workout from Current Plan(s)", "Favorite Workout", "Recent Workout")));
        // A day without scheduled workouts: the row says so and leads nowhere.
        DateTime day = DateUtils.getLenientDay().plusDays(10);
        ((DatePicker) activity.findViewById(R.id.datePicker)).updateDate(day.getYear(), day.getMonthOfYear() - 1, day.getDayOfMonth());
        tap(activity, "There are no scheduled workouts");
        AppRun.settle();
        // Tapping the empty row opens no scheduled-workouts fragment.
        assertNull(AppRun.fragment(activity, activity.getString(R.string.tag_scheduled_workouts)));
        // The picked day goes with the chosen source.
        tap(activity, "Custom Workout");
        // The new form is dated on the day picked, not today.
        assertEquals(day.toLocalDate(), logForm(activity).getWorkoutDate());
        // A user without plans gets no plan row.
        MainActivity ben = start("ben");
        ben.findViewById(R.id.appButton).performClick();
        await(() -> AppRun.withText(root(ben), "Recent Workout") != null);
        assertFalse(AppRun.texts(root(ben)).contains("A Workout from Current Plan(s)"));
    }

    @Test
    public void job12_plansThatCannotBeLoadedShowTheError() throws Exception {
        MainActivity activity = start("anna");
        // The server no longer knows the session and refuses the plans.
        UserInfoCache.getSharedInstance().setData(new UserInfoObject(JSON.parseObject("{\"id\":1,\"auth_token\":\"expired\"}")));
        activity.findViewById(R.id.appButton).performClick();
        // The plans fail to load, and the source screen shows the generic network error.
        await(() -> AppRun.withText(root(activity), activity.getString(R.string.generic_network_error)) != null);
    }

    @Test
    public void job13_scheduledWorkout() throws Exception {
        MainActivity activity = start("anna");
        activity.findViewById(R.id.appButton).performClick();
        await(() -> AppRun.withText(root(activity), "Select a scheduled workout") != null);
        tap(activity, "Scheduled Workout");
        await(() -> AppRun.withText(root(activity), "Upper Body") != null);
        tap(activity, "Upper Body");
        await(() -> AppRun.withText(root(activity), "Push-Up") != null);
        // The plan workout opened from the scheduled list sits under the select-workout tag.
        assertTrue(AppRun.fragment(activity, activity.getString(R.string.tag_select_workout)) instanceof PlanWorkoutFragment);
        activity.findViewById(R.id.appButton).performClick();
        UserWorkoutFormObject form = logForm(activity);
        // Logging it carries plan workout 12, its name, and today's lenient day.
        assertEquals(12L, (long) form.getPlanWorkoutId());
        assertEquals("Upper Body", form.getName());
        assertEquals(DateUtils.getLenientDay().toLocalDate(), form.getWorkoutDate());
        await(() -> AppRun.withText(root(activity), "1 set: 15") != null);
    }

    @Test
    public void job15_favoriteWorkout() throws Exception {
        MainActivity activity = start("anna");
        // The favorite is created at the server, so the list below has to fetch it.
        workout("Squat Day", true);
        activity.findViewById(R.id.appButton).performClick();
        tap(activity, "Favorite Workout");
        await(() -> AppRun.withText(root(activity), "Squat Day") != null);
        tap(activity, "Squat Day");
        // Choosing a favorite starts a new log copied from it; the helper checks the copy.
        assertCopyOfSquatDay(activity);
    }

    @Test
    public void job16_recentWorkoutCopiedAsNew() throws Exception {
        MainActivity activity = start("anna");
        // The original's id, to tell it apart from the copy sent later.
        long original = workout("Squat Day", false);
        activity.findViewById(R.id.appButton).performClick();
        tap(activity, "Recent Workout");
        await(() -> AppRun.withText(root(activity), "Squat Day") != null);
        tap(activity, "Squat Day");
        assertCopyOfSquatDay(activity);
        activity.findViewById(R.id.appButton).performClick();
        awaitDetails(activity);
        // The first workout in the list is taken as the copy just sent.
        JSONObject copy = ((JSONArray) api("GET", "/workouts", null)).getJSONObject(0);
        assertEquals("Squat Day", copy.getString("name"));
        // The copy has its own id and the original keeps its name, so logging made a new workout
        // instead of changing the old one.
        assertNotEquals(original, copy.getLongValue("id"));
        assertEquals("Squat Day", ((JSONObject) api("GET", "/workouts/" + original, null)).getString("name"));
    }

    @Test
    public void job17_customWorkout() throws Exception {
        MainActivity activity = start("anna");
        activity.findViewById(R.id.appButton).performClick();
        tap(activity, "Custom Workout");
        UserWorkoutFormObject form = logForm(activity);
        assertEquals("Custom Workout", form.getName());
        // A new custom workout starts empty and shows the hint; the add item opens the exercise
        // list.
        await(() -> AppRun.withText(root(activity), activity.getString(R.string.log_workout_empty_hint)) != null);
        menu(activity, R.id.add);
        await(() -> AppRun.fragment(activity, activity.getString(R.string.tag_exercises)) != null);
    }

    @Test
    public void job18_fillInAndSubmit() throws Exception {
        MainActivity activity = customWorkout("1,2");
        fill(activity, "0:0", 3);
        // The second exercise also gets three sets, which the server must report.
        fill(activity, "0:1", 3);
        menu(activity, R.id.notes);
        await(() -> activity.findViewById(R.id.notesInput) != null);
        ((EditText) activity.findViewById(R.id.notesInput)).setText("Heavy day");
        ((DSEditText) activity.findViewById(R.id.lbsInput)).setInputText("150");
        // Done closes the notes screen; logScreen waits for the log screen to come back before
        // Edit Time is tapped.
        menu(activity, R.id.done);
        logScreen(activity);
        tap(activity, "Edit Time");
        HourMinuteSecondPickerDialog picker = (HourMinuteSecondPickerDialog) ShadowDialog.getLatestDialog();
        // 45 minutes is 2,700,000 ms; the server stores seconds, 2700.
        picker.setTotalTimeMillis(45 * 60 * 1000);
        press(picker, DialogInterface.BUTTON_POSITIVE);
        activity.findViewById(R.id.appButton).performClick();
        awaitDetails(activity);
        JSONObject logged = ((JSONArray) api("GET", "/workouts", null)).getJSONObject(0);
        assertEquals("Custom Workout", logged.getString("name"));
        assertEquals("Heavy day", logged.getString("notes"));
        assertEquals(150, logged.getIntValue("body_weight"));
        assertEquals(2700, logged.getIntValue("total_workout_time"));
        JSONArray exercises = logged.getJSONArray("blocks").getJSONObject(0).getJSONArray("exercises");
        assertEquals(2, exercises.size());
        assertEquals(3, exercises.getJSONObject(1).getJSONArray("workout_exercise_sets").size());
        // A successful send clears the in-progress form.
        assertNull(InProgressWorkoutFormCache.getSharedInstance().getData());
    }

    @Test
    public void job18_checksBeforeSendingAndOffline() throws Exception {
        MainActivity activity = customWorkout("1,2");
        activity.findViewById(R.id.appButton).performClick();
        // Sending with no completed exercise is stopped with this message.
        assertEquals("You haven't completed any exercises.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        fill(activity, "0:0", 2);
        ConnectivityManager connectivity = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // No active network is taken as offline.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        activity.findViewById(R.id.appButton).performClick();
        AlertDialog question = ShadowAlertDialog.getLatestAlertDialog();
        // Only the first exercise has sets, so the app asks before it continues.
        assertEquals("Continue Logging?", shadowOf(question).getTitle());
        press(question, DialogInterface.BUTTON_POSITIVE);
        AlertDialog offline = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.alert_offline_message), shadowOf(offline).getMessage());
        // Offline, the form is queued instead: one workout holding only exercise 1, the one with
        // sets.
        List<UserWorkoutFormObject> queued = OfflineWorkoutsCache.getSharedInstance().getData();
        assertEquals(1, queued.size());
        assertEquals(Arrays.asList(1L), queued.get(0).allExerciseIds());
        // Queueing also clears the in-progress form.
        assertNull(InProgressWorkoutFormCache.getSharedInstance().getData());
        press(offline, DialogInterface.BUTTON_POSITIVE);
        await(() -> AppRun.fragment(activity, activity.getString(R.string.tag_log_workout)) == null);
    }

    @Test
    public void job18_editingUpdatesTheWorkout() throws Exception {
        AppRun.freshApp();
        AppRun.signIn("anna@example.com", "anna-pass");
        long id = workout("Squat Day", false);
        // The notificationUrl extra "workouts/<id>" opens that workout's details on launch.
        MainActivity activity = AppRun.launch(new Intent(Application.getInstance(), MainActivity.class)
                .putExtra("notificationUrl", "workouts/" + id));
        await(() -> AppRun.withText(root(activity), "Squat Day") != null);
        menu(activity, R.id.edit);
        // Edit loads the logged workout into the form with its id, and the send button reads
        // Update.
        assertEquals(id, logForm(activity).getUserWorkoutId());
        await(() -> AppRun.withText(root(activity), activity.getString(R.string.update)) != null);
        // Two sets for the second exercise replace its three.
        fill(activity, "0:1", 2);
        activity.findViewById(R.id.appButton).performClick();
        awaitDetails(activity);
        JSONArray mine = (JSONArray) api("GET", "/workouts", null);
        // The list still holds 2 workouts and the edited one has the 2 new sets, so the edit
        // changed it in place.
        assertEquals(2, mine.size());
        JSONArray exercises = ((JSONObject) api("GET", "/workouts/" + id, null)).getJSONArray("blocks").getJSONObject(0).getJSONArray("exercises");
        assertEquals(2, exercises.getJSONObject(1).getJSONArray("workout_exercise_sets").size());
    }

    @Test
    public void job18_aWorkoutThatFailedToLoadHasNoTimersAndNothingToLog() throws Exception {
        MainActivity activity = start("anna");
        ((DashboardParentFragment) AppRun.fragment(activity, activity.getString(R.string.tag_dashboard))).onEventClick(
                new Event(JSON.parseObject("{\"object_id\":999,\"object_type\":\"workout\"}")), DateTime.now());
        await(() -> AppRun.withText(root(activity), activity.getString(R.string.generic_network_error)) != null);
        // With nothing loaded, the header with its timers is hidden.
        assertFalse(activity.findViewById(R.id.logWorkoutHeaderView).isShown());
        activity.findViewById(R.id.appButton).performClick();
        // A log-workout fragment is still present after pressing the button.
        assertNotNull(AppRun.fragment(activity, activity.getString(R.string.tag_log_workout)));
    }

    @Test
    public void submitRefused_showsFailureAndKeepsForm() throws Exception {
        MainActivity activity = customWorkout("1");
        fill(activity, "0:0", 2);
        UserWorkoutFormObject form = logForm(activity);
        // The server no longer knows the session and refuses the workout.
        UserInfoCache.getSharedInstance().setData(new UserInfoObject(JSON.parseObject("{\"id\":1,\"auth_token\":\"expired\"}")));
        activity.findViewById(R.id.appButton).performClick();
        // The wait stops at the failure dialog by its title, since other dialogs may be shown
        // first.
        await(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && activity.getString(R.string.logging_workout_failed_title).equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle()));
        assertEquals(activity.getString(R.string.logging_workout_failed), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        // The same form object stays on the log screen with its 2 sets, and the in-progress cache
        // still holds it.
        assertSame(form, logForm(activity));
        assertEquals(2, form.getBlocks().get(0).getExercises().get(0).getSetForms().size());
        assertNotNull(InProgressWorkoutFormCache.getSharedInstance().getData());
    }

    // --- helpers ---

    private static MainActivity start(String name) throws Exception {
        AppRun.freshApp();
        // Credentials follow the user's name, so start works for each user the server knows.
        AppRun.signIn(name + "@example.com", name + "-pass");
        return AppRun.launch();
    }

    /** A custom workout for today, with the exercises handed back as the exercise picker does. */
    private static MainActivity customWorkout(String exerciseIds) throws Exception {
        MainActivity activity = start("anna");
        activity.findViewById(R.id.appButton).performClick();
        tap(activity, "Custom Workout");
        // The exercise ids are handed to the log fragment's callback, as the picker returns them.
        logScreen(activity).selected("add", "exercises", exerciseIds);
        // Barbell Squat, exercise 1, showing means the added exercises have reached the list.
        await(() -> AppRun.withText(root(activity), "Barbell Squat") != null);
        return activity;
    }

    private static LogWorkoutFragment logScreen(MainActivity activity) throws Exception {
        String tag = activity.getString(R.string.tag_log_workout);
        // The header sets the static form, so a resumed fragment alone is not enough before the
        // form is read.
        await(() -> AppRun.fragment(activity, tag) != null && AppRun.fragment(activity, tag).isResumed()
                && LogWorkoutHeaderView.getWorkoutForm() != null);
        return (LogWorkoutFragment) AppRun.fragment(activity, tag);
    }

    private static UserWorkoutFormObject logForm(MainActivity activity) throws Exception {
        logScreen(activity);
        return LogWorkoutHeaderView.getWorkoutForm();
    }

    /** Opens the exercise as its row does, enters the sets as the set cells do, and goes back. */
    private static void fill(MainActivity activity, String position, int sets) throws Exception {
        // The position is "block:exercise", so "0:1" is the second exercise of the first block.
        logScreen(activity).selected("log", "exercise", position);
        String tag = activity.getString(R.string.tag_log_exercise);
        await(() -> AppRun.fragment(activity, tag) != null && AppRun.fragment(activity, tag).isResumed());
        // The sets are changed on the form the exercise fragment received as its argument; the
        // checks on the log screen and the server afterwards show the changes reach the workout.
        UserWorkoutBlockExerciseForm exercise = (UserWorkoutBlockExerciseForm)
                AppRun.fragment(activity, tag).getArguments().getSerializable("exerciseForm");
        // Only the first set is kept, as the template for the rest.
        exercise.getSetForms().subList(1, exercise.getSetForms().size()).clear();
        for (int i = 0; i < sets; i++) {
            // Set 0 is reused and each later set is cloned from the one before; for sets = 3 this
            // gives (10, 100), (9, 110), (8, 120).
            UserWorkoutBlockExerciseSetForm set = i == 0 ? exercise.getSetForms().get(0) : exercise.getSetForms().get(i - 1).clone();
            set.setExerciseSetNum((long) i + 1);
            set.setRepNumber(10 - i);
            set.setWeight(100.0 + 10 * i);
            // The first set is already in the list, so only the clones are added.
            if (i > 0) {
                exercise.getSetForms().add(set);
            }
        }
        // Back returns to the log screen, and logScreen waits for it.
        activity.onBackPressed();
        logScreen(activity);
    }

    /** After sending: the workout's details alone, the log screen gone. */
    private static void awaitDetails(MainActivity activity) throws Exception {
        String details = activity.getString(R.string.tag_workout_details);
        // The log fragment gone and the details fragment resumed, with an empty back stack, means
        // sending replaced the log screen.
        await(() -> AppRun.fragment(activity, activity.getString(R.string.tag_log_workout)) == null
                && AppRun.fragment(activity, details) != null && AppRun.fragment(activity, details).isResumed());
        assertEquals(0, activity.getSupportFragmentManager().getBackStackEntryCount());
    }

    private static void assertCopyOfSquatDay(MainActivity activity) throws Exception {
        UserWorkoutFormObject form = logForm(activity);
        assertEquals("Squat Day", form.getName());
        // A user workout id of 0 and no favorite flag make the copy a new workout, dated today.
        assertEquals(0, form.getUserWorkoutId());
        assertFalse(form.isFavorite());
        assertEquals(DateUtils.getLenientDay().toLocalDate(), form.getWorkoutDate());
        // The second exercise keeps the three sets of the workout it was copied from.
        assertEquals(3, form.getBlocks().get(0).getExercises().get(1).getSetForms().size());
        await(() -> AppRun.texts(root(activity)).containsAll(Arrays.asList("Barbell Squat", "Goblet Squat", "Log")));
    }

    /** A workout of two exercises with three sets each, logged two days ago at the server. */
    private static long workout(String name, boolean favorite) throws Exception {
        StringBuilder exercises = new StringBuilder();
        for (int id = 1; id <= 2; id++) {
            // Both exercises get the same three sets of reps and weight; a comma goes in front of
            // each entry after the first.
            exercises.append(id > 1 ? "," : "").append("{\"exercise_id\":").append(id).append(",\"fields\":[\"reps\",\"weight\"],")
                    .append("\"workout_exercise_sets_attributes\":[{\"reps\":10,\"weight\":60},{\"reps\":8,\"weight\":70},{\"reps\":6,\"weight\":80}]}");
        }
        // workout_date is in epoch seconds, two days before the lenient day.
        String body = "{\"workout\":{\"name\":\"" + name + "\",\"favorite\":" + favorite + ",\"completed\":true,\"workout_date\":"
                + DateUtils.getLenientDay().minusDays(2).getMillis() / 1000
                + ",\"blocks_attributes\":[{\"workout_exercises_attributes\":[" + exercises + "]}]}}";
        // The id of the workout the server created is returned.
        return ((JSONObject) api("POST", "/workouts", body)).getLongValue("id");
    }

    /** A call to the stand-in server as the signed-in user. */
    private static Object api(String method, String path, String body) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(
                Application.getResourceString(R.string.api_base_url) + path).openConnection();
        connection.setRequestMethod(method);
        // Every call uses one fixed token, so it acts as that user whatever the app has cached.
        connection.setRequestProperty("API-TOKEN", "token-anna");
        if (body != null) {
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json");
            // A body is written only when one is given, which also makes the request send output.
            connection.getOutputStream().write(body.getBytes(StandardCharsets.UTF_8));
        }
        try (Scanner in = new Scanner(connection.getInputStream(), "UTF-8")) {
            // The \A delimiter reads the whole reply as one token; JSON.parse returns a JSONObject
            // or a JSONArray, and callers cast to the one they expect.
            return JSON.parse(in.useDelimiter("\\A").next());
        }
    }

    /** A dialog button's listener runs from the main looper once the dialog is dismissed. */
    private static void press(AlertDialog dialog, int button) throws Exception {
        dialog.getButton(button).performClick();
        // Waiting for the dismissal and then settling lets the button's listener run before the
        // next step.
        await(() -> !dialog.isShowing());
        AppRun.settle(100);
    }

    private static void menu(MainActivity activity, int id) {
        // Settling first gives the options menu time to be rebuilt; the assertion fails if no item
        // with that id handled the action.
        AppRun.settle(300);
        assertTrue(shadowOf(activity).getOptionsMenu().performIdentifierAction(id, 0));
    }

    private static View root(MainActivity activity) {
        return activity.getWindow().getDecorView();
    }

    /** The replies come slowly on a busy machine: up to a minute. */
    private static void await(Callable<Boolean> condition) throws Exception {
        // Six rounds of AppRun.waitFor before failing, for slow replies.
        for (int i = 0; i < 6; i++) {
            if (AppRun.waitFor(condition)) {
                return;
            }
        }
        throw new AssertionError("timed out");
    }

    /** Taps the shown text's clickable view (or parent). */
    private static void tap(MainActivity activity, String text) throws Exception {
        // Waits for the text, then climbs to the first clickable ancestor, since labels sit inside
        // their rows or buttons.
        await(() -> AppRun.withText(root(activity), text) != null);
        View view = AppRun.withText(root(activity), text);
        while (!view.isClickable()) {
            view = (View) view.getParent();
        }
        view.performClick();
    }
}
