package com.jallafen.android.common.calendar;

import com.jallafen.android.common.models.Event;
import com.jallafen.android.common.models.UserWorkout;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

import org.joda.time.DateTime;

/**
 * Stores the scheduled events and logged workouts of a single day.
 */
public class CalendarDay {


    /**
     * Fired after a scheduled event or logged workout is added. The clear methods never fire it,
     * so callers that clear must refresh on their own.
     */
    public interface OnDayUpdatedListener {

        public void onDayUpdated(CalendarDay day);
    }

    private CalendarCellView.State mState = CalendarCellView.State.NONE;

    private DateTime mDay;

    private ArrayList<Event> scheduledEvents = new ArrayList<Event>();

    private ArrayList<UserWorkout> loggedNotScheduledWorkouts = new ArrayList<UserWorkout>();

    private ArrayList<UserWorkout> loggedScheduledWorkouts = new ArrayList<UserWorkout>();

    /**
     * Weak references keep a registered listener from being held alive by this day. Cleared
     * references are skipped when firing but stay in the list.
     */
    private final ArrayList<WeakReference<OnDayUpdatedListener>> mListeners = new ArrayList<WeakReference<OnDayUpdatedListener>>();

    public CalendarDay(DateTime day) {
        mDay = day;
    }

    public DateTime getDay() {
        return mDay;
    }

    public ArrayList<Event> getScheduledEvents() {
        return scheduledEvents;
    }

    public ArrayList<UserWorkout> getLoggedNotScheduledWorkouts() {
        return loggedNotScheduledWorkouts;
    }

    public ArrayList<UserWorkout> getLoggedScheduledWorkouts() {
        return loggedScheduledWorkouts;
    }

    /**
     * Workouts in either logged list count as logged. With 2 events and nothing logged the state
     * is NOT_STARTED. With 2 events and only 1 of them logged (or only unscheduled workouts) it
     * is IN_PROGRESS. With each of the 2 events logged it is COMPLETE, however often each was
     * logged. With no events but any log it is COMPLETE, and otherwise NONE.
     */
    public CalendarCellView.State getCellState() {
        if (hasScheduled() && !hasLogged()) {
            mState = CalendarCellView.State.NOT_STARTED;
        } else if (hasScheduled() && !allScheduledAreLogged() && hasLogged()) {
            mState = CalendarCellView.State.IN_PROGRESS;
        } else if (hasScheduled() && allScheduledAreLogged()) {
            mState = CalendarCellView.State.COMPLETE;
        } else if (!hasScheduled() && hasLogged()) {
            mState = CalendarCellView.State.COMPLETE;
        } else {
            mState = CalendarCellView.State.NONE;
        }
        return mState;
    }

    /**
     * Convenience method, to see if this calendar day has scheduled plan workouts
     *
     * @return
     */
    private boolean hasScheduled() {
        return scheduledEvents.size() > 0;
    }

    /**
     * Convenience method, to see if this calendar day has logged workouts
     *
     * @return
     */
    private boolean hasLogged() {
        return loggedScheduledWorkouts.size() + loggedNotScheduledWorkouts.size() > 0;
    }

    /**
     * Convenience method, to see if this calendar day has all scheduled logged workouts
     *
     * @return
     */
    private boolean allScheduledAreLogged() {
        // Each event needs a logged workout of its own; a plan workout logged twice counts once.
        for (Event event : scheduledEvents) {
            if (loggedScheduledWorkout(event) == null) {
                return false;
            }
        }
        return scheduledEvents.size() > 0;
    }

    public void registerDayListener(OnDayUpdatedListener listener) {
        synchronized (mListeners) {
            boolean alreadyRegistered = false;

            for (WeakReference<OnDayUpdatedListener> listenerRef : mListeners) {
                if (listenerRef != null && listenerRef.get() != null && listenerRef.get().equals(listener)) {
                    alreadyRegistered = true;
                    break;
                }
            }

            if (!alreadyRegistered) {
                mListeners.add(new WeakReference<OnDayUpdatedListener>(listener));
            }
        }
    }

    public void unregisterDayListener(OnDayUpdatedListener listener) {
        synchronized (mListeners) {
            int indexToRemove = -1;

            for (int index = 0; index < mListeners.size(); index++) {
                WeakReference<OnDayUpdatedListener> weakListener = mListeners.get(index);

                if (weakListener != null) {
                    OnDayUpdatedListener weakListenerEntry = weakListener.get();

                    if (weakListenerEntry != null && weakListenerEntry.equals(listener)) {
                        indexToRemove = index;
                        break;
                    }
                }
            }

            if (indexToRemove != -1) {
                mListeners.remove(indexToRemove);
            }
        }
    }

    /**
     * The lock is held while callbacks run over the list. A listener must not register or
     * unregister inside onDayUpdated, or the iteration throws ConcurrentModificationException.
     */
    protected void fireOnDayUpdatedListeners() {
        synchronized (mListeners) {
            for (WeakReference<OnDayUpdatedListener> listenerRef : mListeners) {
                if (listenerRef != null) {
                    OnDayUpdatedListener listener = listenerRef.get();

                    if (listener != null) {
                        listener.onDayUpdated(this);
                    }
                }
            }
        }
    }

