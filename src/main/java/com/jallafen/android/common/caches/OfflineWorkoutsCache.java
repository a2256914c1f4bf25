package com.jallafen.android.common.caches;

import com.jallafen.android.common.models.UserWorkout;
import com.jallafen.android.common.objects.forms.UserWorkoutFormObject;

import java.util.ArrayList;

import org.jdeferred.DoneCallback;
import org.jdeferred.FailCallback;
import org.jdeferred.Promise;

/**
 * Workouts logged without a connection, oldest first. send() hands them to the server when the
 * connection is back.
 */
public class OfflineWorkoutsCache extends ObjectFileCache<ArrayList<UserWorkoutFormObject>> {

    private static OfflineWorkoutsCache sharedInstance;

    /**
     * A workout is on its way to the server.
     */
    private boolean isSending;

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

    /**
     * Sends the queued workouts one after the other, as the log screen does (a workout that
     * already has an id is updated); each leaves the queue once the server has it. A failure
     * stops the sending: the rest stay queued for the next connection.
     */
    public synchronized void send() {
        ArrayList<UserWorkoutFormObject> workouts = getData();

        if (isSending || workouts == null || workouts.isEmpty()) {
            return;
        }

        isSending = true;

        final UserWorkoutFormObject workoutForm = workouts.get(0);
        Promise promise = workoutForm.getUserWorkoutId() > 0
                ? UserWorkout.update(workoutForm.getUserWorkoutId(), workoutForm.getSubmissionJson())
                : UserWorkout.create(workoutForm.getSubmissionJson());

        promise.done(new DoneCallback() {
            @Override
            public void onDone(Object result) {
                synchronized (OfflineWorkoutsCache.this) {
                    getData().remove(0);
                    save();
                    isSending = false;
                }
                send();
            }
        }).fail(new FailCallback() {
            @Override
            public void onFail(Object rejection) {
                synchronized (OfflineWorkoutsCache.this) {
                    isSending = false;
                }
            }
        });
    }
}
