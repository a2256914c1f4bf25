package com.jallafen.android.common.formstrategies;

import java.text.DecimalFormat;

/**
 * Display text of weights and distances. Weights are in lbs (no other unit system is set
 * anywhere). A distance is shown in the unit it was logged in: the imperial "miles" (the default,
 * also for an empty unit) and "yards", or the metric "kilometers" and "meters", abbreviated.
 */
public class MetricConversionStrategy {

    /**
     * The number without a trailing ".0" and with at most two decimals: 135.0 gives "135".
     */
    public static String displayWeightValue(double weight) {
        return number(weight);
    }

    public static String displayWeightUnit(double weight) {
        return weight == 1 ? "lb" : "lbs";
    }

    public static String displayDistanceValue(double distance, String unitType) {
        return number(distance);
    }

    /**
     * "mi", "yd", "km" or "m"; another unit is shown as it is named.
     */
    public static String displayDistanceUnit(String unitType) {
        if (unitType == null || unitType.length() == 0 || unitType.equals("miles")) {
            return "mi";
        } else if (unitType.equals("yards")) {
            return "yd";
        } else if (unitType.equals("kilometers")) {
            return "km";
        } else if (unitType.equals("meters")) {
            return "m";
        }
        return unitType;
    }

    private static String number(double value) {
        return new DecimalFormat("0.##").format(value);
    }
}
