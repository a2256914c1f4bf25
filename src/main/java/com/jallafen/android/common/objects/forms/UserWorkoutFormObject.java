/*
 * Holds an editable workout being logged and turns it into the nested JSON payload returned by
 * getSubmissionJson. It is built from a plan workout template, from a saved user workout, or from
 * just a user, date and name; in each case it owns a list of block forms that in turn hold
 * exercise forms. Trimming methods drop exercise forms by status and then drop blocks left empty,
 * and calculateTotals re-sums weight, calories, points and distance from the exercise forms. A
 * start timestamp, derived from the stored time, drives real-time logging, and deep copies go
 * through Java serialization.
 */
package com.jallafen.android.common.objects.forms;

import android.util.Log;

import com.activeandroid.annotation.Ignore;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.jallafen.android.common.models.Exercise;
import com.jallafen.android.common.models.PlanWorkout;
import com.jallafen.android.common.models.PlanWorkoutBlock;
import com.jallafen.android.common.models.UserPlan;
import com.jallafen.android.common.models.UserWorkout;
import com.jallafen.android.common.models.UserWorkoutBlock;
import com.jallafen.android.common.objects.AppObject;
import com.lorretor.android.util.StringUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.joda.time.DateTimeZone;
import org.joda.time.LocalDate;

@Ignore
public class UserWorkoutFormObject extends AppObject {
    private long userWorkoutId;
	private Long userId;
    private long workout_plan_id;
    private long plan_workout_id;
    private long userPlanId;
    /**
     * Elapsed workout time in milliseconds: the model constructor multiplies by 1000 and the
     * submission divides by 1000.
     */
    private long time;
    private long calories;
    private long gymId;
    private long points;
    private double distance;
    private double weight;
    private boolean favorite = false;
    /**
     * -1 marks "no mood chosen"; only values of 0 or more are written to the submission.
     */
    private long mood = -1;
    private boolean isCompleted = false;
    private double bodyWeight;
    private String notes;
    private LocalDate workoutDate;
    private ArrayList<UserWorkoutBlockForm> blocks = new ArrayList<UserWorkoutBlockForm>();
    /**
     * Becomes true once any block has a non-empty type or summary, and is not reset afterwards.
     */
    private Boolean hasSpecialBlocks = false;
    protected ArrayList<Long> buddys = new ArrayList<Long>();

    /**
     * Creates a UserWorkoutFormObject from the given PlanWorkout.
     */
    public UserWorkoutFormObject(PlanWorkout planWorkout, List<Exercise> exercisesById, Long userID, LocalDate workoutDate) {
        this.plan_workout_id = planWorkout.getPlanWorkoutId();
        this.workout_plan_id = planWorkout.getPlanId();
        this.name = planWorkout.getName();
        this.workoutDate = workoutDate;
        this.favorite = false;

        this.userId = userID;

        // userPlanId stays 0 unless the plan workout belongs to an active user plan; 0 is still
        // sent as user_plan_id because addToDictionary only skips nulls.
        UserPlan userPlan = UserPlan.userPlanForPlanWorkoutId(plan_workout_id);

        if (userPlan != null && userPlan.getIsActive()) {
            this.userPlanId = userPlan.getUserPlanId();
        }

        this.blocks = new ArrayList<UserWorkoutBlockForm>();

        for (PlanWorkoutBlock planBlock : planWorkout.getBlocks()) {
            UserWorkoutBlockForm newBlock = new UserWorkoutBlockForm(planBlock, exercisesById);

            this.blocks.add(newBlock);

            // Once a special block is found, later blocks are not checked.
            if (!hasSpecialBlocks) {
                hasSpecialBlocks = newBlock.getBlockType().length() > 0 || newBlock.blockSummary().length() > 0;
            }
        }
    }

