package com.jallafen.android.common.calendar;

import org.joda.time.DateTime;
import org.joda.time.LocalDate;

import java.util.HashMap;
import java.util.Map;

/**
 * The calendar days shared by the dashboard, calendar and day strip, one per date; a day is
 * created on first use, so a lookup never returns null. Keyed by year-month-day alone: the pages'
 * lenient dates and the server's UTC dates carry different chronologies.
 */
public class CalendarCache {

    private static final Map<LocalDate, CalendarDay> days = new HashMap<>();

    public static CalendarDay getCalendarDayForDay(DateTime day) {
        return getCalendarDayForDay(day.toLocalDate());
    }

    public static synchronized CalendarDay getCalendarDayForDay(LocalDate date) {
        LocalDate day = new LocalDate(date.getYear(), date.getMonthOfYear(), date.getDayOfMonth());
        CalendarDay calendarDay = days.get(day);

        if (calendarDay == null) {
            calendarDay = new CalendarDay(day.toDateTimeAtStartOfDay());
            days.put(day, calendarDay);
        }

        return calendarDay;
    }

    /**
     * Forgets every day, so the days of a user who signed out are not shown to the next one.
     */
    public static synchronized void clear() {
        days.clear();
    }
}
