/*
 * Static helpers that turn epoch seconds or milliseconds into display strings (birthdays, ages,
 * relative times, durations, timers). They also map between Joda and Calendar day-of-week numbers
 * and names, and build or compare DateTime values. Second-based timestamps are multiplied by 1000
 * first. Midnight and month-start values are computed with java.util.Calendar in the device's
 * default zone. getLenientDay supplies the current time for isYesterday and getAgeMinimumDate, and
 * no method keeps state between calls.
 */
package com.jallafen.android.common.utils;

import com.alibaba.fastjson.JSONArray;
import com.jallafen.android.common.R;
import com.jallafen.android.common.app.Application;
import com.lorretor.android.util.NullUtils;

import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import org.joda.time.Chronology;
import org.joda.time.DateTime;
import org.joda.time.DateTimeConstants;
import org.joda.time.DateTimeZone;
import org.joda.time.LocalDateTime;
import org.joda.time.Period;
import org.joda.time.chrono.GregorianChronology;
import org.joda.time.chrono.LenientChronology;
import org.joda.time.format.DateTimeFormat;

public class DateUtils {
    public static String getBirthday(long seconds) {
        // Printed in UTC so the calendar date does not shift with the device's time zone.
        return DateTimeFormat.forPattern("MM/dd/yyyy").withZoneUTC().print(seconds*1000);
    }
    public static String getAge(long seconds) {
        // convertUTCToLocal on the UTC zone adds a zero offset, so the period starts at the
        // instant itself. Only whole years count, so 25 years 11 months gives " 25 years".
        Period period = new Period(DateTimeZone.UTC.convertUTCToLocal(seconds*1000), System.currentTimeMillis());
        int years = period.getYears();
        return " " + years + (years == 1 ? " year" : " years");
    }

    public static String getNotificationTimeString(long seconds) {
        // Only the largest non-zero field is shown, and Period splits days into weeks first. For
        // example, 10 days becomes 1 week 3 days and prints "1 week  ago ". Under one second, only
        // " ago " remains.
        Period period = new Period(DateTimeZone.UTC.convertUTCToLocal(seconds*1000), System.currentTimeMillis());
        String value = "";
        if (period.getYears() > 0) {
            value = "" + period.getYears() + " year" + (period.getYears() == 1 ?  " " : "s ");
        } else if (period.getMonths() > 0) {
            value = "" + period.getMonths() + " month" + (period.getMonths() == 1 ?  " " : "s ");
        } else if (period.getWeeks() > 0) {
            value = "" + period.getWeeks() + " week" + (period.getWeeks() == 1 ?  " " : "s ");
        } else if (period.getDays() > 0) {
            value = "" + period.getDays() + " day" + (period.getDays() == 1 ?  " " : "s ");
        } else if (period.getHours() > 0) {
            value = "" + period.getHours() + " hour" + (period.getHours() == 1 ?  " " : "s ");
        } else if (period.getMinutes() > 0) {
            value = "" + period.getMinutes() + " minute" + (period.getMinutes() == 1 ? " " : "s ");
        } else if (period.getSeconds() > 0) {
            value = "" + period.getSeconds() + " second" + (period.getSeconds() == 1 ? " " : "s ");
        }
        value += " ago ";
        return value;
    }

    public static String getTimeString(Double milliseconds) {
        // The argument is multiplied by 1000 before formatting, so 1.5 becomes 1500 and prints "1
        // sec".
        return getTimeString((long)(milliseconds * 1000));
    }