    /**
     * Creates a copy of the given UserWorkout, preserving information about which plan and blocks the source UserWorkout represents.
     */
    public UserWorkoutFormObject(UserWorkout userWorkout, List<Exercise> exercisesById) {
        this.userWorkoutId = userWorkout.getUserWorkoutId();
        this.workout_plan_id = userWorkout.getWorkoutPlanId();
        this.plan_workout_id = userWorkout.getPlanWorkoutId();
        // The model's total time is scaled by 1000 into milliseconds, e.g. 90 becomes 90000.
        this.time = userWorkout.getTotalTime() * 1000L;
        this.calories = userWorkout.getTotalCalories();
        this.points = userWorkout.getTotalPoints();
        // longValue drops the fraction before storing into the double, e.g. 2.7 becomes 2.0; the
        // weight on the next line is handled the same way.
        this.distance = userWorkout.getTotalDistance().longValue();
        this.weight = userWorkout.getTotalWeight().longValue();
        this.gymId = userWorkout.getGymId();
        this.mood = userWorkout.getMood();
        this.name = userWorkout.getName();
        this.notes = userWorkout.getNotes();
        // The returned list is kept by reference; no copy is made here.
        this.buddys = userWorkout.getBuddys();
        this.workoutDate = userWorkout.getWorkoutDate();
        this.favorite = userWorkout.getFavorite();
        this.userId = userWorkout.getUserId();

        UserPlan userPlan = UserPlan.userPlanForPlanWorkoutId(plan_workout_id);

        if (userPlan != null && userPlan.getIsActive()) {
            this.userPlanId = userPlan.getUserPlanId();
        }

        ArrayList<UserWorkoutBlockForm> fillBlocks = new ArrayList<UserWorkoutBlockForm>();

        for (UserWorkoutBlock modelBlock : userWorkout.getBlocks()) {
            UserWorkoutBlockForm formBlock = new UserWorkoutBlockForm(modelBlock, exercisesById);
            fillBlocks.add(formBlock);

            if (!hasSpecialBlocks) {
                hasSpecialBlocks = formBlock.getBlockType().length() > 0 || formBlock.blockSummary().length() > 0;
            }
        }

        // The field is replaced only after every block form has been built.
        this.blocks = fillBlocks;
    }

    /**
     * Creates a UserWorkoutFormObject for quick logging the combination of a user, date and name.
     */
    public UserWorkoutFormObject(Long userID, LocalDate workoutDate, String name) {
        // Quick-log forms start with no blocks, zero ids, mood -1 and no favorite.
        this.userId = userID;
        this.workoutDate = workoutDate;
        this.name = name;
    }

    /**
     * Marks the workout completed and returns its JSON representation with the corresponding form and sub objects.
     */
    public JSONObject getSubmissionJson() {
        // This is a side effect: once the JSON has been built, the form stays marked completed.
        this.isCompleted = true;

        JSONObject jObject = new JSONObject();
        addToDictionary(jObject, "via_logger", true);
        addToDictionary(jObject, "completed", isCompleted);
        addToDictionary(jObject, "name", name);
        addToDictionary(jObject, "notes", notes);
        // workout_date is sent as seconds at UTC midnight, e.g. 1970-01-02 gives 86400; a null
        // workoutDate throws here.
        addToDictionary(jObject, "workout_date", workoutDate.toDateTimeAtStartOfDay(DateTimeZone.UTC).getMillis() / 1000);
        addToDictionary(jObject, "provider", "android");
        addToDictionary(jObject, "user_plan_id", userPlanId);
        addToDictionary(jObject, "plan_workout_id", plan_workout_id);
        addToDictionary(jObject, "body_weight", bodyWeight);
        // Milliseconds to whole seconds, e.g. 125500 becomes 125.
        addToDictionary(jObject, "total_workout_time", time / 1000);
        addToDictionary(jObject, "favorite", favorite);
        // addToDictionary drops nulls, so the null is put directly to keep the key present; it is
        // replaced only when a gym is set (gymId above 0).
        jObject.put("gym_id", null);

        if (gymId > 0) {
            addToDictionary(jObject, "gym_id", gymId);
        }

        // As with gym_id, the key stays null when mood is -1.
        jObject.put("mood", null);

        if (mood >= 0) {
            addToDictionary(jObject, "mood", mood);
        }

        jObject.put("buddys", null);

        // An empty or null buddy list leaves buddys as null rather than an empty array.
        if (buddys != null && buddys.size() > 0) {
            JSONArray fillArray = new JSONArray();

            for (int i = 0; i < buddys.size(); i++){
                fillArray.add(buddys.get(i));
            }

            jObject.put("buddys", fillArray);
        }

		/*
		 * Start off as an array so "blocks_attributes" is serialized as [ json block objects ]
		 */
        jObject.put("blocks_attributes", new JSONArray());

        // Block JSON objects are appended in list order.
        for (UserWorkoutBlockForm blockForm : blocks) {
            ((JSONArray) jObject.get("blocks_attributes")).add(blockForm.toJSON());
        }

        // The whole payload is nested under a single "workout" key.
        JSONObject workoutObject = new JSONObject();
        workoutObject.put("workout", jObject);
        return workoutObject;
    }

