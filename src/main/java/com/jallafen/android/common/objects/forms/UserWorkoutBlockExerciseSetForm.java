package com.jallafen.android.common.objects.forms;

import com.alibaba.fastjson.JSONObject;
import com.jallafen.android.common.formstrategies.MetricConversionStrategy;
import com.jallafen.android.common.models.UserWorkoutBlockExerciseSet;
import com.jallafen.android.common.utils.DateUtils;
import com.lorretor.android.util.StringUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Editable form of one set. Weight is in lbs, time in seconds, distance in the set's distance
 * unit. Only the values named in fields are logged. Two set forms are equal only when they are the
 * same object, so removing one from a list never removes an equal-looking other.
 */
public class UserWorkoutBlockExerciseSetForm implements Serializable, Cloneable {

    private Long exerciseSetNum = 0L;
    private Integer repNumber = 0;
    private String repDisplay = "";
    private Double weight = 0.0;
    private Double distance = 0.0;
    private Integer time = 0;
    private String currentDistanceUnitType = "miles";
    private long exerciseSetRestTime;
    private List<String> fields = new ArrayList<String>();
    private long points;

    public UserWorkoutBlockExerciseSetForm() {
    }

    public UserWorkoutBlockExerciseSetForm(UserWorkoutBlockExerciseSet set) {
        this.repNumber = set.getReps().intValue();
        this.repDisplay = "" + this.repNumber;
        this.weight = set.getWeight();
        this.time = set.getTime().intValue();
        this.distance = set.getDistance();
        this.currentDistanceUnitType = set.getDistanceMeasurement();
        this.points = set.getTotalPoints();
    }

    /**
     * A copy with its own fields list.
     */
    @Override
    public UserWorkoutBlockExerciseSetForm clone() {
        try {
            UserWorkoutBlockExerciseSetForm copy = (UserWorkoutBlockExerciseSetForm) super.clone();
            copy.fields = new ArrayList<String>(fields);
            return copy;
        } catch (CloneNotSupportedException e) {
            throw new AssertionError(e);
        }
    }

    public List<String> getFields() {
        return fields;
    }

    public void setFields(List<String> fields) {
        this.fields = fields;
    }

    public Long getExerciseSetNum() {
        return exerciseSetNum;
    }

    public void setExerciseSetNum(Long exerciseSetNum) {
        this.exerciseSetNum = exerciseSetNum;
    }

    public void setCurrentDistanceUnitType(String currentDistanceUnitType) {
        this.currentDistanceUnitType = currentDistanceUnitType;
    }

    public Integer getRepNumber() {
        return repNumber;
    }

    public void setRepNumber(Integer repNumber) {
        this.repNumber = repNumber;
    }

    public void setRepDisplay(String repDisplay) {
        this.repDisplay = repDisplay;
    }

    public Double getWeight() {
        return weight;
    }

    public void setWeight(Double weight) {
        this.weight = weight;
    }

    public Double getDistance() {
        return distance;
    }

    public void setDistance(Double distance) {
        this.distance = distance;
    }

    public Integer getTime() {
        return time;
    }

    public void setTime(Integer time) {
        this.time = time;
    }

    public void setExerciseSetRestTime(long exerciseSetRestTime) {
        this.exerciseSetRestTime = exerciseSetRestTime;
    }

    public long getPoints() {
        return points;
    }

    /**
     * One point per rep, per minute and per distance unit logged, times the exercise's difficulty
     * level (at least 1).
     */
    public void calculateTotals(Long difficultyLevelId) {
        double amount = 0;
        if (fields.contains("reps")) {
            amount += repNumber;
        }
        if (fields.contains("time")) {
            amount += time / 60.0;
        }
        if (fields.contains("distance")) {
            amount += distance;
        }
        long difficulty = (difficultyLevelId == null || difficultyLevelId < 1) ? 1 : difficultyLevelId;
        points = Math.round(amount * difficulty);
    }

    /**
     * The logged values, e.g. "10 x 135 lbs".
     */
    public String setSummary() {
        return summary("" + repNumber);
    }

    /**
     * Like setSummary, but reps as the plan gives them, e.g. "8-12 x 135 lbs".
     */
    public String suggestionSummary() {
        return summary(StringUtils.stringNotNullOrEmpty(repDisplay) ? repDisplay : "" + repNumber);
    }

    /**
     * The values of fields in the order reps, weight, time, distance, joined with " x ".
     */
    private String summary(String reps) {
        List<String> summaryVals = new ArrayList<String>();

        if (fields.contains("reps")) {
            summaryVals.add(reps);
        }

        if (fields.contains("weight")) {
            summaryVals.add(MetricConversionStrategy.displayWeightValue(weight) + " "
                    + MetricConversionStrategy.displayWeightUnit(weight));
        }

        if (fields.contains("time")) {
            summaryVals.add(DateUtils.getTimeString(Double.valueOf(time)));
        }

        if (fields.contains("distance")) {
            summaryVals.add(MetricConversionStrategy.displayDistanceValue(distance, currentDistanceUnitType) + " "
                    + MetricConversionStrategy.displayDistanceUnit(currentDistanceUnitType));
        }

        return StringUtils.join(summaryVals, " x ");
    }

    /**
     * True when the values both forms log are the same.
     */
    public boolean isEqualToSuggestion(UserWorkoutBlockExerciseSetForm suggestion) {
        List<String> both = new ArrayList<String>(fields);
        both.retainAll(suggestion.fields);

        return !(both.contains("reps") && !repNumber.equals(suggestion.repNumber))
                && !(both.contains("weight") && !weight.equals(suggestion.weight))
                && !(both.contains("time") && !time.equals(suggestion.time))
                && !(both.contains("distance") && !distance.equals(suggestion.distance));
    }

    public Object toJSON() {
        JSONObject json = new JSONObject();
        json.put("reps", repNumber);
        json.put("weight", weight);
        json.put("time", time);
        json.put("distance", distance);
        json.put("distance_measurement", currentDistanceUnitType);
        return json;
    }
}
