/*
 * Heads the workout-logging screen: it inflates a count-up total workout timer, a countdown rest
 * timer and a stats panel, and keeps them in step with the static CurrentWorkoutForm state. The
 * view listens to its own timers and writes start, stop and edited values into CurrentWorkoutForm.
 * It also registers with CurrentWorkoutForm as a StatsListener, so form changes are pushed back
 * into the stats panel. The timers work in seconds and the form in milliseconds, so values are
 * multiplied or divided by 1000 at each crossing. initialize starts a fresh form, resume rebuilds
 * the displays from an existing one, and the listener registration made at setup is undone on
 * detach.
 */
package com.jallafen.android.common.views.log;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

import com.jallafen.android.common.R;
import com.jallafen.android.common.caches.UserSettingsCache;
import com.jallafen.android.common.interfaces.OnValueChangedListener;
import com.jallafen.android.common.objects.forms.UserWorkoutFormObject;
import com.jallafen.android.common.utils.VibratorUtils;
import com.jallafen.android.common.views.TimerView;
import com.jallafen.android.common.views.user.UserWorkoutStatsView;
import com.jallafen.android.common.workoutForm.CurrentWorkoutForm;
import com.jallafen.android.common.workoutForm.StatsListener;
import com.lorretor.android.dialogs.DialogModule;
import com.lorretor.android.powerinflater.view.PIView;
import com.lorretor.android.powerinflater.view.PowerInflater;
import com.lorretor.android.util.FZLog;