    /**
     * Removes exercise forms from this userWorkoutForm which do not have the given completion status.
     */
    public void removeExerciseFormsWithStatusOtherThan(UserWorkoutBlockExerciseForm.WorkoutExerciseFormCompletionStatus status) {
        for (UserWorkoutBlockForm blockForm : blocks) {
            blockForm.removeExerciseFormsWithStatusOtherThan(status);
        }

        // Blocks whose last exercise form was just removed are dropped as well.
        removeEmptyBlocks();
    }

    /**
     * Removes block forms with an empty Exercises array
     */
    public void removeEmptyBlocks() {
        List<UserWorkoutBlockForm> removeBlockForms = new ArrayList<UserWorkoutBlockForm>();

        for (UserWorkoutBlockForm blockForm : blocks) {
            // Matching blocks are collected first and removed after the loop, because removing
            // while iterating would throw ConcurrentModificationException.
            if (blockForm.exercises.size() < 1) {
                removeBlockForms.add(blockForm);
            }
        }

        blocks.removeAll(removeBlockForms);
    }

    /**
     * A set form is kept if any field it tracks has a positive value; e.g. with fields "reps" and
     * "weight", reps 0 and weight 20, it is kept. Set forms with none of the four tracked fields
     * are always removed.
     */
    private void removeExerciseSetFormsWithNoActivity(UserWorkoutExerciseForm exerciseForm) {
        int count = exerciseForm.getSetForms().size();

        List<UserWorkoutBlockExerciseSetForm> removeSetForms = new ArrayList<UserWorkoutBlockExerciseSetForm>();

        for (int i = 0; i < count; i++) {
            UserWorkoutBlockExerciseSetForm setForm = exerciseForm.getSetForms().get(i);
            boolean hasActivity = false;

            // Each check applies only when the set form lists that field, so a value in an
            // untracked field does not count as activity.
            if (setForm.getFields().contains("reps") && setForm.getRepNumber().intValue() > 0){
                hasActivity = true;
            }

            if (setForm.getFields().contains("weight") && setForm.getWeight() > 0) {
                hasActivity = true;
            }

            if (setForm.getFields().contains("time") && setForm.getTime() > 0) {
                hasActivity = true;
            }

            if (setForm.getFields().contains("distance") && setForm.getDistance() > 0) {
                hasActivity = true;
            }

            if (!hasActivity) {
                removeSetForms.add(setForm);
            }
        }

        // The removal is deferred until after the indexed loop so that count and the indices stay
        // valid.
        exerciseForm.getSetForms().removeAll(removeSetForms);
    }

    /**
     * Aggregates this UserWorkoutFormObject's totals.
     */
    public void calculateTotals() {
        weight = 0;
        calories = 0;
        // Points start from a base of 25 rather than 0; e.g. two exercises worth 10 and 5 give 40.
        points = 25;
        distance = 0;

        for (UserWorkoutBlockForm blockForm : blocks) {
            for (UserWorkoutBlockExerciseForm exerciseForm : blockForm.exercises) {
                // Each exercise form recomputes its own totals before they are added, so the sums
                // reflect current set data.
                exerciseForm.calculateTotals();

                weight += exerciseForm.getTotalWeight();
                calories += exerciseForm.getTotalCalories();
                points += exerciseForm.getTotalPoints();
                distance += exerciseForm.getDistance();
            }
        }
    }

    public void setTotalTime(long time) {
        this.time = time;
    }

    public double getDistance() {
        return distance;
    }

    public long getTotalWorkoutTime() {
        return time;
    }

    public long getCalories() {
        return calories;
    }

    public double getWeight() {
        return weight;
    }

    public long getPoints() {
        return points;
    }

    public boolean isFavorite() {
        return favorite;
    }

    public void setFavorite(boolean favorite) {
        this.favorite = favorite;
    }

    /**
     * Returns true when blocks is null or empty, or when no block has any exercises.
     */
    public boolean isEmpty() {
        if (blocks != null) {
            for (UserWorkoutBlockForm block : blocks) {
                if (block.getExercises() != null && block.getExercises().size() > 0) return false;
            }
        }

        return true;
    }

    public double getBodyWeight() {
        return bodyWeight;
    }

    /**
     * Takes a long, so a fractional body weight cannot be set through this method.
     */
    public void setBodyWeight(long bodyWeight) {
        this.bodyWeight = bodyWeight;
    }

    public void setNotes(String notes) {
        this.notes = notes;
    }

    public String getNotes() {
        // The value is sanitized only here; the submission JSON writes the raw notes field.
        return StringUtils.stringSanitize(notes);
    }

    public LocalDate getWorkoutDate() {
        return workoutDate;
    }

