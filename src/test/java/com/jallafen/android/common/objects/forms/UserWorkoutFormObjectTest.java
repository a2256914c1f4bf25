/*
 * Checks workout form objects built from a plan workout and from a saved workout, using exercises,
 * plan workouts and workouts from a Store. Each test builds a form and edits its blocks, exercise
 * forms and set forms in place, then checks summaries, completion status, totals and field lists.
 * The first test also puts a user into UserInfoCache and erases it in a finally block, so later
 * tests do not find a cached user.
 */
package com.jallafen.android.common.objects.forms;

import static com.jallafen.android.common.objects.forms.UserWorkoutBlockExerciseForm.WorkoutExerciseFormCompletionStatus.COMPLETED;
import static com.jallafen.android.common.objects.forms.UserWorkoutBlockExerciseForm.WorkoutExerciseFormCompletionStatus.IN_PROGRESS;
import static com.jallafen.android.common.objects.forms.UserWorkoutBlockExerciseForm.WorkoutExerciseFormCompletionStatus.NOT_STARTED;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.jallafen.android.common.caches.UserInfoCache;
import com.jallafen.android.common.formstrategies.UserWorkoutExerciseDescriptionStrategy;
import com.jallafen.android.common.models.Exercise;
import com.jallafen.android.common.models.PlanWorkout;
import com.jallafen.android.common.models.UserWorkout;
import com.jallafen.android.common.models.UserWorkoutBlockExerciseSet;
import com.jallafen.android.common.objects.user.UserInfoObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.joda.time.LocalDate;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import standin.api.Store;

@RunWith(RobolectricTestRunner.class)
public class UserWorkoutFormObjectTest {
    @Test
    public void aFormFromAPlanWorkoutIsEditedByIdentityAndKeepsOnlyCompletedExercises() {
        Store data = new Store("127.0.0.1:8765");
        List<Exercise> exercises = new ArrayList<>();
        // Exercises are wrapped once and shared by the form and the asserts, so an exercise to add
        // can be picked by index.
        for (JSONObject exercise : data.exercises) exercises.add(new Exercise(exercise));
        // plan workout "Legs": 3 sets of barbell squats at 95 lbs, goblet squats as the alternate
        JSONObject legs = data.planWorkout(11);
        // The third set's reps become the range 8-12; the form shows that set as 8, while the
        // suggestion keeps the 8-12 text.
        legs.getJSONArray("blocks").getJSONObject(0).getJSONArray("exercises").getJSONObject(0).put("reps", "10,8,8-12");
        UserWorkoutFormObject form = new UserWorkoutFormObject(new PlanWorkout(legs), exercises, 1L, new LocalDate(2024, 3, 1));

        UserWorkoutBlockExerciseForm squats = form.getBlocks().get(0).getExercises().get(0);
        assertEquals("3 sets: 10 x 95 lbs, 8 x 95 lbs, 8 x 95 lbs", squats.exerciseSummary());
        assertEquals("3 sets: 10 x 95 lbs, 8 x 95 lbs, 8-12 x 95 lbs", UserWorkoutExerciseDescriptionStrategy.suggestionSummary(squats));
        // Two ids: the squat and its alternate.
        assertEquals(2, form.allExerciseIds().size());

        // equal-looking blocks and sets: the one removed is the one named
        UserWorkoutBlockForm first = new UserWorkoutBlockForm(), second = new UserWorkoutBlockForm();
        form.getBlocks().addAll(Arrays.asList(first, second));
        // The list holds the plan block, first and second; removing second by identity leaves
        // first at index 1.
        form.getBlocks().remove(second);
        assertSame(first, form.getBlocks().get(1));
        List<UserWorkoutBlockExerciseSetForm> sets = squats.getSetForms();
        UserWorkoutBlockExerciseSetForm copy = sets.get(2).clone();
        sets.add(copy);
        // removeAll drops only the clone and leaves the three original sets.
        sets.removeAll(Collections.singletonList(copy));
        assertEquals(3, sets.size());
        assertNotSame(copy, sets.get(2));
        // Editing the clone's field list leaves the original's untouched, so clone must copy the
        // list rather than share it.
        copy.getFields().remove("weight");
        assertEquals(Arrays.asList("reps", "weight"), sets.get(2).getFields());

        // added exercises go to the last block; only completed exercises stay, empty blocks go
        form.addExercises(Collections.singletonList(exercises.get(2)));
        assertEquals("Push-Up", first.getExercises().get(0).getName());
        assertEquals(NOT_STARTED, squats.formStatus());
        squats.setDidStartExercise(true);
        assertEquals(COMPLETED, squats.formStatus());
        // Zeroing one set's reps and weight gives IN_PROGRESS; restoring the reps alone counts as
        // COMPLETED again, so the squats survive the removal below.
        sets.get(1).setRepNumber(0);
        sets.get(1).setWeight(0.0);
        assertEquals(IN_PROGRESS, squats.formStatus());
        sets.get(1).setRepNumber(8);
        // The Push-Up was never started, so it is dropped and first, now empty, goes with it; only
        // the plan block remains.
        form.removeExerciseFormsWithStatusOtherThan(COMPLETED);
        assertEquals(1, form.getBlocks().size());
        assertEquals(Collections.singletonList(squats), form.getBlocks().get(0).getExercises());

        // calories need the user's body weight: none while signed out
        form.calculateTotals();
        // With no cached user there is no body weight, so calories stay at 0.
        assertEquals(0, squats.getTotalCalories());
        UserInfoCache.getSharedInstance().setData(new UserInfoObject(JSON.parseObject("{\"id\":1,\"auth_token\":\"t\",\"weight\":140}")));
        // erase runs in finally, so a failing assert cannot leave the user cached for other tests.
        try {
            form.calculateTotals();
            assertTrue(squats.getTotalCalories() > 0);
        } finally {
            UserInfoCache.getSharedInstance().erase();
        }
    }

