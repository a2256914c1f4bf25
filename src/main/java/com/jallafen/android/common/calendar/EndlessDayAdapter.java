package com.jallafen.android.common.calendar;

import com.jallafen.android.common.models.Event;
import com.jallafen.android.common.models.UserWorkout;

import org.joda.time.DateTime;

/**
 * Holds the responder the dashboards hand taps on a day's cells to.
 */
public class EndlessDayAdapter {

    public interface WorkoutResponder {
        /** A logged workout was tapped. */
        public void onWorkoutClick(UserWorkout workout, DateTime date);

        /** A scheduled workout not yet logged was tapped. */
        public void onEventClick(Event event, DateTime date);

        /** The cell of a day with neither was tapped. */
        public void onNoWorkoutClick(DateTime date);
    }
}
