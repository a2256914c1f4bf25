/*
 * Draws one day cell: the weekday name, the day number (in bold for today), a state mark and a
 * highlight when selected. setDay binds the cell to a date and registers it as the listener of
 * that date's shared CalendarDay from CalendarCache. Appearance and state are redrawn from two
 * helpers: updateLook for colours, from the selected and in-month flags, and updateState for the
 * mark, from the day's cell state.
 */
package com.jallafen.android.common.calendar;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jallafen.android.common.R;
import com.jallafen.android.common.utils.DateUtils;
import com.lorretor.android.powerinflater.view.PIView;
import com.lorretor.android.powerinflater.view.PowerInflater;

import org.joda.time.DateTime;

/**
 * One day of a calendar: its number, a mark for its state (a check for logged workouts, an
 * exclamation for scheduled ones not yet logged) and the selected highlight. It follows its
 * CalendarDay, so the mark changes as workouts and events arrive.
 */
public class CalendarCellView extends LinearLayout implements CalendarDay.OnDayUpdatedListener {

    /**
     * NONE hides the mark, NOT_STARTED shows an exclamation, and IN_PROGRESS and COMPLETE both
     * show a check.
     */
    public enum State {
        NONE, NOT_STARTED, IN_PROGRESS, COMPLETE
    }

    @PIView
    private TextView dayName;
    @PIView
    private TextView dayNumber;
    @PIView
    private ImageView stateImage;

    /**
     * Null until the first setDay; updateState reads it, so setDay must come before any day update
     * reaches the cell.
     */
    private DateTime mDay;
    /**
     * Starts true so that a cell counts as in the month until told otherwise; week rows always
     * pass true.
     */
    private boolean mInMonth = true;
    private boolean mSelected;

    public CalendarCellView(Context context) {
        super(context);
        setOrientation(VERTICAL);
        setGravity(Gravity.CENTER);
        PowerInflater.inflate(this, context, R.layout.view_calendar_cell);
    }

    public void setDay(DateTime day, boolean inMonth) {
        // The cell is registered only with the day it shows.
        if (mDay != null) {
            // CalendarCache gives one CalendarDay per date, so this removes the listener from the
            // same object it was added to. Without this, a recycled cell would keep getting
            // updates for its old date and redraw the wrong mark.
            CalendarCache.getCalendarDayForDay(mDay).unregisterDayListener(this);
        }
        mDay = day;
        mInMonth = inMonth;
        CalendarCache.getCalendarDayForDay(mDay).registerDayListener(this);

        dayName.setText(DateUtils.getDayString(DateUtils.getDayOfWeekFromJoda(day.getDayOfWeek())));
        dayNumber.setText(String.valueOf(day.getDayOfMonth()));
        dayNumber.setTypeface(null, DateUtils.isCurrentDay(day) ? Typeface.BOLD : Typeface.NORMAL);
        // Runs after mInMonth is set, because the unselected number colour depends on it.
        updateLook();
        updateState();
    }

    public DateTime getDay() {
        return mDay;
    }

    public void setShowDayName(boolean show) {
        dayName.setVisibility(show ? VISIBLE : GONE);
    }

    public void setIsSelected() {
        mSelected = true;
        updateLook();
    }

    public void setIsDeselected() {
        mSelected = false;
        updateLook();
    }

    public boolean isSelectedDay() {
        return mSelected;
    }

    @Override
    public void onDayUpdated(CalendarDay day) {
        // post defers the redraw to the view's UI thread, so an update from any thread touches the
        // views only there.
        post(new Runnable() {
            @Override
            public void run() {
                updateState();
            }
        });
    }

    private void updateLook() {
        if (mSelected) {
            setBackgroundColor(getResources().getColor(R.color.main_chrome_color));
            dayNumber.setTextColor(getResources().getColor(android.R.color.white));
            dayName.setTextColor(getResources().getColor(android.R.color.white));
        } else {
            // Unselected cells use a white background, grey day names and a black number, or the
            // accessory colour for days outside the month.
            dayName.setTextColor(getResources().getColor(R.color.exercise_detail_grey));
            setBackgroundColor(getResources().getColor(android.R.color.white));
            dayNumber.setTextColor(getResources().getColor(
                    mInMonth ? R.color.black : R.color.accessory_color));
        }
    }

    private void updateState() {
        State state = CalendarCache.getCalendarDayForDay(mDay).getCellState();

        if (state == State.NONE) {
            // INVISIBLE keeps the mark's space, so numbers stay aligned whether or not a mark
            // shows.
            stateImage.setVisibility(INVISIBLE);
            return;
        }

        stateImage.setVisibility(VISIBLE);
        if (state == State.NOT_STARTED) {
            stateImage.setImageResource(R.drawable.completion_exclamation_mask);
            // SRC_ATOP tints only the mask image's opaque pixels with the given colour.
            stateImage.setColorFilter(getResources().getColor(R.color.exclamation_color), PorterDuff.Mode.SRC_ATOP);
        } else {
            // A partly logged day shows the check in the colour of the exclamation.
            stateImage.setImageResource(R.drawable.completion_checkmark_mask);
            stateImage.setColorFilter(getResources().getColor(state == State.COMPLETE
                    ? R.color.checkmark_color : R.color.exclamation_color), PorterDuff.Mode.SRC_ATOP);
        }
    }
}