    public static String getTimeString(long milliseconds) {
        // Zero and negative values short-circuit here.
        if (milliseconds < 1) {
            return "0 sec";
        }
        String result = "";
        // Units are peeled off largest first, and each is subtracted so the next conversion sees
        // only the remainder. For example, 90,061,000 gives "1 day 1 hr 1 min 1 sec". A sub-second
        // remainder is dropped, so inputs from 1 to 999 return an empty string.
        long days = TimeUnit.MILLISECONDS.toDays(milliseconds);
        milliseconds -= TimeUnit.DAYS.toMillis(days);
        long hours = TimeUnit.MILLISECONDS.toHours(milliseconds);
        milliseconds -= TimeUnit.HOURS.toMillis(hours);
        long minutes = TimeUnit.MILLISECONDS.toMinutes(milliseconds);
        milliseconds -= TimeUnit.MINUTES.toMillis(minutes);
        long seconds = TimeUnit.MILLISECONDS.toSeconds(milliseconds);
        if (days > 0) {
            result = appendComponent(result, days + " day");
            // Only days take a plural suffix; hr, min and sec stay abbreviated.
            if (days > 1) {
                result += "s";
            }
        }
        if (hours > 0) {
            result = appendComponent(result, hours + " hr");
        }
        if (minutes > 0) {
            result = appendComponent(result, minutes + " min");
        }
        if (seconds > 0) {
            result = appendComponent(result, seconds + " sec");
        }
        return result;
    }

    public static String getMembershipLength(long milliseconds) {
        // Zero is treated as having no start instant.
        if (milliseconds == 0) {
            return " - ";
        }
        String result = "";
        // The period runs from the given instant to now; hours and smaller fields are ignored.
        Period period = new Period(milliseconds, new DateTime(DateTimeZone.UTC).getMillis());
        int years = period.getYears();
        if (years > 0) {
            result = years + (years == 1 ? " year " : " years ");
        }
        int months = period.getMonths();
        if (months > 0) {
            result += months + (months == 1 ? " month" : " months");
        }
        // weeks are folded into the day count
        int days = period.getDays() + period.getWeeks() * 7;
        if (days > 0 && months > 0) {
            result += " ";
        }
        // The day count is always appended, even when it is zero. For example, 1 year 0 months 3
        // days gives "1 year 3 days", and a fresh start gives "0 days".
        return result + days + (days == 1 ? " day" : " days");
    }

    public static String getMinuteSecondDisplay(long seconds) {
        long hours = TimeUnit.SECONDS.toHours(seconds);
        seconds -= TimeUnit.HOURS.toSeconds(hours);
        long minutes = TimeUnit.SECONDS.toMinutes(seconds);
        seconds -= TimeUnit.MINUTES.toSeconds(minutes);

        // %2d pads to width two with spaces. For example, 3725 seconds gives " 1hr  2m  5s", and
        // 125 seconds gives " 2m  5s".
        return  (hours > 0 ? String.format("%2dhr ", hours) : "") + String.format("%2dm %2ds", minutes, seconds);
    }

    public static String getTimerTime(long milliseconds) {
        // Only hours, minutes and seconds are printed, zero-padded, and hours only when non-zero.
        // For example, 65,000 gives "01:05" and 3,725,000 gives "01:02:05".
        Period period = new Period(0, milliseconds);
        return  (period.getHours() > 0 ? String.format("%02d:", period.getHours()) : "") + String.format("%02d:%02d", period.getMinutes(), period.getSeconds());
    }

    private static String appendComponent(String existingString, String additionalString) {
        // A space separator is added only after an earlier component.
        if (existingString.length() > 0) {
            existingString += " ";
        }
        return existingString + additionalString;
    }

    public static DateTime getLenientDay() {
        // With a lenient chronology, out-of-range field values roll into neighbouring fields
        // instead of throwing.
        Chronology chronology =
                LenientChronology.getInstance(GregorianChronology.getInstance());
        return new DateTime(chronology);
    }

    public static String getMonthDayYear(DateTime currentMonth) {
        // Two-digit year, printed in the DateTime's own zone.
        return DateTimeFormat.forPattern("MM/dd/yy").print(currentMonth);
    }

