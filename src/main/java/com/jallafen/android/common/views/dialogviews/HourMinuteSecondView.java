/*
 * Inflates three NumberPickers into one centred row. Each one starts at 0, uses a shared two-digit
 * formatter, and steps every 100 ms on a long press. setTotalTimeMillis splits a millisecond count
 * across the three pickers. The getters read them back one at a time, and the caller recombines
 * them.
 */
package com.jallafen.android.common.views.dialogviews;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.NumberPicker;

import com.jallafen.android.common.R;
import com.lorretor.android.powerinflater.view.PIView;
import com.lorretor.android.powerinflater.view.PowerInflater;

import java.util.concurrent.TimeUnit;

/**
 * Three pickers for a duration: hours (0-23), minutes and seconds (0-59).
 */
public class HourMinuteSecondView extends LinearLayout {

    // No initializers: setupUI binds them from the constructor.
    @PIView
    private NumberPicker hourPicker;
    @PIView
    private NumberPicker minutePicker;
    @PIView
    private NumberPicker secondPicker;

    public HourMinuteSecondView(Context context) {
        super(context);
        setupUI(context);
    }

    public HourMinuteSecondView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setupUI(context);
    }

    /**
     * The pickers are set up after inflating because their fields stay null until PowerInflater
     * binds them.
     */
    protected void setupUI(Context context) {
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER);
        PowerInflater.inflate(this, context, R.layout.view_hour_minute_second);

        setupPicker(hourPicker, 23);
        setupPicker(minutePicker, 59);
        setupPicker(secondPicker, 59);
    }

    private void setupPicker(NumberPicker picker, int max) {
        picker.setMinValue(0);
        picker.setMaxValue(max);
        picker.setFormatter(WorkoutTimePicker.getTwoDigitFormatter());
        // Holding a picker's arrow steps it once every 100 ms.
        picker.setOnLongPressUpdateInterval(100);
    }

    /**
     * Shows a duration; the part beyond 23:59:59 is dropped.
     */
    public void setTotalTimeMillis(long millis) {
        // Negative input counts as 0, and toSeconds truncates, so 1999 ms shows as 00:00:01.
        long seconds = TimeUnit.MILLISECONDS.toSeconds(Math.max(millis, 0));
        // Example: 90061000 ms is 90061 s. That gives 25 hours, capped to 23, then 1 minute and 1
        // second, so the pickers show 23:01:01. Minutes and seconds come from the full count, not
        // from a capped one.
        hourPicker.setValue((int) Math.min(seconds / 3600, 23));
        minutePicker.setValue((int) (seconds / 60 % 60));
        secondPicker.setValue((int) (seconds % 60));
    }

    public int getCurrentHour() {
        return hourPicker.getValue();
    }

    public int getCurrentMinute() {
        return minutePicker.getValue();
    }

    public int getCurrentSecond() {
        return secondPicker.getValue();
    }
}
