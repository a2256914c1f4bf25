/*
 * Represents one exercise within a user's workout, with its persisted settings, totals and flags
 * and a list of sets. When JSON is parsed, the handler registered in the static block turns the
 * "workout_exercise_sets" array into set objects and passes them to SingleDBManager. Otherwise,
 * workoutExerciseSetObjects loads the sets through getManyFromCurrentUid on the
 * "workout_exercise_id" column and caches them. exerciseSummary walks those sets to build a
 * one-line text of reps, weight, time and distance, and compareTo orders exercises by sort_order.
 */
package com.jallafen.android.common.objects.userworkouts;

import com.activeandroid.annotation.Column;
import com.activeandroid.manager.SingleDBManager;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.jallafen.android.common.formstrategies.MetricConversionStrategy;
import com.jallafen.android.common.objects.AppObject;
import com.jallafen.android.common.utils.DateUtils;
import com.jallafen.android.common.utils.ListUtils;
import com.lorretor.android.parser.ClassFieldMap;
import com.lorretor.android.parser.FieldHandler;
import com.lorretor.android.util.StringUtils;

import java.util.ArrayList;
import java.util.List;

public class UserWorkoutExerciseObject extends AppObject
{
    static
    {
        // The static block runs when the class is initialized, so the handler is registered in
        // ClassFieldMap before any instance's JSON is processed.
        ClassFieldMap.putHandler(UserWorkoutExerciseObject.class, "workout_exercise_sets", new FieldHandler<JSONArray, List<UserWorkoutExerciseSetObject>>()
        {
            @Override
            public List<UserWorkoutExerciseSetObject> handleData(JSONArray value)
            {
                // Builds set objects from the array into a fresh list, hands that list to
                // SingleDBManager's addAllInBackground, and returns the same list as the field
                // value.
                ArrayList<UserWorkoutExerciseSetObject> list = ListUtils.getListFromJson(UserWorkoutExerciseSetObject.class, value, new ArrayList<UserWorkoutExerciseSetObject>());
                SingleDBManager.getSharedInstance().addAllInBackground(list);
                return list;
            }
        });
    }

    @Column
    private String difficulty;
    @Column
    private String notes;
    @Column
    private String ex_type;
    @Column
    private long time;
    @Column
    private long sort_order;
    @Column
    private long rest;
    @Column
    private boolean superset;
    @Column
    private boolean pr;
    @Column
    private boolean sr;
    @Column
    private long created_at;
    @Column
    private long updated_at;
    @Column
    private long workout_id;
    @Column
    private long exercise_id;
    @Column
    private long total_points;
    @Column
    private double total_weight;
    @Column
    private int total_reps;
    @Column
    private long total_time;
    @Column
    private int total_calories;
    @Column
    private ArrayList<String> fields;
    @Column
    private double distance;
    @Column
    private int hours;
    @Column
    private int minutes;
    @Column
    private int seconds;
    /**
     * This field is not a column; its name matches the key of the static handler, and
     * workoutExerciseSetObjects fills it lazily.
     */
    private List<UserWorkoutExerciseSetObject> workout_exercise_sets;

    public List<UserWorkoutExerciseSetObject> workoutExerciseSetObjects()
    {
        // The lookup runs only while the field is null, so later calls return the cached list; if
        // the lookup itself returns null, each call queries again.
        if (workout_exercise_sets == null)
        {
            workout_exercise_sets = this.getManyFromCurrentUid(UserWorkoutExerciseSetObject.class, "workout_exercise_id");
        }
        return workout_exercise_sets;
    }

    public UserWorkoutExerciseObject()
    {
        super();
    }

    public UserWorkoutExerciseObject(JSONObject jsonobj)
    {
        // Fills fields through processJson rather than the AppObject(JSONObject) constructor,
        // after an implicit call to AppObject's no-argument constructor.
        this.processJson(jsonobj);
    }