    public static DateTime getFirstDayOfMonth(int year, int month) {
        Chronology chronology =
                LenientChronology.getInstance(GregorianChronology.getInstance());
        // Starts from now and swaps in the year and month; day and time are reset below.
        DateTime dayInMonth = new DateTime(chronology).withYear(year).withMonthOfYear(month);
        Calendar cal = Calendar.getInstance();
        cal.setTime(dayInMonth.toDate());
        // Sets day 1 and time 00:00:00.000 in the default zone. A fresh Calendar's actual minimum
        // for these fields is 0.
        cal.set(Calendar.DAY_OF_MONTH, cal.getActualMinimum(Calendar.DAY_OF_MONTH));
        cal.set(Calendar.HOUR_OF_DAY, Calendar.getInstance().getActualMinimum(Calendar.HOUR_OF_DAY));
        cal.set(Calendar.MINUTE, Calendar.getInstance().getActualMinimum(Calendar.MINUTE));
        cal.set(Calendar.SECOND, Calendar.getInstance().getActualMinimum(Calendar.SECOND));
        cal.set(Calendar.MILLISECOND, Calendar.getInstance().getActualMinimum(Calendar.MILLISECOND));

        return new DateTime(cal.getTime());
    }

    public static String getMonthYearString(int monthIn, int year) {
        String month = "error";
        // monthIn is 1-based while Calendar months are 0-based. For example, 3 becomes 2 (MARCH)
        // and prints "March 2021"; values outside 1 to 12 keep "error".
        switch (monthIn - 1) {
            case Calendar.JANUARY:
                month = "January";
                break;
            case Calendar.FEBRUARY:
                month = "February";
                break;
            case Calendar.MARCH:
                month = "March";
                break;
            case Calendar.APRIL:
                month = "April";
                break;
            case Calendar.MAY:
                month = "May";
                break;
            case Calendar.JUNE:
                month = "June";
                break;
            case Calendar.JULY:
                month = "July";
                break;
            case Calendar.AUGUST:
                month = "August";
                break;
            case Calendar.SEPTEMBER:
                month = "September";
                break;
            case Calendar.OCTOBER:
                month = "October";
                break;
            case Calendar.NOVEMBER:
                month = "November";
                break;
            case Calendar.DECEMBER:
                month = "December";
                break;
        }
        return month + " " + year;
    }

    public static int getDayOfWeekFromString(String dayString) {
        // Matches full English day names regardless of case. Anything else returns 0, which is not
        // a Calendar day constant.
        if (dayString.equalsIgnoreCase("sunday")) {
            return Calendar.SUNDAY;
        } else if (dayString.equalsIgnoreCase("monday")) {
            return Calendar.MONDAY;
        } else if (dayString.equalsIgnoreCase("tuesday")) {
            return Calendar.TUESDAY;
        } else if (dayString.equalsIgnoreCase("wednesday")) {
            return Calendar.WEDNESDAY;
        } else if (dayString.equalsIgnoreCase("thursday")) {
            return Calendar.THURSDAY;
        } else if (dayString.equalsIgnoreCase("friday")) {
            return Calendar.FRIDAY;
        } else if (dayString.equalsIgnoreCase("saturday")) {
            return Calendar.SATURDAY;
        }
        return 0;
    }

    public static int getDayOfWeekFromJoda(int jodaDayOfWeek) {
        // Joda numbers Monday as 1 through Sunday as 7, and Calendar numbers Sunday as 1 through
        // Saturday as 7. So Monday maps 1 to 2, Saturday 6 to 7, and Sunday 7 to 1.
        if (jodaDayOfWeek == DateTimeConstants.SUNDAY) {
            return Calendar.SUNDAY;
        }
        return jodaDayOfWeek+1;
    }

    public static String getFullDayString(int dayOfWeek) {
        String day = "error";
        // Expects Joda numbering and yields the lowercase names that getDayOfWeekFromString
        // accepts.
        switch (dayOfWeek) {
            case DateTimeConstants.MONDAY:
                day = "monday";
                break;
            case DateTimeConstants.TUESDAY:
                day = "tuesday";
                break;
            case DateTimeConstants.WEDNESDAY:
                day = "wednesday";
                break;
            case DateTimeConstants.THURSDAY:
                day = "thursday";
                break;
            case DateTimeConstants.FRIDAY:
                day = "friday";
                break;
            case DateTimeConstants.SATURDAY:
                day = "saturday";
                break;
            case DateTimeConstants.SUNDAY:
                day = "sunday";
                break;
        }
        return day;
    }

