/*
 * Lets the user pick a date and time from a day-of-year wheel, a 1 to 12 hour wheel, a 0 to 59
 * minute wheel and an AM/PM switch. mCurrentDate holds the selection. Each wheel change copies it
 * into the scratch mTempDate, applies the step there, treating a wrap-around as a one-unit move,
 * and writes the result back through setDate. Wheel changes and switch flips then send an
 * accessibility event and call the optional OnDateTimeChangedListener. setupUI needs
 * setCurrentLocale to run first, since that call creates both calendars and the month names the
 * day labels use.
 */
package com.jallafen.android.common.views.dialogviews;

import android.content.Context;
import android.util.AttributeSet;
import android.view.accessibility.AccessibilityEvent;
import android.widget.CompoundButton;
import android.widget.NumberPicker;
import android.widget.RelativeLayout;
import android.widget.Switch;

import com.jallafen.android.common.R;
import com.lorretor.android.powerinflater.view.PIView;
import com.lorretor.android.powerinflater.view.PowerInflater;

import java.text.DateFormatSymbols;
import java.util.Calendar;
import java.util.Formatter;
import java.util.GregorianCalendar;
import java.util.Locale;

public class WorkoutTimePicker extends RelativeLayout implements
        CompoundButton.OnCheckedChangeListener {

    @PIView
    private NumberPicker dateMonthPicker;
    @PIView
    private NumberPicker hourPicker;
    @PIView
    private NumberPicker minutePicker;
    @PIView
    private Switch amPmSwitch;

    private Locale mCurrentLocale;
    /**
     * Scratch calendar, reset from mCurrentDate at the start of each wheel change, so the
     * arithmetic never touches the selection until setDate copies the result back.
     */
    private Calendar mTempDate;
    private Calendar mCurrentDate;
    /**
     * Short month names for the default locale, indexed by Calendar.MONTH. They become "1" to "12"
     * when the locale's names start with a digit.
     */
    private String[] mShortMonths;
    /**
     * One label per day of the year, with index 0 being day 1. Its length must equal the day
     * wheel's range for setDisplayedValues.
     */
    private String[] mShortDayMonths;
    private int mNumberOfMonths;
    private OnDateTimeChangedListener mOnDateTimeChangedListener;

    /**
     * One formatter is shared by every picker of every instance, and it reuses a single buffer on
     * each call.
     */
    private static TwoDigitFormatter sTwoDigitFormatter = new TwoDigitFormatter();

    public WorkoutTimePicker(Context context, AttributeSet attrs) {
        super(context, attrs);
        setupUI(context, attrs);
    }

    public WorkoutTimePicker(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setupUI(context, attrs);
    }

    protected void setupUI(Context context, AttributeSet attrs) {
        PowerInflater.inflate(this, context, R.layout.view_workout_time_picker);

        // This must come first: it creates mTempDate and mCurrentDate and fills mShortMonths, and
        // getDayInYearMax and the listener below read all three.
        setCurrentLocale(Locale.getDefault());

        NumberPicker.OnValueChangeListener onChangeListener = new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                mTempDate.setTimeInMillis(mCurrentDate.getTimeInMillis());

                if (picker == dateMonthPicker) {
                    final int maxDayOfYear = mTempDate.getActualMaximum(Calendar.DAY_OF_YEAR);

                    // On a wrap the raw difference would jump almost a year. With 365 days, moving
                    // from 365 to 1 gives newVal - oldVal = -364, but it is one step forward, so
                    // +1 day is added; the reverse wrap adds -1.
                    if (oldVal == maxDayOfYear && newVal == 1) {
                        mTempDate.add(Calendar.DAY_OF_YEAR, 1);
                    } else if (oldVal == 1 && newVal == maxDayOfYear) {
                        mTempDate.add(Calendar.DAY_OF_YEAR, -1);
                    } else {
                        mTempDate.add(Calendar.DAY_OF_YEAR, newVal - oldVal);
                    }
                } else if(picker==hourPicker) {
                    // The wheel shows 1 to 12, where 12 stands for hour 0.
                    if (oldVal == 12 && newVal == 1) {
                        mTempDate.add(Calendar.HOUR, 1);
                    } else if (oldVal == 1 && newVal == 12) {
                        mTempDate.add(Calendar.HOUR, -1);
                    } else {
                        // Between neighbours the plain difference applies, so 3 to 5 adds two
                        // hours. Adding to Calendar.HOUR moves the instant, so crossing 12 o'clock
                        // also changes the AM_PM field.
                        mTempDate.add(Calendar.HOUR, newVal - oldVal);
                    }
                } else if(picker==minutePicker) {
                    // Minutes follow the same rule: 59 to 0 is one minute forward and 0 to 59 one
                    // back, so the hour can change as well.
                    if (oldVal == 59 && newVal == 0) {
                        mTempDate.add(Calendar.MINUTE, 1);
                    } else if (oldVal == 0 && newVal == 59) {
                        mTempDate.add(Calendar.MINUTE, -1);
                    } else {
                        mTempDate.add(Calendar.MINUTE, newVal - oldVal);
                    }
                }
                // The temp calendar's day, hour, minute and AM/PM are written into mCurrentDate
                // before the listener is told.
                setDate(mTempDate.get(Calendar.DAY_OF_YEAR), mTempDate.get(Calendar.HOUR),
                        mTempDate.get(Calendar.MINUTE), mTempDate.get(Calendar.AM_PM));
                notifyDateTimeChanged();
            }
        };

        // The day wheel runs from 1 to 365 or 366 and shows text labels. getDayInYearMax builds
        // those labels on its first call, before setDisplayedValues reads them.
        dateMonthPicker.setMinValue(1);
        dateMonthPicker.setMaxValue(getDayInYearMax());
        dateMonthPicker.setDisplayedValues(mShortDayMonths);
        setupPicker(dateMonthPicker, onChangeListener);

        hourPicker.setMinValue(1);
        hourPicker.setMaxValue(12);
        setupPicker(hourPicker, onChangeListener);

        minutePicker.setMaxValue(59);
        minutePicker.setMinValue(0);
        setupPicker(minutePicker, onChangeListener);

        // The selection starts at the current time. init gets a null listener, so nothing is
        // notified during setup.
        mCurrentDate.setTimeInMillis(System.currentTimeMillis());
        init(mCurrentDate.get(Calendar.DAY_OF_YEAR), mCurrentDate.get(Calendar.HOUR),
                mCurrentDate.get(Calendar.MINUTE), mCurrentDate.get(Calendar.AM_PM), null);

        // The switch is set before its listener is attached, so this initial state does not call
        // onCheckedChanged.
        amPmSwitch.setChecked(mCurrentDate.get(Calendar.AM_PM) == Calendar.PM);
        amPmSwitch.setOnCheckedChangeListener(this);

        setCurrentDate();
    }

    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
        // Only the AM_PM field changes; the hour within the half-day, the day and the minute are
        // kept.
        if(checked) {
            mCurrentDate.set(Calendar.AM_PM, Calendar.PM);
        } else {
            mCurrentDate.set(Calendar.AM_PM, Calendar.AM);
        }
        notifyDateTimeChanged();
    }


    private int getDayInYearMax(){
        int days;

        // The leap-year test uses mCurrentDate's year, giving 366 or 365.
        if(((GregorianCalendar) GregorianCalendar.getInstance()).isLeapYear(mCurrentDate.get(Calendar.YEAR))){
            days = 366;
        } else {
            days = 365;
        }

        // Labels such as "Jan 1" for every day of the year, built once
        if(mShortDayMonths == null) {
            mShortDayMonths = new String[days];
            Calendar cal = Calendar.getInstance();

            for (int i = 0; i < days; i++) {
                // Each day i + 1 is set on a calendar for the present year. For example, i = 31 is
                // day 32, February 1, labelled with index 1 of mShortMonths and the number 1.
                // Later calls keep the cached labels.
                cal.set(Calendar.DAY_OF_YEAR, i + 1);
                mShortDayMonths[i] = "" + mShortMonths[cal.get(Calendar.MONTH)] + " " + cal.get(Calendar.DAY_OF_MONTH);
            }
        }

        return days;
    }

    private void notifyDateTimeChanged() {
        // The accessibility event is sent on every change. The listener gets Calendar.HOUR, 0 to
        // 11, and no AM/PM value; callers read that through getAMPM.
        sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_SELECTED);
        if (mOnDateTimeChangedListener != null) {
            mOnDateTimeChangedListener.onDateTimeChanged(this, getDayInYear(),getHour(), getMinute());
        }
    }

    private void setupPicker(NumberPicker picker, NumberPicker.OnValueChangeListener onChangeListener) {
        picker.setFormatter(sTwoDigitFormatter);
        picker.setOnValueChangedListener(onChangeListener);
        // Holding a wheel steps it every 100 ms, and all three wheels share the one value
        // listener.
        picker.setOnLongPressUpdateInterval(100);
    }

    /**
     * The date is set before the listener is stored, and setDate itself never notifies.
     */
    public void init(int dayInYear, int hour, int minute, int amPm,  OnDateTimeChangedListener onDateTimeChangedListener) {
        setDate(dayInYear,hour, minute, amPm);

        this.mOnDateTimeChangedListener = onDateTimeChangedListener;
    }

    /**
     * This sets calendar fields only, with no wheel update and no notification. hour is
     * Calendar.HOUR, 0 to 11, read together with amPm.
     */
    public void setDate(int dayInYear, int hour, int minute, int amPm) {
        mCurrentDate.set(Calendar.DAY_OF_YEAR, dayInYear);
        mCurrentDate.set(Calendar.HOUR, hour);
        mCurrentDate.set(Calendar.MINUTE, minute);
        mCurrentDate.set(Calendar.AM_PM, amPm);
    }

    /**
     * This replaces mCurrentDate with a new default-locale calendar for now and moves each wheel
     * and the switch to it. The switch listener is attached by then, so a changed checked state
     * here reaches onCheckedChanged.
     */
    public void setCurrentDate(){
        mCurrentDate = Calendar.getInstance();
        dateMonthPicker.setValue(mCurrentDate.get(Calendar.DAY_OF_YEAR));
        // Calendar.HOUR runs 0 to 11, so 0 is shown as 12 on the 1 to 12 wheel.
        hourPicker.setValue(mCurrentDate.get(Calendar.HOUR) == 0 ? 12 : mCurrentDate.get(Calendar.HOUR));
        minutePicker.setValue(mCurrentDate.get(Calendar.MINUTE));
        amPmSwitch.setChecked(mCurrentDate.get(Calendar.AM_PM) == Calendar.PM);
    }

    /**
     * A null calendar yields a fresh one for now in the locale. Otherwise the new calendar keeps
     * the old one's instant, so a locale change preserves the selection.
     */
    private Calendar getCalendarForLocale(Calendar oldCalendar, Locale locale) {
        if (oldCalendar == null) {
            return Calendar.getInstance(locale);
        } else {
            final long currentTimeMillis = oldCalendar.getTimeInMillis();
            final Calendar newCalendar = Calendar.getInstance(locale);
            newCalendar.setTimeInMillis(currentTimeMillis);
            return newCalendar;
        }
    }

    private void setCurrentLocale(Locale locale) {
        // On the first call mCurrentLocale is null, so the equality check fails and everything
        // below is built.
        if (locale.equals(mCurrentLocale)) {
            return;
        }

        mCurrentLocale = locale;

        mTempDate = getCalendarForLocale(mTempDate, locale);
        mCurrentDate = getCalendarForLocale(mCurrentDate, locale);

        // The month count is the calendar's highest month index plus one, which is 12 for a
        // Gregorian calendar.
        mNumberOfMonths = mTempDate.getActualMaximum(Calendar.MONTH) + 1;

        mShortMonths = new DateFormatSymbols().getShortMonths();

        // When January's short name begins with a digit, the plain numbers 1 to mNumberOfMonths
        // replace the names.
        if (usingNumericMonths()) {
            mShortMonths = new String[mNumberOfMonths];
            for (int i = 0; i < mNumberOfMonths; i++) {
                mShortMonths[i] = String.format("%d", i + 1);
            }
        }
    }

    private boolean usingNumericMonths() {
        return Character.isDigit(mShortMonths[Calendar.JANUARY].charAt(0));
    }

    public int getDayInYear() {
        return mCurrentDate.get(Calendar.DAY_OF_YEAR);
    }

    /**
     * Returns Calendar.HOUR, 0 to 11, so 12 on the wheel reads back as 0.
     */
    public int getHour() {
        return mCurrentDate.get(Calendar.HOUR);
    }

    public int getAMPM() {
        return mCurrentDate.get(Calendar.AM_PM);
    }

    public int getMinute() {
        return mCurrentDate.get(Calendar.MINUTE);
    }

    public static TwoDigitFormatter getTwoDigitFormatter() {
        return sTwoDigitFormatter;
    }

    public interface OnDateTimeChangedListener {
        void onDateTimeChanged(WorkoutTimePicker view, int dayInYear, int hour, int minute);
    }

    static class TwoDigitFormatter implements NumberPicker.Formatter
    {
        final StringBuilder mBuilder = new StringBuilder();
        final Object[] mArgs = new Object[1];
        Formatter mFmt;
        char mZeroDigit;

        TwoDigitFormatter() {
            init(Locale.getDefault());
        }

        private void init(Locale locale) {
            mFmt = createFormatter(locale);
            mZeroDigit = getZeroDigit(locale);
        }

        @Override
        public String format(int value) {
            Locale currentLocale = Locale.getDefault();
            if (mZeroDigit != getZeroDigit(currentLocale)) {
                init(currentLocale);
            }
            // The shared buffer is cleared, and then the Formatter appends into it, so 7 yields
            // "07" and 12 stays "12".
            mArgs[0] = Integer.valueOf(value);
            mBuilder.delete(0, mBuilder.length());
            mFmt.format("%02d", mArgs);
            return mFmt.toString();
        }

        private Formatter createFormatter(Locale locale) {
            return new Formatter(mBuilder, locale);
        }

        private static char getZeroDigit(Locale locale) {
            return '0';
        }

    }
}