    @Override
    public int compareTo(AppObject another)
    {
        // Two exercises compare by ascending sort_order, so 2 comes before 5; any other AppObject
        // falls back to AppObject ordering.
        if (another instanceof UserWorkoutExerciseObject)
        {
            return Long.valueOf(sort_order).compareTo(((UserWorkoutExerciseObject) another).sort_order);
        }
        else
        {
            return super.compareTo(another);
        }
    }

    public long getExercise_id()
    {
        return exercise_id;
    }

    public long getTime()
    {
        return time;
    }

    public double getDistance()
    {
        return distance;
    }

    public String getDifficulty()
    {
        return difficulty;
    }

    public long getSort_order()
    {
        return sort_order;
    }

    public long getRest()
    {
        return rest;
    }

    public boolean isSuperSet()
    {
        return superset;
    }

    public long getWorkout_id()
    {
        return workout_id;
    }

    public long getTotal_points()
    {
        return total_points;
    }

    public double getTotal_weight()
    {
        return total_weight;
    }

    public int getTotal_reps()
    {
        return total_reps;
    }

    public long getTotal_time()
    {
        return total_time;
    }

    public int getTotal_calories()
    {
        return total_calories;
    }

    public String getNotes()
    {
        return notes;
    }

    @Override
    public String getName()
    {
        // Returns the name field inherited from AppObject directly.
        return this.name;
    }

    public int getHours()
    {
        return hours;
    }

    public int getMinutes()
    {
        return minutes;
    }

    public int getSeconds()
    {
        return seconds;
    }

    public boolean isPr()
    {
        return pr;
    }

    public boolean isSr()
    {
        return sr;
    }

    public ArrayList<String> getFields()
    {
        return fields;
    }

    public long getCreated_at()
    {
        return created_at;
    }

    public long getUpdated_at()
    {
        return updated_at;
    }

    public String exerciseSummary()
    {
        // The totals are boxed types, so each += unboxes and reboxes; all start at zero, so an
        // empty set list leaves every part out.
        Integer totalReps = 0;
        Double totalWeight = 0.0;
        Double totalTime = 0.0;
        Double totalDistance = 0.0;
        String distanceMeasurement = "";

        // A null set list, which happens only if the lookup returns null, yields an empty string.
        if (workoutExerciseSetObjects() == null)
        {
            return "";
        }

        for (UserWorkoutExerciseSetObject set : workoutExerciseSetObjects())
        {
            // The unit is overwritten on each pass, so the last set's distance_measurement applies
            // to the whole distance total.
            distanceMeasurement = set.getDistance_measurement();
            Integer rep = set.getReps();
            Double weight = set.getWeight();
            Double time = (double) set.getTime();
            Double dist = set.getDistance();

            // Sets without reps still count once for weight, time and distance
            rep = rep > 0 ? rep : 1;

            // totalReps adds the raw rep count, while the weight, time and distance sums use the
            // adjusted multiplier; a set with 0 reps and weight 40 adds 0 to totalReps but 40 to
            // totalWeight.
            totalReps += set.getReps();
            totalWeight += rep * weight;
            totalTime += rep * time;
            totalDistance += rep * dist;
        }

        List<String> summary = new ArrayList<String>();

        // For example, sets of 10 reps at weight 50 and of 0 reps with time 30 give totalReps 10,
        // totalWeight 500 and totalTime 30, so the summary holds "10 reps", the converted weight
        // and the time string.
        if (totalReps > 0)
        {
            // The singular "rep" is used only when the total is exactly 1.
            summary.add(totalReps + " " + (totalReps > 1 ? "reps" : "rep"));
        }

        if (totalWeight > 0)
        {
            // Value and unit are both taken from MetricConversionStrategy for the same total.
            summary.add(MetricConversionStrategy.displayWeightValue(totalWeight) + " " + MetricConversionStrategy.displayWeightUnit(totalWeight));
        }

        if (totalTime > 0)
        {
            summary.add(DateUtils.getTimeString(totalTime));
        }

        if (totalDistance > 0)
        {
            // Distance is converted with the unit string from the last set.
            summary.add(MetricConversionStrategy.displayDistanceValue(totalDistance, distanceMeasurement) + " " +
                        MetricConversionStrategy.displayDistanceUnit(distanceMeasurement));
        }

        // Parts are joined with single spaces; a zero total leaves its part out entirely.
        return StringUtils.join(summary, " ");
    }

