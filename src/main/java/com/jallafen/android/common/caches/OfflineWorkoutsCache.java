package com.jallafen.android.common.caches;

import com.jallafen.android.common.objects.forms.UserWorkoutFormObject;

import java.util.ArrayList;

/**
 * Workouts logged without a connection, oldest first.
 */
public class OfflineWorkoutsCache extends ObjectFileCache<ArrayList<UserWorkoutFormObject>> {

    private static OfflineWorkoutsCache sharedInstance;

    OfflineWorkoutsCache() {
        super("offline_workouts");
    }

    public static synchronized OfflineWorkoutsCache getSharedInstance() {
        if (sharedInstance == null) {
            sharedInstance = new OfflineWorkoutsCache();
        }

        return sharedInstance;
    }

    public synchronized void append(UserWorkoutFormObject workoutForm) {
        ArrayList<UserWorkoutFormObject> workouts = getData();

        if (workouts == null) {
            workouts = new ArrayList<>();
        }

        workouts.add(workoutForm);
        setData(workouts);
    }
}
