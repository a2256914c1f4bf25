/*
 * Builds a map of suggested sets, reps, weights, time and distance for an exercise. The
 * single-argument suggestedValues reads the user's latest logged entry for the exercise through
 * UserWorkoutExerciseManager's shared instance. The plan overloads call it first and then
 * overwrite keys for which the plan has values. Keys are "sets", "reps", "weights", "time" and
 * "distance", and any of them may be missing, so callers must check before reading.
 */
package com.jallafen.android.common.utils;

import com.jallafen.android.common.database.UserWorkoutExerciseManager;
import com.jallafen.android.common.models.AltExercise;
import com.jallafen.android.common.models.PlanWorkoutBlockExercise;
import com.jallafen.android.common.models.UserWorkoutBlockExercise;
import com.jallafen.android.common.objects.userworkouts.UserWorkoutExerciseObject;
import com.jallafen.android.common.objects.userworkouts.UserWorkoutExerciseSetObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ExerciseSuggestionUtils {

    public static Map<String, Object> suggestedValues(Long exerciseId, PlanWorkoutBlockExercise planExercise) {
        Map<String, Object> values = suggestedValues(exerciseId);
        // Plan targets apply only when the plan has at least one set; otherwise the history values
        // stand. Time and distance take only the first listed number, while reps and weights take
        // the whole list.
        if (planExercise.getSets() > 0) {
            values.put("sets", planExercise.getSets());

            if (planExercise.getRepNumbers().size() > 0) {
                values.put("reps", planExercise.getRepNumbers());
            }

            if (planExercise.getWeightNumbers().size() > 0) {
                values.put("weights", planExercise.getWeightNumbers());
            }

            if (planExercise.getTimeNumbers().size() > 0) {
                values.put("time", planExercise.getTimeNumbers().get(0));
            }

            if (planExercise.getDistanceNumbers().size() > 0) {
                values.put("distance", planExercise.getDistanceNumbers().get(0));
            }
        }

        return values;
    }

    public static Map<String, Object> suggestedValues(Long exerciseId, UserWorkoutBlockExercise planExercise) {
        // The plan argument is not read, so this returns the history-only values.
        return suggestedValues(exerciseId);
    }

    public static Map<String, Object> suggestedValues(Long exerciseId, AltExercise planExercise) {
        Map<String, Object> values = suggestedValues(exerciseId);
        // Applies the same override rules as the PlanWorkoutBlockExercise overload.
        if (planExercise.getSets() > 0) {
            values.put("sets", planExercise.getSets());

            if (planExercise.getRepNumbers().size() > 0) {
                values.put("reps", planExercise.getRepNumbers());
            }

            if (planExercise.getWeightNumbers().size() > 0) {
                values.put("weights", planExercise.getWeightNumbers());
            }

            if (planExercise.getTimeNumbers().size() > 0) {
                values.put("time", planExercise.getTimeNumbers().get(0));
            }

            if (planExercise.getDistanceNumbers().size() > 0) {
                values.put("distance", planExercise.getDistanceNumbers().get(0));
            }
        }

        return values;
    }

    public static Map<String, Object> suggestedValues(Long exerciseId) {
        Map<String, Object> values = new HashMap<>();
        UserWorkoutExerciseObject latestWorkoutExercise = UserWorkoutExerciseManager.getSharedInstance().getLatestWorkoutExercise("" + exerciseId);
        // With no logged entry, the map is empty.
        if (latestWorkoutExercise == null) {
            return values;
        }

        List<UserWorkoutExerciseSetObject> sets = latestWorkoutExercise.workoutExerciseSetObjects();
        if (sets != null && sets.size() > 0) {
            values.put("sets", sets.size());

            List<Integer> repNumbers = new ArrayList<>();
            for (UserWorkoutExerciseSetObject setObject : sets) {
                repNumbers.add(setObject.getReps());
            }

            values.put("reps", repNumbers);

            List<Double> weightNumbers = new ArrayList<>();
            for (UserWorkoutExerciseSetObject setObject : sets) {
                // Each weight is rounded to the nearest whole number and stored as a Double, so
                // 62.5 becomes 63.0.
                weightNumbers.add((double) Math.round(setObject.getWeight()));
            }

            values.put("weights", weightNumbers);

            // longest time among the sets
            Integer maxTime = 0;
            for (UserWorkoutExerciseSetObject setObject : sets) {
                if (setObject.getTime() > maxTime) {
                    maxTime = (int) setObject.getTime();
                }
            }

            // Time is stored only when some set has a positive time.
            if (maxTime > 0) {
                values.put("time", maxTime);
            }

            // longest distance among the sets, truncated to a whole number
            Integer maxDistance = 0;
            for (UserWorkoutExerciseSetObject setObject : sets) {
                if (setObject.getDistance() > maxDistance) {
                    // A best distance below 1, such as 0.5, truncates to 0, so the key is left
                    // unset.
                    maxDistance = (int) setObject.getDistance();
                }
            }

            if (maxDistance > 0) {
                values.put("distance", maxDistance);
            }
        }

        // The entry's own distance replaces the per-set maximum. This check runs even when the
        // entry has no sets.
        if (latestWorkoutExercise.getDistance() > 0) {
            values.put("distance", latestWorkoutExercise.getDistance());
        }

        return values;
    }
}
