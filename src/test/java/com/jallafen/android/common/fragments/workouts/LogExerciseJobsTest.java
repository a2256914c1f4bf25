/*
 * Robolectric tests of the screen for logging one exercise and of edits to the workout being
 * logged: sets entered or suggested, the total and rest timers, an alternate exercise, reordering,
 * renaming and removing, the time picker's hour wheel, and how sets are renumbered. start resets
 * the app, signs in and launches. customWorkout or openPlanWorkout put a workout on the log screen
 * by calling the fragments' own callbacks, and openExercise sends a touch to reach one exercise.
 * tap, menu and back then drive the screens, letting the main looper run after each step so posted
 * work finishes before the next check.
 */
package com.jallafen.android.common.fragments.workouts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Vibrator;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.Switch;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.jallafen.android.common.AppRun;
import com.jallafen.android.common.R;
import com.jallafen.android.common.activities.MainActivity;
import com.jallafen.android.common.caches.InProgressWorkoutFormCache;
import com.jallafen.android.common.caches.UserSettingsCache;
import com.jallafen.android.common.database.UserWorkoutExerciseManager;
import com.jallafen.android.common.fragments.dashboard.DashboardParentFragment;
import com.jallafen.android.common.models.Event;
import com.jallafen.android.common.models.Exercise;
import com.jallafen.android.common.models.UserWorkout;
import com.jallafen.android.common.objects.forms.UserWorkoutBlockExerciseForm;
import com.jallafen.android.common.objects.forms.UserWorkoutFormObject;
import com.jallafen.android.common.objects.user.UserSettingsObject;
import com.jallafen.android.common.views.ItemView;
import com.jallafen.android.common.views.dialogviews.HourMinuteSecondView;
import com.jallafen.android.common.views.dialogviews.WorkoutTimePicker;
import com.jallafen.android.common.views.log.LogWorkoutHeaderView;

import java.util.Calendar;
import java.util.Collections;
import java.util.List;

