/*
 * CurrentWorkoutForm calls this on each total-timer tick or edit.
 */
package com.jallafen.android.common.workoutForm;

public interface StatsListener {
    void updateLogStats();
}
