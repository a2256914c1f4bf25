/*
 * Runs a stopwatch or countdown whose display and button text are driven by ticks of a
 * HandlerTimer every 500 ms. setCountingUp sets the direction and the starting milliseconds.
 * start() and stop(), toggled by the stop/start button, run the timer and notify the TimeListener.
 * Each tick adds or subtracts the real wall-clock time since the previous tick. When a countdown
 * reaches zero, reset() stops the timer, restores mStartTime and reports onTimerFinished. Tapping
 * the time stops the timer and opens a picker that sets both the total and the start value.
 */
package com.jallafen.android.common.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jallafen.android.common.R;
import com.jallafen.android.common.dialogs.HourMinuteSecondPickerDialog;
import com.jallafen.android.common.interfaces.OnValueChangedListener;
import com.jallafen.android.common.utils.DateUtils;
import com.jallafen.android.common.utils.timer.HandlerTimer;
import com.jallafen.android.common.utils.timer.TimerCallback;
import com.jallafen.android.common.views.dialogviews.HourMinuteSecondView;
import com.lorretor.android.device.DeviceInfo;
import com.lorretor.android.powerinflater.view.PIMethod;
import com.lorretor.android.powerinflater.view.PIView;
import com.lorretor.android.powerinflater.view.PowerInflater;

import java.util.concurrent.TimeUnit;

public class TimerView extends RelativeLayout {
    public static final String VALUE_TYPE_TIME = "time";
    public static final String VALUE_TYPE_TIME_SET = "time_set";

    private HandlerTimer mTimer = new HandlerTimer();
    private boolean isCountingUp = true;
    private boolean isStarted = false;

    /**
     * Wall-clock millis of the last tick, or of start(); each tick measures its delta from here.
     */
    private long mPreviousTime = 0;
    /**
     * Milliseconds on display: remaining time when counting down, accumulated time when counting
     * up.
     */
    private long mTotalTime = 0;
    /**
     * When counting down, this is the value reset() restores. When counting up, setCountingUp
     * stores the wall-clock time here instead.
     */
    private long mStartTime = 0;
    @PIView public TextView stopStart, headerText, timeDisplay, timeText;

    private TimeListener mTimeListener;
    private OnValueChangedListener onValueChangedListener;


    public interface TimeListener {
        void onStart(TimerView timerView);

        void onStop(TimerView timerView, long totalTime);

        void onTimerFinished(TimerView timerView);

        void onValueSet(TimerView timerView, long totalTime);
    }

    public TimerView(Context context) {
        super(context);
        setupUI(context);
    }

