/*
 * Holds one exercise variant with its per-set numbers, built either from a
 * PlanWorkoutBlockExercise or from a key-value map. Both constructors keep the raw sets, reps,
 * weight, time and distance strings, then expand them into lists with one entry per set, using
 * PlanWorkoutBlockExercise's helpers and the local weight parser. exerciseSummary turns those
 * lists back into a readable line, printing only the fields named in fields.
 */
package com.jallafen.android.common.models;

import com.jallafen.android.common.formstrategies.MetricConversionStrategy;
import com.jallafen.android.common.utils.DateUtils;
import com.google.common.base.Joiner;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.math.NumberUtils;

public class AltExercise implements Serializable {

    private Long exerciseId;

    private Integer sets;
    private Integer rest;
    private Integer sortOrder;
    
    private String name;
    private String label;
    private String notes;
    private String defaultDistanceUnitType;

    private String setsString;
    private String repsString;
    private String weightsString;
    private String timesString;
    private String distancesString;

    /**
     * Names of the fields this exercise records, such as reps, weight, time and distance;
     * exerciseSummary only prints the ones listed here.
     */
    private List<String> fields;

    /**
     * Per-set values, one entry per set, derived from the strings above in the constructors.
     */
    protected List<Integer> repNumbers = new ArrayList<>();
    protected List<String> repStrings = new ArrayList<>();
    protected List<Double> weightNumbers = new ArrayList<>();
    protected List<Integer> timeNumbers = new ArrayList<>();
    protected List<Double> distanceNumbers = new ArrayList<>();

    public AltExercise(PlanWorkoutBlockExercise e) {
        exerciseId = e.exerciseId;

        setsString = e.setsString;
        repsString = e.repsString;
        weightsString = e.weightsString;
        timesString = e.timesString;
        distancesString = e.distancesString;

        sets = e.sets;
        rest = e.rest;
        sortOrder = e.sortOrder;

        name = e.name;
        // Every variant made from a plan block exercise is labelled Default.
        label = "Default";

        setsString = e.setsString;
        repsString = e.repsString;

        notes = e.notes;

        defaultDistanceUnitType = e.defaultDistanceUnitType;

        fields = e.fields;

        // Expands each string into per-set values with sets as the count, so sets must be assigned
        // before these lines.
        repNumbers = PlanWorkoutBlockExercise.generateIntegerNumbers(repsString, sets);
        repStrings = PlanWorkoutBlockExercise.generateFieldStrings(repsString, sets);
        weightNumbers = generateWeightNumbers(weightsString, sets);
        timeNumbers = PlanWorkoutBlockExercise.generateIntegerNumbers(timesString, sets);
        distanceNumbers = PlanWorkoutBlockExercise.generateDoubleNumbers(distancesString, sets);
    }
    public AltExercise(Map<String, Object> source) {

        // Each value is joined with an empty string before parsing, so a missing key becomes the
        // text null, which NumberUtils cannot parse, leaving the fallback 0.
        exerciseId = NumberUtils.toLong(source.get("id") + "", 0L);
        // The sets count comes from the same sets value that is kept below as setsString, parsed
        // by PlanWorkoutBlockExercise.extractSetsNumber.
        sets = PlanWorkoutBlockExercise.extractSetsNumber(source.get("sets") + "");
        rest = NumberUtils.toInt(source.get("rest") + "", 0);
        sortOrder = NumberUtils.toInt(source.get("sortOrder") + "", 0);

        // Text fields are only set when their key is present; absent keys leave them null.
        if(source.containsKey("name")) {
            name = (String) source.get("name");
        }

        if(source.containsKey("label")) {
            label = (String) source.get("label");
        }

        if(source.containsKey("notes")) {
            notes = (String) source.get("notes");
        }

        if(source.containsKey("sets")) {
            setsString = source.get("sets") + "";
        }

        if(source.containsKey("reps")) {
            repsString = source.get("reps") + "";
        }

        if(source.containsKey("weight")) {
            weightsString = source.get("weight") + "";
        }

        if(source.containsKey("time")) {
            timesString = source.get("time") + "";
        }

        if(source.containsKey("distances")) {
            distancesString = source.get("distances") + "";
        }

        if(source.containsKey("distanceMeasurement")) {
            defaultDistanceUnitType = (String) source.get("distanceMeasurement");
        }

        if(source.containsKey("fields")) {
            fields = (List<String>)source.get("fields");
        }

        // Missing reps or the value -1 become 0 before expansion, so the rep lists are then built
        // from 0.
        if(repsString == null || repsString.equals("-1")) {
            repsString = "0";
        }

        repNumbers = PlanWorkoutBlockExercise.generateIntegerNumbers(repsString, sets);
        repStrings = PlanWorkoutBlockExercise.generateFieldStrings(repsString, sets);
        weightNumbers = generateWeightNumbers(weightsString, sets);
        timeNumbers = PlanWorkoutBlockExercise.generateIntegerNumbers(timesString, sets);
        distanceNumbers = PlanWorkoutBlockExercise.generateDoubleNumbers(distancesString, sets);
    }

