package com.jallafen.android.common.database;

import com.activeandroid.query.Select;
import com.jallafen.android.common.objects.userworkouts.UserWorkoutExerciseObject;

import java.util.List;

/**
 * Reads the workout history kept in the database (written when a workout is logged or loaded).
 */
public class UserWorkoutExerciseManager {

    private static UserWorkoutExerciseManager sharedInstance;

    public static synchronized UserWorkoutExerciseManager getSharedInstance() {
        if (sharedInstance == null) {
            sharedInstance = new UserWorkoutExerciseManager();
        }

        return sharedInstance;
    }

    /**
     * The most recently created logged exercise with this exercise id, or null when there is none
     * (also for the id "null").
     */
    public UserWorkoutExerciseObject getLatestWorkoutExercise(String exerciseId) {
        List<UserWorkoutExerciseObject> workoutExercises = new Select().from(UserWorkoutExerciseObject.class)
                .where("exercise_id = ?", exerciseId).execute();

        UserWorkoutExerciseObject latest = null;
        for (UserWorkoutExerciseObject workoutExercise : workoutExercises) {
            if (latest == null || workoutExercise.getCreated_at() > latest.getCreated_at()) {
                latest = workoutExercise;
            }
        }

        return latest;
    }
}