    @Override
    public boolean equals(Object o)
    {
        if (this == o)
        {
            return true;
        }
        if (o == null || getClass() != o.getClass())
        {
            return false;
        }
        if (!super.equals(o))
        {
            return false;
        }

        UserWorkoutExerciseObject that = (UserWorkoutExerciseObject) o;

        if (created_at != that.created_at)
        {
            return false;
        }
        if (distance != that.distance)
        {
            return false;
        }
        if (exercise_id != that.exercise_id)
        {
            return false;
        }
        if (hours != that.hours)
        {
            return false;
        }
        if (minutes != that.minutes)
        {
            return false;
        }
        if (pr != that.pr)
        {
            return false;
        }
        if (rest != that.rest)
        {
            return false;
        }
        if (seconds != that.seconds)
        {
            return false;
        }
        if (sort_order != that.sort_order)
        {
            return false;
        }
        if (sr != that.sr)
        {
            return false;
        }
        if (superset != that.superset)
        {
            return false;
        }
        if (time != that.time)
        {
            return false;
        }
        if (total_calories != that.total_calories)
        {
            return false;
        }
        if (total_points != that.total_points)
        {
            return false;
        }
        if (total_reps != that.total_reps)
        {
            return false;
        }
        if (total_time != that.total_time)
        {
            return false;
        }
        if (total_weight != that.total_weight)
        {
            return false;
        }
        if (updated_at != that.updated_at)
        {
            return false;
        }
        if (workout_id != that.workout_id)
        {
            return false;
        }
        if (difficulty != null ? !difficulty.equals(that.difficulty) : that.difficulty != null)
        {
            return false;
        }
        if (notes != null ? !notes.equals(that.notes) : that.notes != null)
        {
            return false;
        }
        if (fields != null ? !fields.equals(that.fields) : that.fields != null)
        {
            return false;
        }
        if (workout_exercise_sets != null ? !workout_exercise_sets.equals(that.workout_exercise_sets) : that.workout_exercise_sets != null)
        {
            return false;
        }

        return true;
    }

    @Override
    public int hashCode()
    {
        // Covers the same columns as equals but leaves out the set list; doubles are hashed
        // through their long bits, and longs are folded by XOR of their halves.
        int result = super.hashCode();
        result = 31 * result + (int) (exercise_id ^ (exercise_id >>> 32));
        result = 31 * result + (int) (time ^ (time >>> 32));
        long temp;
        temp = Double.doubleToLongBits(distance);
        result = 31 * result + (int) (temp ^ (temp >>> 32));
        result = 31 * result + (difficulty != null ? difficulty.hashCode() : 0);
        result = 31 * result + (int) (sort_order ^ (sort_order >>> 32));
        result = 31 * result + (int) (rest ^ (rest >>> 32));
        result = 31 * result + (superset ? 1 : 0);
        result = 31 * result + (int) (workout_id ^ (workout_id >>> 32));
        result = 31 * result + (int) (total_points ^ (total_points >>> 32));
        temp = Double.doubleToLongBits(total_weight);
        result = 31 * result + (int) (temp ^ (temp >>> 32));
        result = 31 * result + total_reps;
        result = 31 * result + (int) (total_time ^ (total_time >>> 32));
        result = 31 * result + total_calories;
        result = 31 * result + (notes != null ? notes.hashCode() : 0);
        result = 31 * result + hours;
        result = 31 * result + minutes;
        result = 31 * result + seconds;
        result = 31 * result + (pr ? 1 : 0);
        result = 31 * result + (sr ? 1 : 0);
        result = 31 * result + (int) (created_at ^ (created_at >>> 32));
        result = 31 * result + (int) (updated_at ^ (updated_at >>> 32));
        result = 31 * result + (fields != null ? fields.hashCode() : 0);
        return result;
    }
}