public class LogWorkoutHeaderView extends RelativeLayout implements
		TimerView.TimeListener, StatsListener {

	@PIView
	private UserWorkoutStatsView userStatsView;
	@PIView
	private TimerView totalWorkoutTime;
	@PIView
	private TimerView restTimer;

	/**
	 * Gates updateLogStats; while false, form change notifications are ignored rather than queued.
	 */
	private Boolean shouldUpdateUi = true;

	public LogWorkoutHeaderView(Context context) {
		super(context);
		setupUI(context);
	}

	public LogWorkoutHeaderView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setupUI(context);
	}

	public LogWorkoutHeaderView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		setupUI(context);
	}

	protected void setupUI(Context context) {
		PowerInflater.inflate(this, context, R.layout.view_log_workout_header);

		totalWorkoutTime.setData(getResources().getString(
				R.string.total_workout_time), getResources().getString(
				R.string.start), getResources().getString(R.string.edit_time));
		totalWorkoutTime.setTimeListener(this);

		restTimer.setData(
				getResources().getString(R.string.rest_timer),
				getResources().getString(R.string.start),
				getResources().getString(R.string.set_time));

		restTimer.setTimeListener(this);
		userStatsView.setBackgroundColor(Color.WHITE);
		setTotalWorkoutTimeChangeListener(CurrentWorkoutForm.getInstance());
		CurrentWorkoutForm.addListener(this);
	}

	/**
	 * Turning updates back on refreshes the stats at once, so changes ignored while updates were
	 * off show up without waiting for the next notification.
	 */
	public void setShouldUpdateUi(Boolean shouldUpdateUi) {
		this.shouldUpdateUi = shouldUpdateUi;
		if(shouldUpdateUi) {
			updateLogStats();
		}
	}

	/**
	 * StatsListener callback: reads the current form and hands the whole object to the stats
	 * panel, which formats time, weight, distance, calories and points from it.
	 */
	@Override
	public void updateLogStats() {
		if(!shouldUpdateUi) return;

		UserWorkoutFormObject userWorkoutFormObject = CurrentWorkoutForm.getWorkoutForm();
		userStatsView.setStatsObject(userWorkoutFormObject);

	}

	/**
	 * Both values are in seconds: the total timer counts up from totalWorkoutTime and the rest
	 * timer counts down from restTimerTime; unlike setRestTime, nothing is written to the form
	 * here.
	 */
	public void setTime(long totalWorkoutTime, long restTimerTime) {
		FZLog.d("LogWorkoutHeaderView", "TotalWorkoutTime: " + totalWorkoutTime);
		this.totalWorkoutTime.setCountingUp(true, totalWorkoutTime);
		userStatsView.setTime(totalWorkoutTime);
		restTimer.setCountingUp(false, restTimerTime);
	}

	public void setTotalTime(long totalWorkoutTime) {
		FZLog.d("LogWorkoutHeaderView", "TotalWorkoutTime: " + totalWorkoutTime);

		this.totalWorkoutTime.setCountingUp(true, totalWorkoutTime);
		userStatsView.setTime(totalWorkoutTime);
	}

	/**
	 * Takes seconds for the countdown but stores milliseconds in the form, e.g. 60 becomes 60000,
	 * which getRestTime later returns.
	 */
	public void setRestTime(long restTime) {
		restTimer.setCountingUp(false, restTime);
		CurrentWorkoutForm.setRestTime(restTime*1000);
	}

	private void setTotalWorkoutTimeChangeListener(
			OnValueChangedListener listener) {
		totalWorkoutTime.setOnValueChangedListener(listener);
	}

	public void startTotalWorkoutTimer() {
		totalWorkoutTime.start();
	}

	public long getTotalTime() {
		return CurrentWorkoutForm.getTotalWorkoutTime();
	}

	public long getRestTime() {
		return CurrentWorkoutForm.getRestTime();
	}
	
	public long getStartTime() {
		return totalWorkoutTime.getStartTime();
	}

	@Override
	public void onStart(TimerView timerView) {
		// Only the total timer's start is recorded; starting the rest timer changes no shared
		// state.
		if (timerView.equals(totalWorkoutTime)) {
			CurrentWorkoutForm.setTotalTimerIsRunning(true);
		}
	}

	@Override
	public void onStop(TimerView timerView, long time) {
		// Stopping the total timer saves its value, marks it stopped and ends the form's logging
		// clock; stopping the rest timer stores that timer's start value as the rest time.
		if (timerView.equals(totalWorkoutTime)) {
			CurrentWorkoutForm.setTotalWorkoutTime(time);
			CurrentWorkoutForm.setTotalTimerIsRunning(false);
			CurrentWorkoutForm.getWorkoutForm().stopLoggingTime();
		} else if (timerView.equals(restTimer)) {
			CurrentWorkoutForm.setRestTime(restTimer.getStartTime());
		}
	}

	@Override
	public void onValueSet(TimerView timerView, long time) {
		// An edited total is stored and also reported to the singleton's value-change handler
		// tagged as a time set, the same handler setupUI attached to this timer.
		if (timerView.equals(totalWorkoutTime)) {
			CurrentWorkoutForm.setTotalWorkoutTime(time);
			CurrentWorkoutForm.getInstance().onValueChanged(time, TimerView.VALUE_TYPE_TIME_SET);
		} else if (timerView.equals(restTimer)) {
			CurrentWorkoutForm.setRestTime(time);
		}
		
	}

	@Override
	public void onTimerFinished(TimerView timerView) {
		// Only a countdown timer, which in this view is the rest timer, triggers the finished
		// dialog; the vibration additionally needs the user's vibrate-on-expiry setting.
		if(!timerView.isCountingUp()){
			DialogModule.makeDialog(getContext(), getContext().getString(R.string.rest_timer_finished_message), getContext().getString(R.string.rest_timer_finished_title), getContext().getString(R.string.close), null);
			if(UserSettingsCache.getSharedInstance().getData().isVibrate_on_timer_expired())
				VibratorUtils.getSharedInstance().vibrate(5000);
		}
		
	}
	
	public void stopRestTimer() {
		restTimer.stop();
	}

	@Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        
        // Removing the view from CurrentWorkoutForm's static listener list stops the form from
        // calling back into a detached view; the timer listeners are cleared too, with null checks
        // in case inflation never bound the timers.
        CurrentWorkoutForm.removeListener(this);
        
        if(totalWorkoutTime != null) totalWorkoutTime.setTimeListener(null);
        if(restTimer != null) restTimer.setTimeListener(null);
    }

	public void setStats(UserWorkoutFormObject object) {
		userStatsView.setStatsObject(object);
	}

	public static UserWorkoutFormObject getWorkoutForm() {
		return CurrentWorkoutForm.getWorkoutForm();
	}

	public void initialize(UserWorkoutFormObject workout) {
		// Order matters: the old form's timers and logging clock are stopped and the old form
		// cleared before the new one is installed. The rest timer is then reset to 60 seconds, and
		// the total timer is seeded from the workout's stored milliseconds (e.g. 125000 becomes
		// 125) and started.
		stop();
		destroy();
		CurrentWorkoutForm.setWorkoutForm(workout);
		setRestTime(60);
		setTotalTime(workout.getTotalWorkoutTime() / 1000);
		startTotalWorkoutTimer();
	}

	public void resume() {
		// The rest time is read back from the form in milliseconds and converted to seconds for
		// the countdown.
		setRestTime(getRestTime() / 1000);
		if(!CurrentWorkoutForm.getTotalTimerIsRunning()) {
			// With the total timer stopped, the start timestamp is moved back by the stored total
			// so the elapsed time below equals that total, e.g. now minus 90000 ms gives 90 s.
			// With it running, the original start is kept, so time spent away is counted.
			long currentTime = System.currentTimeMillis();
			long totalWorkoutTime = CurrentWorkoutForm.getTotalWorkoutTime();
			long startLoggingTimeActual = currentTime - totalWorkoutTime;

			getWorkoutForm().setStartLoggingTime(startLoggingTimeActual);
		}
		long currentTime = System.currentTimeMillis();
		long startLoggingTime = getWorkoutForm().getStartLoggingTime();

		long timeDiff = (currentTime-startLoggingTime)/1000;
		setTotalTime(timeDiff);
		// Only a timer that was running is restarted; a stopped one just shows its frozen total.
		if(CurrentWorkoutForm.getTotalTimerIsRunning()) {
			startTotalWorkoutTimer();
		}
	}

	/**
	 * Static, so it can clear the shared form without a view instance; with no form present it
	 * does nothing.
	 */
	public static void destroy() {
		if(CurrentWorkoutForm.getWorkoutForm() != null) {
			CurrentWorkoutForm.getWorkoutForm().stopLoggingTime();
			CurrentWorkoutForm.clear();
		}
	}

	/**
	 * Stops both timers. Unlike destroy, this leaves the form in place.
	 */
	public void stop() {
		// With no form installed the timers are left as they are, even if running.
		if(CurrentWorkoutForm.getWorkoutForm() != null) {
			CurrentWorkoutForm.getWorkoutForm().stopLoggingTime();
			totalWorkoutTime.stop();
			restTimer.stop();
		}
	}

}