    public TimerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setupUI(context);
    }

    public TimerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setupUI(context);
    }

    @Override protected void onDetachedFromWindow() {
        // Drops the value listener on detach, so later ticks no longer forward values to it.
        onValueChangedListener = null;
        super.onDetachedFromWindow();
    }

    protected void setupUI(Context context) {
        PowerInflater.inflate(this, context, R.layout.view_timer);

        // Converts 5 dp to pixels for the same padding on all four sides.
        int padding = DeviceInfo.dip(5, context);
        setPadding(padding, padding, padding, padding);
    }

    public void setTimeListener(TimeListener timeListener) {
        mTimeListener = timeListener;
    }

    public void setOnValueChangedListener(OnValueChangedListener onValueChangedListener) {
        this.onValueChangedListener = onValueChangedListener;
    }

    @SuppressWarnings("ConstantConditions")
    public void setData(String header, String stopStartText, String time) {
        stopStart.setText(stopStartText);
        timeText.setText(time);
        headerText.setText(header);
    }

    @SuppressWarnings("ConstantConditions")
    public void setTime(String text) {
        timeDisplay.setText(text);
    }

    /**
     * The time is given in seconds. For example, setCountingUp(false, 90) sets both mStartTime and
     * mTotalTime to 90000 ms and shows that value at once.
     */
    public void setCountingUp(boolean isCountingUp, long time) {
        this.isCountingUp = isCountingUp;
        if (!this.isCountingUp) {
            mStartTime = time * 1000;
        } else {
            mStartTime = System.currentTimeMillis();
        }
        mTotalTime = time * 1000;
        setTime(DateUtils.getTimerTime(mTotalTime));
    }

    public void start() {
        // Resets the reference point to now, so the first tick after a restart measures only time
        // since this call and not time spent stopped.
        mPreviousTime = System.currentTimeMillis();
        mTimer.start(500);
        mTimer.setCallback(new TimerCallback() {
            @Override public void onTick() {
                long currentTime = System.currentTimeMillis();

                // Using the real delta rather than a fixed 500 ms keeps late ticks from drifting.
                // For example, a countdown at 90000 with a tick 510 ms after start shows 89490.
                if (!isCountingUp) {
                    mTotalTime -= (currentTime - mPreviousTime);
                } else {
                    mTotalTime += (currentTime - mPreviousTime);
                }
                timeDisplay.setText(DateUtils.getTimerTime(mTotalTime));
                mPreviousTime = currentTime;

                // At zero or below the countdown resets, and that tick does not send a value
                // change.
                if (mTotalTime <= 0) {
                    reset();
                } else if (onValueChangedListener != null) {
                    onValueChangedListener.onValueChanged(mTotalTime, VALUE_TYPE_TIME);
                }
            }

            @Override public void onStart() {
            }

            @Override public void onStop() {
            }
        });
        stopStart.setText(getResources().getString(R.string.stop));
        isStarted = true;
        if (mTimeListener != null) {
            mTimeListener.onStart(this);
        }
    }

    /**
     * Order matters: stop() first fires onStop with the final, non-positive total, then the start
     * value is restored and onTimerFinished follows.
     */
    private void reset() {
        stop();

        timeDisplay.setText(DateUtils.getTimerTime(mStartTime));
        mPreviousTime = 0;
        mTotalTime = mStartTime;
        if (mTimeListener != null) {
            mTimeListener.onTimerFinished(this);
        }
    }

    /**
     * Leaves mTotalTime as it is, so a later start() resumes from the shown value.
     */
    public void stop() {
        mTimer.stop();
        stopStart.setText(getResources().getString(R.string.start));
        isStarted = false;

        if (mTimeListener != null) {
            mTimeListener.onStop(this, mTotalTime);
        }
    }

    public boolean isCountingUp() {
        return isCountingUp;
    }

    public long getStartTime() {
        return mStartTime;
    }

    public long getTotalTime() {
        return mTotalTime;
    }

    @PIMethod(id = R.id.timer_stop_start)
    private void onClickStopStart() {
        if (isStarted) {
            stop();
        } else {
            start();
        }
    }

    @PIMethod(id = R.id.timer_time_container)
    private void onClickTimeContainer() {
        // Stops first, so ticks cannot change mTotalTime while the picker is open; this also fires
        // onStop.
        stop();

        HourMinuteSecondPickerDialog dialog = new HourMinuteSecondPickerDialog(getContext(), new HourMinuteSecondPickerDialog.OnTimeSetListener() {
            @Override public void onTimeSet(HourMinuteSecondView view) {
                int hours = view.getCurrentHour();
                int minutes = view.getCurrentMinute();
                int seconds = view.getCurrentSecond();

                // Converts the picked fields to milliseconds, for example 1 h 2 m 3 s gives
                // 3723000. Copying the total into mStartTime makes a later countdown reset to the
                // picked value.
                mTotalTime = TimeUnit.HOURS.toMillis(hours) + TimeUnit.MINUTES.toMillis(minutes) + TimeUnit.SECONDS.toMillis(seconds);
                mStartTime = mTotalTime;
                timeDisplay.setText(DateUtils.getTimerTime(mTotalTime));

                if (mTimeListener != null) {
                    mTimeListener.onValueSet(TimerView.this, mTotalTime);
                }
            }
        });
        // Pre-fills the picker with the current total.
        dialog.setTotalTimeMillis(mTotalTime);
        dialog.setTitle(getContext().getString(R.string.alert_select_time));
        dialog.show();
    }

    public void setHeaderVisibility(int visibility) {
        headerText.setVisibility(visibility);
    }
}