    public void setWorkoutDate(LocalDate workoutDate) {
        this.workoutDate = workoutDate;
    }

    public List<UserWorkoutBlockForm> getBlocks() {
        return blocks;
    }

    public Boolean getHasSpecialBlocks() {
        return hasSpecialBlocks;
    }

    /* Start Timer for real time logging */
    private long mStartLoggingTime = 0;

    public long getStartLoggingTime() {
        // 0 means the timer is not running; the start is then back-dated by the time already
        // logged, so elapsed time resumes from it, e.g. 60000 ms logged gives now minus 60000.
        if (mStartLoggingTime == 0) {
            mStartLoggingTime = System.currentTimeMillis() - getTotalWorkoutTime();
        }

        return mStartLoggingTime;
    }

    public void startLoggingTime() {
        // Restarts from now and ignores any time already stored.
        mStartLoggingTime = System.currentTimeMillis();
    }

    public void setStartLoggingTime(long startLoggingTime) {
        this.mStartLoggingTime = startLoggingTime;
    }

    public void stopLoggingTime() {
        // Resetting to 0 makes the next getStartLoggingTime call derive the start again from the
        // stored total time.
        mStartLoggingTime = 0;
    }
    /* End Timer for real time logging */

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        UserWorkoutFormObject that = (UserWorkoutFormObject) o;

        // Equality compares only the inherited id, not the workout contents.
        if (id != null ? !id.equals(that.id) : that.id != null)
            return false;

        return true;
    }

    /**
     * Is this user workout changed?
     */
    private boolean isChanged = false;

    public boolean isChanged() {
        return isChanged;
    }

    public void setChanged(boolean changed) {
        isChanged = changed;
    }

    public Long getWorkoutPlanId() {
        return workout_plan_id;
    }

    public Long getPlanWorkoutId() {
        // The primitive field is autoboxed, so this never returns null.
        return plan_workout_id;
    }

    public long getUserWorkoutId() {
        return userWorkoutId;
    }

    public void setUserWorkoutId(long userWorkoutId) {
        this.userWorkoutId = userWorkoutId;
    }

    public Long getUserId() {
        return userId;
    }

    public List<Long> allExerciseIds() {
        // A set merges duplicate exercise ids across blocks; the order of the returned list is not
        // defined.
        Set<Long> exerciseIds = new HashSet<Long>();

        for (UserWorkoutBlockForm blockForm : blocks) {
            exerciseIds.addAll(blockForm.allExerciseIds());
        }

        return new ArrayList<Long>(exerciseIds);
    }

    /**
     * Adds the given exercises to the last block in this userWorkoutForm.
     */
    public void addExercises(List<Exercise> exercises) {
        // If there are no blocks, an empty block is created so that the last block always exists,
        // and totals are recomputed afterwards.
        if (blocks.size() < 1) {
            UserWorkoutBlockForm newBlockForm = new UserWorkoutBlockForm();
            blocks.add(newBlockForm);
        }

        blocks.get(blocks.size() - 1).addExercises(exercises);
        calculateTotals();
    }

    public void fillExercises(Map<Long, Exercise> exercisesById) {
        for (UserWorkoutBlockForm blockForm : blocks) {
            blockForm.fillExercises(exercisesById);
        }
    }

    public void updateBlockViewCounts() {
        for (UserWorkoutBlockForm blockForm : blocks) {
            blockForm.updateBlockViewCounts();
        }
    }

    /**
     * Returns a full "deep" clone of the UserWorkoutFormObject.
     */
    @Override
    public UserWorkoutFormObject clone() {
        // Deep copy by a serialization round trip; every object reachable from this one must be
        // Serializable.
        try {
            ByteArrayOutputStream byteOut = new ByteArrayOutputStream();
            ObjectOutputStream out = new ObjectOutputStream(byteOut);
            out.writeObject(this);

            ByteArrayInputStream byteIn = new ByteArrayInputStream(byteOut.toByteArray());
            ObjectInputStream in = new ObjectInputStream(byteIn);
            return (UserWorkoutFormObject) in.readObject();
        }

        catch (Exception e) {
            // On any failure the error is logged and null is returned, so callers must handle
            // null.
            Log.e("", "" + e.getMessage());
            Log.e("", "" + Log.getStackTraceString(e));
        }

        return null;
    }

    private void addToDictionary(JSONObject dictionary, String key, Object object) {
        // Null values are skipped, so the key is omitted; primitives passed here are autoboxed and
        // never null.
        if (object != null) {
            dictionary.put(key, object);
        }
    }
}