    public Long getExerciseId() {
        return exerciseId;
    }
    public Integer getSets() {
        return sets;
    }
    public Integer getRest() {
        return rest;
    }
    public Integer getSortOrder() { return sortOrder; }
    public String getName() {
        return name;
    }
    public String getLabel() {
        return label;
    }
    public String getNotes() {
        return notes;
    }
    public List<String> getRepStrings() { return repStrings; }
    public List<Integer> getRepNumbers() {
        return repNumbers;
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
    public String getDefaultDistanceUnitType() {
        return defaultDistanceUnitType;
    }
    public List<String> getFields() {
        return fields;
    }
    public void setSortOrder(Integer sortOrder) {
        this.sortOrder = sortOrder;
    }

    /**
     * Gives every set the same value parsed from the whole string: with 3 sets and 135 this yields
     * 135.0 three times, and anything NumberUtils cannot parse, including null, yields 0.0 for
     * each set.
     */
    private List<Double> generateWeightNumbers(String weightString, Integer sets) {
        List<Double> doubles = new ArrayList<>();
        for(int i = 0; i < sets; i++) {
            // TODO: need to handle this a lot better than this; i.e. "180/200"
            doubles.add(NumberUtils.toDouble(weightString));
        }
        return doubles;
    }

    /**
     * For sets 2, setsString 2, fields reps and weight, repStrings 10 and 8 and weights 135.0 and
     * 135.0, this returns 2 sets: 10 x 135.0, 8 x 135.0.
     */
    public String exerciseSummary() {

        // The word set is singular when sets is 1 or less.
        String summary = setsString + " " + (sets > 1 ? "sets" : "set") + ": ";

        List<String> setStrings = new ArrayList<>();
        for(int i = 0; i < sets; i++) {
            List<String> fieldStrings = new ArrayList<>();

            // Each field is added only if fields lists it and its list has an entry for this set,
            // so a short list is skipped rather than read past its end.
            if(fields.contains("reps") && repStrings.size() > i) {
                fieldStrings.add(repStrings.get(i));
            }

            if(fields.contains("weight") && weightNumbers.size() > i) {
                fieldStrings.add(weightNumbers.get(i) + "");
            }

            if(fields.contains("time") && timeNumbers.size() > i) {
                Integer time = timeNumbers.get(i);
                // Times are treated as seconds and scaled to milliseconds for
                // DateUtils.getTimeString, so 90 becomes 90000.
                fieldStrings.add(DateUtils.getTimeString(time * 1000L));
            }

            if(fields.contains("distance") && distanceNumbers.size() > i) {
                Double distance = distanceNumbers.get(i);
                String distanceUnit = defaultDistanceUnitType;
                // Both the distance value and the unit name come from MetricConversionStrategy,
                // using the exercise's default unit type.
                fieldStrings.add(MetricConversionStrategy.displayDistanceValue(distance, distanceUnit) + " "
                        + MetricConversionStrategy.displayDistanceUnit(distanceUnit));
            }

            // A set with no printable fields is left out of the joined list entirely.
            if(fieldStrings.size() > 0) {
                setStrings.add(Joiner.on(" x ").join(fieldStrings));
            }

        }

        summary += Joiner.on(", ").join(setStrings);

        return summary;
    }
}
