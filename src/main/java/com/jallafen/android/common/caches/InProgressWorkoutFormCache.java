package com.jallafen.android.common.caches;

import com.jallafen.android.common.objects.forms.UserWorkoutFormObject;

/**
 * The workout being logged, kept so it can be resumed after the app was closed.
 */
public class InProgressWorkoutFormCache extends ObjectFileCache<UserWorkoutFormObject> {

    private static InProgressWorkoutFormCache sharedInstance;

    InProgressWorkoutFormCache() {
        super("in_progress_workout_form");
    }

    public static synchronized InProgressWorkoutFormCache getSharedInstance() {
        if (sharedInstance == null) {
            sharedInstance = new InProgressWorkoutFormCache();
        }

        return sharedInstance;
    }
}
