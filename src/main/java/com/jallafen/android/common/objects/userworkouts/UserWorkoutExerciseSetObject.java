/*
 * Represents one set of a workout exercise: reps, weight, time, distance and its unit, points,
 * flags and difficulty. It is linked to its parent by workout_exercise_id, the column the parent's
 * lazy loader queries. No setters exist in this class. setSummary renders the set as a short text
 * built from its positive values.
 */
package com.jallafen.android.common.objects.userworkouts;

import com.activeandroid.annotation.Column;
import com.alibaba.fastjson.JSONObject;
import com.jallafen.android.common.formstrategies.MetricConversionStrategy;
import com.jallafen.android.common.objects.AppObject;
import com.jallafen.android.common.utils.DateUtils;
import com.lorretor.android.util.StringUtils;

import java.util.ArrayList;
import java.util.List;

public class UserWorkoutExerciseSetObject extends AppObject
{
    @Column
    private int reps;
    @Column
    private double weight;
    @Column
    private long time;
    @Column
    private double distance;
    @Column
    private String distance_measurement;
    @Column
    private long total_points;
    @Column
    private double total_weight;
    @Column
    private boolean pr;
    @Column
    private boolean sr;
    @Column
    private int difficulty;
    /**
     * This is the parent link: UserWorkoutExerciseObject loads its sets by matching this column.
     */
    @Column
    private long workout_exercise_id;

    public UserWorkoutExerciseSetObject()
    {
        super();
    }

    public UserWorkoutExerciseSetObject(JSONObject jsonobj)
    {
        super(jsonobj);
    }

    public int getReps()
    {
        return reps;
    }

    public double getWeight()
    {
        return weight;
    }

    public long getTime()
    {
        return time;
    }

    public long getTotal_points()
    {
        return total_points;
    }

    public double getTotal_weight()
    {
        return total_weight;
    }

    public int getDifficulty()
    {
        return difficulty;
    }

    public long getWorkout_exercise_id()
    {
        return workout_exercise_id;
    }

    public double getDistance()
    {
        return distance;
    }

    public String getDistance_measurement()
    {
        return distance_measurement;
    }

    public boolean isPr()
    {
        return pr;
    }

    public boolean isSr()
    {
        return sr;
    }

    public String setSummary()
    {
        // Each part is added only when its value is above zero, so a set with every value zero
        // gives an empty list.
        List<String> summary = new ArrayList<String>();
        if (reps > 0)
        {
            summary.add(reps + "");
        }

        if (weight > 0)
        {
            // Value and unit both come from MetricConversionStrategy for the same weight.
            summary.add(MetricConversionStrategy.displayWeightValue(weight) + " " + MetricConversionStrategy.displayWeightUnit(weight));
        }

        if (time > 0)
        {
            // time is stored in seconds
            summary.add(DateUtils.getTimeString(time * 1000L));
        }

        if (distance > 0)
        {
            summary.add(MetricConversionStrategy.displayDistanceValue(distance, distance_measurement) + " " +
                        MetricConversionStrategy.displayDistanceUnit(distance_measurement));
        }

        // Joins the parts with " x ", so 10 reps and weight 50 give "10 x " followed by the
        // converted weight and unit; a lone part has no separator.
        return StringUtils.join(summary, " x ");
    }
}
