/*
 * Holds one rep-max record: an exercise id, a rep count and a weight, alongside whatever AppObject
 * fills from JSON. None of these three fields is annotated as a column. They are read and written
 * through plain getters and setters, and equality extends AppObject's with all three.
 */
package com.jallafen.android.common.objects.userworkouts;

import com.activeandroid.annotation.Ignore;
import com.alibaba.fastjson.JSONObject;
import com.jallafen.android.common.objects.AppObject;

@Ignore
public class UserRepMaxObject extends AppObject
{
    private long exercise_id;
    private int reps;
    private double weight;

    public UserRepMaxObject()
    {
        super();
    }

    public UserRepMaxObject(JSONObject jsonobj)
    {
        super(jsonobj);
    }

    public long getExercise_id()
    {

        return exercise_id;

    }

    public void setExercise_id(long exercise_id)
    {

        this.exercise_id = exercise_id;

    }

    public int getReps()
    {

        return reps;

    }

    public void setReps(int reps)
    {
        this.reps = reps;
    }

    public double getWeight()
    {
        return weight;
    }

    public void setWeight(double weight)
    {
        this.weight = weight;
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

        UserRepMaxObject that = (UserRepMaxObject) o;

        if (exercise_id != that.exercise_id)
        {
            return false;
        }
        if (reps != that.reps)
        {
            return false;
        }
        // Double.compare treats NaN as equal to NaN and 0.0 as different from -0.0, which matches
        // the doubleToLongBits bits used in hashCode.
        if (Double.compare(that.weight, weight) != 0)
        {
            return false;
        }

        return true;
    }

    @Override
    public int hashCode()
    {
        int result = super.hashCode();
        result = 31 * result + (int) (exercise_id ^ (exercise_id >>> 32));
        result = 31 * result + reps;
        long temp;
        // The weight is hashed from its raw bits, folded to an int.
        temp = Double.doubleToLongBits(weight);
        result = 31 * result + (int) (temp ^ (temp >>> 32));
        return result;
    }
}