    public static String getDayString(int dayOfWeek) {
        String day = "ERR";
        // Expects Calendar numbering, unlike getFullDayString, so 1 gives "SUN".
        switch (dayOfWeek ) {
            case Calendar.SUNDAY:
                day = "SUN";
                break;
            case Calendar.MONDAY:
                day = "MON";
                break;
            case Calendar.TUESDAY:
                day = "TUE";
                break;
            case Calendar.WEDNESDAY:
                day = "WED";
                break;
            case Calendar.THURSDAY:
                day = "THU";
                break;
            case Calendar.FRIDAY:
                day = "FRI";
                break;
            case Calendar.SATURDAY:
                day = "SAT";
                break;
        }
        return day;
    }

    public static boolean isCurrentDay(DateTime date) {
        return isSameDay(new DateTime(), date);
    }

    public static boolean isSameDay(DateTime day1, DateTime day2) {
        // Returns false without comparing when NullUtils.objectNull flags the pair.
        if (NullUtils.objectNull(day1, day2)) {
            return false;
        }
        // Year and day-of-year are each read in their own DateTime's zone.
        return (day1.getDayOfYear() == day2.getDayOfYear() && day1.getYear() == day2.getYear());
    }

    public static boolean isYesterday(DateTime date) {
        // True when the date moved one day forward falls on the same day as now.
        return isSameDay(date.plusDays(1), getLenientDay());
    }

    public static int convertStringNumberToInt(String string) {
        // Compares case-sensitively against localized string resources; unmatched text returns 0.
        if (string.equals(Application.getResourceString(R.string.one))) {
            return 1;
        } else if (string.equals(Application.getResourceString(R.string.two))) {
            return 2;
        } else  if (string.equals(Application.getResourceString(R.string.three))) {
            return 3;
        } else  if (string.equals(Application.getResourceString(R.string.four))) {
            return 4;
        } else if (string.equals(Application.getResourceString(R.string.five))) {
            return 5;
        } else if (string.equals(Application.getResourceString(R.string.six))) {
            return 6;
        } else if (string.equals(Application.getResourceString(R.string.seven))) {
            return 7;
        }

        return 0;
    }

    public static long getAgeMinimumDate() {
        // Sixteen years before now, in epoch milliseconds.
        return getLenientDay().plusYears(-16).getMillis();
    }

    /**
     * @param dateTime incoming dateTime
     * @return dateTime at midnight, as local time
     */
    public static DateTime toMidnight(DateTime dateTime) {
        Calendar calendar = Calendar.getInstance();
        // Calendar works in the default zone, so the date kept is the date of that instant in that
        // zone.
        calendar.setTime(dateTime.toDate());
        calendar.set(Calendar.HOUR_OF_DAY, Calendar.getInstance().getActualMinimum(Calendar.HOUR_OF_DAY));
        calendar.set(Calendar.MINUTE, Calendar.getInstance().getActualMinimum(Calendar.MINUTE));
        calendar.set(Calendar.SECOND, Calendar.getInstance().getActualMinimum(Calendar.SECOND));
        calendar.set(Calendar.MILLISECOND, Calendar.getInstance().getActualMinimum(Calendar.MILLISECOND));

        return new DateTime(calendar.getTime());
    }

    public static JSONArray getDaysArray(List<String> days) {
        JSONArray array = new JSONArray();
        for (int i = 0; i < days.size(); i++) {
            // Lowercased with the default locale.
            array.add(days.get(i).toLowerCase());
        }
        return array;
    }

    public static LocalDateTime toUTC(long milliseconds) {
        // Reads the milliseconds as local wall-clock time and shifts them by the default zone's
        // offset. For example, at UTC+2 a value encoding 12:00 yields a LocalDateTime of 10:00.
        // Passing false means times in a daylight-saving gap do not throw.
        return new LocalDateTime(DateTimeZone.forTimeZone(TimeZone.getDefault()).convertLocalToUTC(milliseconds, false),
                DateTimeZone.UTC);
    }

    public static LocalDateTime toUTC(DateTime dateTime) {
        // Gives the instant's wall-clock fields in UTC, whatever zone the DateTime carries.
        return new LocalDateTime(dateTime.getMillis(), DateTimeZone.UTC);
    }
}
