package com.jallafen.android.common.utils;

import com.jallafen.android.common.formstrategies.MetricConversionStrategy;

/**
 * Display text of totals, in the user's units (lbs and miles: no other unit system is set
 * anywhere). The boolean of the distance and points texts asks for the unit spelled out ("miles",
 * "points") instead of abbreviated ("mi", "pts").
 */
public class UnitsWrapper {

    /**
     * E.g. "1,500 lbs".
     */
    public static String getResolvedWeightString(double lbs) {
        return getThousands(Math.round(lbs)) + " " + MetricConversionStrategy.displayWeightUnit(lbs);
    }

    /**
     * E.g. "2.5 mi".
     */
    public static String getResolvedDistanceString(double miles, boolean longUnit) {
        return MetricConversionStrategy.displayDistanceValue(miles, "miles") + " "
                + (longUnit ? "miles" : MetricConversionStrategy.displayDistanceUnit("miles"));
    }

    /**
     * E.g. "1,250 pts"; "1 pt" for one point.
     */
    public static String getPointsString(long points, boolean longUnit) {
        String unit = longUnit ? "point" : "pt";
        return getThousands(points) + " " + unit + (points == 1 ? "" : "s");
    }

    /**
     * The number with thousands separators, e.g. "1,234".
     */
    public static String getThousands(long value) {
        return String.format("%,d", value);
    }

    public static String getWeightUnitsString() {
        return "lbs";
    }

    /**
     * Rounded to one decimal: 150.46 gives 150.5.
     */
    public static double roundDecimal(double value) {
        return Math.round(value * 10) / 10.0;
    }
}