    /** A saved workout copied into the form: its sets' points summed, each set with its own fields. */
    @Test
    public void aFormFromASavedWorkoutSumsItsSetsPointsAndEachSetKeepsItsFields() {
        Store data = new Store("127.0.0.1:8765");
        List<Exercise> exercises = new ArrayList<>();
        for (JSONObject exercise : data.exercises) exercises.add(new Exercise(exercise));
        // The first stored workout is copied into a form along with the exercise list.
        UserWorkoutFormObject form = new UserWorkoutFormObject(new UserWorkout(data.workouts.get(0)), exercises);
        UserWorkoutBlockExerciseForm squats = form.getBlocks().get(0).getExercises().get(0);

        squats.calculateTotals();
        long points = 0;
        for (UserWorkoutBlockExerciseSetForm set : squats.getSetForms()) points += set.getPoints();
        assertTrue(points > 0);
        // After calculateTotals, the exercise's total must equal the sum of its per-set points.
        assertEquals(points, squats.getTotalPoints());

        // Removing a field from one set must not change the next set's list or the exercise's own
        // list.
        squats.getSetForms().get(0).getFields().remove("weight");
        assertEquals(Arrays.asList("reps", "weight"), squats.getSetForms().get(1).getFields());
        assertEquals(Arrays.asList("reps", "weight"), squats.getFields());
    }

    @Test
    public void setSummariesShowWeightsInLbsAndDistancesInTheirUnit() {
        UserWorkoutBlockExerciseSet set = new UserWorkoutBlockExerciseSet(JSON.parseObject(
                "{\"reps\":5,\"weight\":1,\"time\":90,\"distance\":1.5,\"distance_measurement\":\"kilometers\"}"));
        // The fields decide which parts the summary shows and in what order.
        set.setFields(new ArrayList<>(Arrays.asList("reps", "weight", "time", "distance")));
        // A weight of 1 prints the singular lb, 90 seconds prints as 1 min 30 sec, and the
        // distance takes its unit from the JSON.
        assertEquals("5 x 1 lb x 1 min 30 sec x 1.5 km", set.setSummary());

        UserWorkoutBlockExerciseSetForm form = new UserWorkoutBlockExerciseSetForm(set);
        // With only weight and distance listed, reps and time drop out of the summary.
        form.setFields(Arrays.asList("weight", "distance"));
        form.setWeight(12.5);
        assertEquals("12.5 lbs x 1.5 km", form.setSummary());
        // An empty unit falls back to miles.
        form.setCurrentDistanceUnitType("");
        assertEquals("12.5 lbs x 1.5 mi", form.setSummary());
    }
}
