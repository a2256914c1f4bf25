package com.jallafen.android.common.models;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.math.NumberUtils;

/**
 * One exercise of a plan workout block, with its targets. The sets, reps, weight, time and
 * distances values are text ("3", "10", "8-12", "10,8,6"); each per-set list has exactly one
 * entry per set.
 */
public class PlanWorkoutBlockExercise implements Serializable {

    public static enum BlockCellState {
        MEMBER,
        FIRST,
        LAST
    }

    private static final Pattern LEADING_NUMBER = Pattern.compile("^\\s*(\\d+(\\.\\d+)?)");

    protected Long exerciseId;

    protected String setsString;
    protected String repsString;
    protected String weightsString;
    protected String timesString;
    protected String distancesString;

    protected String name = "";
    protected String notes = "";
    protected String defaultDistanceUnitType = "miles";

    protected Integer sets;
    protected Integer rest;
    protected Integer sortOrder;

    protected List<String> fields = new ArrayList<String>();

    protected List<AltExercise> alternateExercises = new ArrayList<AltExercise>();

    protected List<Integer> repNumbers;
    protected List<String> repStrings;
    protected List<Double> weightNumbers;
    protected List<Integer> timeNumbers;
    protected List<Double> distanceNumbers;

    public PlanWorkoutBlockExercise(JSONObject json) {
        // A missing key reads as the text "null", which parses to 0.
        exerciseId = NumberUtils.toLong(json.get("exercise_id") + "", 0L);
        sets = extractSetsNumber(json.get("sets") + "");
        rest = NumberUtils.toInt(json.get("rest") + "", 0);
        sortOrder = NumberUtils.toInt(json.get("sort_order") + "", 0);

        setsString = json.containsKey("sets") ? json.getString("sets") : "" + sets;
        repsString = json.getString("reps");
        weightsString = json.getString("weight");
        timesString = json.getString("time");
        distancesString = json.getString("distances");

        if (json.getString("name") != null) {
            name = json.getString("name");
        }

        if (json.getString("notes") != null) {
            notes = json.getString("notes");
        }

        if (json.getString("distance_measurement") != null) {
            defaultDistanceUnitType = json.getString("distance_measurement");
        }

        JSONArray jsonFields = json.getJSONArray("fields");
        if (jsonFields != null) {
            for (int i = 0; i < jsonFields.size(); i++) {
                fields.add(jsonFields.getString(i));
            }
        }

        JSONArray alternates = json.getJSONArray("alternates");
        if (alternates != null) {
            for (int i = 0; i < alternates.size(); i++) {
                alternateExercises.add(new AltExercise(alternates.getJSONObject(i)));
            }
        }

        repNumbers = generateIntegerNumbers(repsString, sets);
        repStrings = generateFieldStrings(repsString, sets);
        weightNumbers = generateDoubleNumbers(weightsString, sets);
        timeNumbers = generateIntegerNumbers(timesString, sets);
        distanceNumbers = generateDoubleNumbers(distancesString, sets);
    }

    /**
     * The text of each set: "10,8,6" gives one entry per set, repeating the last one when there are
     * fewer entries than sets; a single value is repeated. Null gives "" for each set.
     */
    public static List<String> generateFieldStrings(String s, Integer sets) {
        List<String> strings = new ArrayList<String>();
        String[] parts = s == null ? new String[]{""} : s.split(",");
        for (int i = 0; i < sets; i++) {
            strings.add(parts[Math.min(i, parts.length - 1)].trim());
        }
        return strings;
    }

    /**
     * The leading whole number of each set's text, so "8-12" gives 8; text without one gives 0.
     */
    public static List<Integer> generateIntegerNumbers(String s, Integer sets) {
        List<Integer> numbers = new ArrayList<Integer>();
        for (String string : generateFieldStrings(s, sets)) {
            numbers.add((int) leadingNumber(string));
        }
        return numbers;
    }

    /**
     * The leading number of each set's text, so "1.5" gives 1.5 and "95-105" gives 95.0; text
     * without one gives 0.0.
     */
    public static List<Double> generateDoubleNumbers(String s, Integer sets) {
        List<Double> numbers = new ArrayList<Double>();
        for (String string : generateFieldStrings(s, sets)) {
            numbers.add(leadingNumber(string));
        }
        return numbers;
    }

    /**
     * The leading whole number of "3" or "3-4"; 0 for text without one, such as "null".
     */
    public static Integer extractSetsNumber(String s) {
        return (int) leadingNumber(s);
    }

    private static double leadingNumber(String s) {
        Matcher matcher = LEADING_NUMBER.matcher(s == null ? "" : s);
        return matcher.find() ? Double.parseDouble(matcher.group(1)) : 0.0;
    }

    public Long getExerciseId() {
        return exerciseId;
    }

    public String getName() {
        return name;
    }

    public String getNotes() {
        return notes;
    }

    public List<String> getFields() {
        return fields;
    }

    public String getDefaultDistanceUnitType() {
        return defaultDistanceUnitType;
    }

    public Integer getRest() {
        return rest;
    }

    public Integer getSets() {
        return sets;
    }

    public String getSetsString() {
        return setsString;
    }

    public List<AltExercise> getAlternateExercises() {
        return alternateExercises;
    }

    public List<Integer> getRepNumbers() {
        return repNumbers;
    }

    public List<String> getRepStrings() {
        return repStrings;
    }

    public List<Double> getWeightNumbers() {
        return weightNumbers;
    }

    public List<Integer> getTimeNumbers() {
        return timeNumbers;
    }

    public List<Double> getDistanceNumbers() {
        return distanceNumbers;
    }

    /**
     * The same text as the alternates give, e.g. "3 sets: 10 x 95.0, 10 x 95.0, 10 x 95.0".
     */
    public String exerciseSummary() {
        return new AltExercise(this).exerciseSummary();
    }
}