    /**
     * Workouts tied to an event move to the unscheduled list, so the day still counts them as
     * logged. addScheduledEvent moves them back when their event is added again.
     */
    public void clearScheduledEvents() {

        scheduledEvents = new ArrayList<Event>();

        // Must run before the reassignment below, or the old list's workouts would be lost.
        loggedNotScheduledWorkouts.addAll(loggedScheduledWorkouts);

        loggedScheduledWorkouts = new ArrayList<UserWorkout>();
    }

    /**
     * Fresh lists rather than clear(), so lists already returned by the getters keep their old
     * contents and see no later changes.
     */
    public void clearLoggedWorkouts() {
        loggedScheduledWorkouts = new ArrayList<UserWorkout>();
        loggedNotScheduledWorkouts = new ArrayList<UserWorkout>();
    }

    /**
     * A workout logged before its event arrived moves from the unscheduled to the scheduled list,
     * matching plan workout id to event object id. If the event already has a logged scheduled
     * workout, the unscheduled one is just dropped. This runs even when the event itself turns out
     * to be a duplicate.
     */
    public void addScheduledEvent(final Event event) {

        UserWorkout loggedScheduledWorkout = loggedScheduledWorkout(event);

        UserWorkout loggedNotScheduledWorkout = loggedNotScheduledWorkout(event);

        if (loggedNotScheduledWorkout != null) {
            loggedNotScheduledWorkouts.remove(loggedNotScheduledWorkout);
        }

        if (loggedNotScheduledWorkout != null && loggedScheduledWorkout == null) {
            loggedScheduledWorkouts.add(loggedNotScheduledWorkout);
        }

        // Check to make sure we don't yet have this scheduledEvent, before adding it
        for (Event existingEvent : scheduledEvents) {
            // Ids are compared through intValue so boxed values match by value, not by reference.
            if (existingEvent.getObjectId().intValue() == event.getObjectId().intValue()) {
                return;
            }
        }
        scheduledEvents.add(event);

        // Only reached for a new event; a duplicate returns above without notifying.
        fireOnDayUpdatedListeners();
    }

    /**
     * Listeners fire even when the workout was a duplicate and nothing changed.
     */
    public void addLoggedWorkout(final UserWorkout workout) {
        if (scheduledEvent(workout) != null) {
            addLoggedScheduledPlanWorkout(workout);
        } else {
            addLoggedNotScheduledPlanWorkout(workout);
        }

        fireOnDayUpdatedListeners();
    }

    public void addLoggedScheduledPlanWorkout(UserWorkout workout) {
        // Check to make sure we don't yet have this workout, before adding it
        for (UserWorkout scheduledWorkout : loggedScheduledWorkouts) {
            // Duplicates are found by user workout id, not plan workout id, so two logs of the
            // same plan workout are both kept.
            if (workout.getUserWorkoutId().intValue() == scheduledWorkout.getUserWorkoutId().intValue()) {
                return;
            }
        }

        loggedScheduledWorkouts.add(workout);
    }

    public void addLoggedNotScheduledPlanWorkout(UserWorkout workout) {
        // Check to make sure we don't yet have this workout, before adding it
        for (UserWorkout notScheduledWorkout : loggedNotScheduledWorkouts) {
            if (workout.getUserWorkoutId().intValue() == notScheduledWorkout.getUserWorkoutId().intValue()) {
                return;
            }
        }

        loggedNotScheduledWorkouts.add(workout);
    }

    /**
     * Returns the first match by plan workout id, or null if none.
     */
    public UserWorkout loggedScheduledWorkout(Event event) {

        UserWorkout loggedScheduledWorkoutForEvent = null;

        for (UserWorkout workout : loggedScheduledWorkouts) {
            if (workout.getPlanWorkoutId().intValue() == event.getObjectId().intValue()) {
                loggedScheduledWorkoutForEvent = workout;
                break;
            }
        }

        return loggedScheduledWorkoutForEvent;
    }

    public UserWorkout loggedNotScheduledWorkout(Event event) {

        UserWorkout loggedNotScheduledWorkoutForEvent = null;

        for (UserWorkout workout : loggedNotScheduledWorkouts) {
            if (workout.getPlanWorkoutId().intValue() == event.getObjectId().intValue()) {
                loggedNotScheduledWorkoutForEvent = workout;
                break;
            }
        }

        return loggedNotScheduledWorkoutForEvent;
    }

    public Event scheduledEvent(UserWorkout userWorkout) {
        Event event = null;
        for (Event evt : scheduledEvents) {
            if (userWorkout.getPlanWorkoutId().intValue() == evt.getObjectId().intValue()) {
                event = evt;
                break;
            }
        }
        return event;
    }
}