import org.joda.time.DateTime;
import org.joda.time.LocalDate;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/**
 * Jobs 19 (log the sets of one exercise, 19b its timers) and 21 (edit the workout being logged),
 * signed in as anna against the stand-in server, on workouts of the test's own making.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h740dp")
public class LogExerciseJobsTest {

    @Test
    public void job19_setsEnteredOrSuggestedShowAsCompletedOnTheLogScreen() throws Exception {
        MainActivity a = start();
        // Push-ups logged before, 1 set of 12: logging keeps them in the app's history.
        UserWorkoutFormObject before = new UserWorkoutFormObject(1L, LocalDate.now().minusDays(1), "Before");
        before.addExercises(Collections.singletonList(new Exercise(JSON.parseObject("{\"id\":3,\"name\":\"Push-Up\",\"reps\":true}"))));
        // The first block's first exercise gets 12 reps in its first set, the history the
        // suggestion below is expected to show.
        before.getBlocks().get(0).getExercises().get(0).getSetForms().get(0).setRepNumber(12);
        UserWorkout.create(before.getSubmissionJson());
        // The app's local record for exercise "3" has to exist before the suggestion is read, so
        // the test waits for it.
        assertTrue(AppRun.waitFor(() -> UserWorkoutExerciseManager.getSharedInstance().getLatestWorkoutExercise("3") != null));

        customWorkout(a, "3,1");
        openExercise(a, "Push-Up");
        // Tapping the suggestion fills in the suggested sets; tapping Set 1 then loads that set
        // into the inputs, so the reps field reads 12.
        tap(a, "Suggested:");
        assertNotNull(shown(a, "1 set: 12"));
        tap(a, "Set 1");
        assertEquals("12", ((EditText) a.findViewById(R.id.repsInput)).getText().toString());
        back(a);

        openExercise(a, "Barbell Squat");
        ((EditText) a.findViewById(R.id.repsInput)).setText("10");
        ((EditText) a.findViewById(R.id.weightInput)).setText("95");
        // The typed reps and weight are added as a set; the log screen's summary then counts two
        // sets of 10 x 95 lbs for this exercise.
        tap(a, "Add Set");
        back(a);

        assertNotNull(shown(a, "1 set: 12"));
        assertNotNull(shown(a, "2 sets: 10 x 95 lbs, 10 x 95 lbs"));
        // Each exercise row carries its form under "exerciseForm"; both must report COMPLETED and
        // show the status icon.
        for (String name : new String[]{"Push-Up", "Barbell Squat"}) {
            ItemView row = cell(shown(a, name));
            assertEquals(UserWorkoutBlockExerciseForm.WorkoutExerciseFormCompletionStatus.COMPLETED,
                    ((UserWorkoutBlockExerciseForm) row.getData().get("exerciseForm")).formStatus());
            assertEquals(View.VISIBLE, row.findViewById(R.id.statusImageView).getVisibility());
        }
    }

    @Test
    public void job19b_theTotalTimeCanBeSetAndTheRestTimerEndsWithItsDialog() throws Exception {
        MainActivity a = start();
        customWorkout(a, "1");
        openExercise(a, "Barbell Squat");

        tap(a, "Edit Time");
        // 3,723,000 ms is 1 h 2 min 3 s, shown as 01:02:03.
        setPickedTime(3723000);
        assertNotNull(shown(a, "01:02:03"));
        // Starting the header's total timer advances it by one second, to 01:02:04, which shown
        // waits for.
        a.findViewById(R.id.totalWorkoutTime).findViewById(R.id.timer_stop_start).performClick();
        assertNotNull(shown(a, "01:02:04"));

        // Set to 1 s, the rest timer ends with its dialog; it vibrates only when the settings say so.
        tap(a, "Set Time");
        setPickedTime(1000);
        View restTimer = a.findViewById(R.id.restTimer);
        // The same rest timer runs twice, first with vibration off, then on.
        for (boolean vibrate : new boolean[]{false, true}) {
            UserSettingsCache.getSharedInstance().setData(new UserSettingsObject(JSON.parseObject("{\"vibrate_on_timer_expired\":" + vibrate + "}")));
            // The latest dialog is kept so the wait can tell when a new one appears.
            Dialog before = ShadowDialog.getLatestDialog();
            restTimer.findViewById(R.id.timer_stop_start).performClick();
            assertTrue(AppRun.waitFor(() -> ShadowDialog.getLatestDialog() != before));
            List<String> finished = AppRun.texts(ShadowDialog.getLatestDialog().getWindow().getDecorView());
            assertTrue(finished.toString(), finished.contains(a.getString(R.string.rest_timer_finished_message)));
            // The vibrator shadow reports the last vibration's length, so the off pass runs first
            // and reads 0; if the on pass ran first, the off pass would still read 5000.
            assertEquals(vibrate ? 5000 : 0, shadowOf((Vibrator) a.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds());
            // Once it ends, the rest timer shows its set time again, 00:01.
            assertEquals("00:01", ((TextView) restTimer.findViewById(R.id.timeDisplay)).getText().toString());
        }
        // Stopping the header, as sending the workout does, stops a running rest timer too.
        restTimer.findViewById(R.id.timer_stop_start).performClick();
        ((LogWorkoutHeaderView) a.findViewById(R.id.logWorkoutHeaderView)).stop();
        // The rest timer's label is back to Start after the header stops.
        assertEquals(a.getString(R.string.start), ((TextView) restTimer.findViewById(R.id.stopStart)).getText().toString());
    }

    @Test
    public void job19_anAlternateTakesTheExercisesPlace() throws Exception {
        MainActivity a = start();
        // Plan workout 11 has a Barbell Squat that offers alternates.
        openPlanWorkout(a, 11);
        openExercise(a, "Barbell Squat");
        tap(a, "Alternate Exercises:");
        // Choosing the alternate replaces the exercise: the screen now shows its category and plan
        // sets, and the log screen lists it without the squat.
        tap(a, "Goblet Squat");

        assertNotNull(shown(a, "Strength / Beginner"));
        assertNotNull(shown(a, "3 sets: 12 x 25 lbs, 12 x 25 lbs, 12 x 25 lbs"));
        back(a);
        assertNotNull(shown(a, "Goblet Squat"));
        assertEquals(null, AppRun.withText(a.getWindow().getDecorView(), "Barbell Squat"));
    }

    @Test
    public void job21_aReorderAndARemovalReachTheLogScreen() throws Exception {
        MainActivity a = start();
        // Ids "1,3" give Barbell Squat first, then Push-Up.
        customWorkout(a, "1,3");
        // Waiting for the rows makes sure the edit menu acts on a filled list.
        shown(a, "Push-Up");
        menu(a, R.id.edit);
        ((EditText) shown(a, "Custom Workout")).setText("Leg Day");
        // Moving row 1 down must end with Push-Up ahead of Barbell Squat, which the index check
        // below confirms.
        editRow(a, 1).findViewById(R.id.downButton).performClick();
        menu(a, R.id.done);

        assertNotNull(shown(a, "Barbell Squat"));
        List<String> texts = AppRun.texts(a.getWindow().getDecorView());
        assertTrue(texts.toString(), texts.indexOf("Push-Up") < texts.indexOf("Barbell Squat"));
        // The rename reaches the in-progress form held in its cache, not only the screen.
        assertEquals("Leg Day", InProgressWorkoutFormCache.getSharedInstance().getData().getName());

        menu(a, R.id.edit);
        // After removing row 0 the empty hint must become visible and Push-Up must be gone.
        editRow(a, 0).findViewById(R.id.removeButton).performClick();
        menu(a, R.id.done);
        assertTrue(AppRun.waitFor(() -> a.findViewById(R.id.emptyHintView) != null
                && a.findViewById(R.id.emptyHintView).getVisibility() == View.VISIBLE));
        assertEquals(null, AppRun.withText(a.getWindow().getDecorView(), "Push-Up"));
    }

    /** The edit screen's time picker: its hour wheel's wrap from 12 to 1 is an hour on; now's AM/PM is shown. */
    @Test
    public void job21_theTimePickerWrapsTwelveToOneAsAnHourOnAndShowsNowsAmPm() {
        // Built without a dialog or attributes, so its hour and AM/PM start from now.
        WorkoutTimePicker picker = new WorkoutTimePicker(RuntimeEnvironment.getApplication(), null);
        int hour = picker.getHour();
        int amPm = picker.getAMPM();
        NumberPicker hours = (NumberPicker) picker.findViewById(R.id.hourPicker);
        // Calls the wheel's listener as if it had turned from 12 to 1.
        shadowOf(hours).getOnValueChangeListener().onValueChange(hours, 12, 1);
        // An hour on: hour 5 becomes 6, while hour 11 wraps to 0 by the modulo and the AM/PM value
        // flips, as the next check expects.
        assertEquals((hour + 1) % 12, picker.getHour());
        assertEquals(hour == 11 ? 1 - amPm : amPm, picker.getAMPM());

        Switch amPmSwitch = (Switch) picker.findViewById(R.id.amPmSwitch);
        // Flipping the switch first shows that setCurrentDate puts it back to now's AM/PM instead
        // of leaving it.
        amPmSwitch.setChecked(!amPmSwitch.isChecked());
        picker.setCurrentDate();
        assertEquals(Calendar.getInstance().get(Calendar.AM_PM) == Calendar.PM, amPmSwitch.isChecked());
    }

    @Test
    public void sets_allSuggestionsReplaceThemNumberedAndEditingKeepsThemNumberedWithAField() throws Exception {
        MainActivity a = start();
        // Today's scheduled plan workout: push-ups, 1 set of 15 suggested.
        openPlanWorkout(a, 12);
        openExercise(a, "Push-Up");
        tap(a, "Add Set");
        tap(a, "Suggested:");
        // Confirming the suggestion dialog replaces all sets with the suggested ones, so the extra
        // set added before is gone and only Set 1 remains.
        a.findViewById(R.id.suggestionButtonView).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppRun.settle(300);
        assertNotNull(shown(a, "Set 1"));
        assertEquals(null, AppRun.withText(a.getWindow().getDecorView(), "Set 2"));

        tap(a, "Add Set");
        tap(a, "Add Set");
        menu(a, R.id.edit);
        // With three sets, deleting Set 2 in edit mode renumbers the rest: a Set 2 remains and no
        // Set 3.
        cell(shown(a, "Set 2")).findViewById(R.id.deleteButton).performClick();
        AppRun.settle(300);
        assertNotNull(shown(a, "Set 2"));
        assertEquals(null, AppRun.withText(a.getWindow().getDecorView(), "Set 3"));

        // The field switches act on every set: with none left, Done warns and editing goes on.
        a.findViewById(R.id.repsToggle).performClick();
        menu(a, R.id.done);
        List<String> warning = AppRun.texts(ShadowDialog.getLatestDialog().getWindow().getDecorView());
        assertTrue(warning.toString(), warning.contains(a.getString(R.string.log_exercise_fields_required)));
        assertNotNull(shadowOf(a).getOptionsMenu().findItem(R.id.done));
    }

    // Helpers

    private static MainActivity start() throws Exception {
        AppRun.freshApp();
        AppRun.signIn("anna@example.com", "anna-pass");
        return AppRun.launch();
    }

    /** A custom workout from the bottom bar's Log, with the exercises the picker hands back. */
    private static void customWorkout(MainActivity a, String exerciseIds) throws Exception {
        // The button opens the list of sources; the wait lets its fragment be added before it is
        // used.
        a.findViewById(R.id.appButton).performClick();
        AppRun.waitFor(() -> AppRun.fragment(a, a.getString(R.string.tag_select_workout)) != null);
        ((LogWorkoutTypesFragment) AppRun.fragment(a, a.getString(R.string.tag_select_workout)))
                .selected("view", "type", "CustomWorkout");
        AppRun.waitFor(() -> AppRun.fragment(a, a.getString(R.string.tag_log_workout)) != null);
        // Settling lets the log fragment finish its setup before exercises are added to it.
        AppRun.settle();
        ((LogWorkoutFragment) AppRun.fragment(a, a.getString(R.string.tag_log_workout))).selected("add", "exercises", exerciseIds);
    }

    /** The plan workout opened as the dashboard opens a scheduled one (11 "Legs" has alternates). */
    private static void openPlanWorkout(MainActivity a, long planWorkoutId) {
        ((DashboardParentFragment) AppRun.fragment(a, a.getString(R.string.tag_dashboard))).onEventClick(
                new Event(JSON.parseObject("{\"object_id\":" + planWorkoutId + ",\"object_type\":\"workout\"}")), DateTime.now());
    }

    /** Taps the exercise's row on the log screen (a touch: the row reads gestures). */
    private static void openExercise(MainActivity a, String name) throws Exception {
        View row = cell(shown(a, name));
        // A down and an up 50 ms apart at one point make a tap for the row's gesture handling;
        // performClick would not reach it.
        long t = android.os.SystemClock.uptimeMillis();
        row.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
        row.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 10, 10, 0));
        // Both the exercise fragment and its Add Set text are awaited, since the fragment can be
        // present before its content.
        AppRun.waitFor(() -> AppRun.fragment(a, a.getString(R.string.tag_log_exercise)) != null
                && AppRun.withText(a.getWindow().getDecorView(), "Add Set") != null);
    }

    private static View shown(MainActivity a, String text) throws Exception {
        // waitFor's result is ignored, so after a timeout this may return null and the caller
        // fails on it.
        AppRun.waitFor(() -> AppRun.withText(a.getWindow().getDecorView(), text) != null);
        return AppRun.withText(a.getWindow().getDecorView(), text);
    }

    private static void tap(MainActivity a, String text) throws Exception {
        View view = shown(a, text);
        // Walks up to the first clickable ancestor, since the matched view is often a label inside
        // a button or row.
        while (!view.isClickable()) {
            view = (View) view.getParent();
        }
        view.performClick();
        // 300 ms of looper time lets clicks that post work finish before the next check.
        AppRun.settle(300);
    }

    private static ItemView cell(View view) {
        // Climbs to the enclosing ItemView, the row that holds the data and buttons.
        while (!(view instanceof ItemView)) {
            view = (View) view.getParent();
        }
        return (ItemView) view;
    }

    private static void menu(MainActivity a, int id) {
        // Runs the options menu item with that id as if it were selected.
        shadowOf(a).getOptionsMenu().performIdentifierAction(id, 0);
        AppRun.settle(300);
    }

    private static void back(MainActivity a) throws Exception {
        a.onBackPressed();
        // Waits until the exercise fragment has been removed, so the log screen is the one shown.
        AppRun.waitFor(() -> AppRun.fragment(a, a.getString(R.string.tag_log_exercise)) == null);
    }

    private static View editRow(MainActivity a, int index) {
        return ((LinearLayout) a.findViewById(R.id.blocksContainer)).getChildAt(index);
    }

    /** Turns the open time picker to the time and sets it. */
    private static Dialog setPickedTime(long millis) {
        // The picker is whatever dialog was shown last, so it must be opened just before this
        // call.
        AlertDialog picker = (AlertDialog) ShadowDialog.getLatestDialog();
        View view = picker.getWindow().getDecorView();
        List<View> found = new java.util.ArrayList<>();
        collect(view, found);
        ((HourMinuteSecondView) found.get(0)).setTotalTimeMillis(millis);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppRun.settle(300);
        return picker;
    }

    private static void collect(View view, List<View> found) {
        // Depth-first search; a match's own children are not searched.
        if (view instanceof HourMinuteSecondView) {
            found.add(view);
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), found);
            }
        }
    }
}
