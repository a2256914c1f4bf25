package com.jallafen.android.common.workoutForm;

import com.jallafen.android.common.interfaces.OnValueChangedListener;
import com.jallafen.android.common.objects.forms.UserWorkoutFormObject;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The workout being logged and its timers (milliseconds), kept beyond any one view. The instance
 * follows the total workout timer: each tick becomes the form's total time, and the stats
 * listeners are told to show it.
 */
public class CurrentWorkoutForm implements OnValueChangedListener {

    private static final CurrentWorkoutForm instance = new CurrentWorkoutForm();

    private static final List<StatsListener> listeners = new CopyOnWriteArrayList<StatsListener>();

    private static UserWorkoutFormObject workoutForm;
    private static long restTime;
    private static long totalWorkoutTime;
    private static boolean totalTimerIsRunning;

    public static CurrentWorkoutForm getInstance() {
        return instance;
    }

    public static void addListener(StatsListener listener) {
        listeners.add(listener);
    }

    public static void removeListener(StatsListener listener) {
        listeners.remove(listener);
    }

    public static UserWorkoutFormObject getWorkoutForm() {
        return workoutForm;
    }

    public static void setWorkoutForm(UserWorkoutFormObject form) {
        workoutForm = form;
    }

    /**
     * Forgets the form and resets the timers.
     */
    public static void clear() {
        workoutForm = null;
        restTime = 0;
        totalWorkoutTime = 0;
        totalTimerIsRunning = false;
    }

    public static long getRestTime() {
        return restTime;
    }

    public static void setRestTime(long millis) {
        restTime = millis;
    }

    public static long getTotalWorkoutTime() {
        return totalWorkoutTime;
    }

    /**
     * Also the form's total time.
     */
    public static void setTotalWorkoutTime(long millis) {
        totalWorkoutTime = millis;
        if (workoutForm != null) {
            workoutForm.setTotalTime(millis);
        }
    }

    public static boolean getTotalTimerIsRunning() {
        return totalTimerIsRunning;
    }

    public static void setTotalTimerIsRunning(boolean running) {
        totalTimerIsRunning = running;
    }

    /**
     * A tick ("time") or an edit ("time_set") of the total workout timer.
     */
    @Override
    public void onValueChanged(long value, String valueType) {
        if ("time".equals(valueType) || "time_set".equals(valueType)) {
            setTotalWorkoutTime(value);

            for (StatsListener listener : listeners) {
                listener.updateLogStats();
            }
        }
    }
}
