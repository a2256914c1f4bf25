/*
 * Builds an editable form for one workout block, either from a plan block or from a logged user
 * block. Each source exercise is matched by id against a supplied exercise list. The form's single
 * exercises list is then appended to, trimmed by completion status, filled with difficulty and
 * rep-time data from a map, and serialized in list order for submission. Block-level name, type,
 * rounds and time drive the summary text.
 */
package com.jallafen.android.common.objects.forms;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.jallafen.android.common.models.AltExercise;
import com.jallafen.android.common.models.Exercise;
import com.jallafen.android.common.models.PlanWorkoutBlock;
import com.jallafen.android.common.models.PlanWorkoutBlockExercise;
import com.jallafen.android.common.models.UserWorkoutBlock;
import com.jallafen.android.common.models.UserWorkoutBlockExercise;
import com.jallafen.android.common.utils.DateUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Editable form of one workout block (a superset, a circuit or plain exercises). time is in
 * seconds. Two block forms are equal only when they are the same object, so removing one from a
 * list never removes an equal-looking other.
 */
public class UserWorkoutBlockForm implements Serializable {

    private String name = "";
    private String blockType = "";
    private Long rounds = 0L;
    private Long time = 0L;
    /**
     * Package-private and mutable. Its order is the order used for display and for the
     * "workout_exercises_attributes" array.
     */
    List<UserWorkoutBlockExerciseForm> exercises = new ArrayList<UserWorkoutBlockExerciseForm>();

    /**
     * Empty block with default values; exercises can be added afterwards with addExercises.
     */
    public UserWorkoutBlockForm() {
    }

    /**
     * A plan exercise whose exercise is not in the list is left out.
     */
    public UserWorkoutBlockForm(PlanWorkoutBlock planBlock, List<Exercise> exercises) {
        this.name = planBlock.getName();
        this.blockType = planBlock.getBlockType();
        this.rounds = planBlock.getRounds();
        this.time = planBlock.getTime();

        for (PlanWorkoutBlockExercise planExercise : planBlock.getExercises()) {
            // Each plan exercise triggers a linear scan of the list, so the cost grows with plan
            // exercises times list size.
            Exercise exercise = exerciseWithId(exercises, planExercise.getExerciseId());
            if (exercise != null) {
                this.exercises.add(new UserWorkoutBlockExerciseForm(planExercise, exercise));
            }
        }
    }

    /**
     * A logged exercise whose exercise is not in the list is left out.
     */
    public UserWorkoutBlockForm(UserWorkoutBlock userBlock, List<Exercise> exercises) {
        this.name = userBlock.getName();
        this.blockType = userBlock.getBlockType();
        this.rounds = userBlock.getRounds();
        this.time = userBlock.getTime();

        for (UserWorkoutBlockExercise userExercise : userBlock.getExercises()) {
            // Same matching as the plan constructor, but the form is built from the logged
            // exercise and its values.
            Exercise exercise = exerciseWithId(exercises, userExercise.getExerciseId());
            if (exercise != null) {
                this.exercises.add(new UserWorkoutBlockExerciseForm(userExercise, exercise));
            }
        }
    }

    /**
     * Returns the first exercise whose id matches. A null list or no match gives null, which the
     * constructors use to drop the exercise.
     */
    private static Exercise exerciseWithId(List<Exercise> exercises, Long exerciseId) {
        if (exercises != null) {
            for (Exercise exercise : exercises) {
                // equals compares values; == on boxed Long ids could fail for equal ids outside
                // the small cached range.
                if (exercise.getExerciseId().equals(exerciseId)) {
                    return exercise;
                }
            }
        }
        return null;
    }

    public List<UserWorkoutBlockExerciseForm> getExercises() {
        return exercises;
    }

    public String getBlockType() {
        return blockType;
    }

    /**
     * The same text as PlanWorkoutBlock.blockSummary: e.g. "Circuit: 3 rds", "Max circuits for "
     * plus the time, or "" for a plain block.
     */
    public String blockSummary() {
        String blockName = this.name;
        // Names longer than 15 characters are cut: a 20-character name becomes its first 15
        // characters plus an ellipsis.
        if (blockName != null && blockName.length() > 15) {
            blockName = blockName.substring(0, 15) + "\u2026";
        }

        String summary = "";

        if (blockName != null && blockName.length() > 0) {
            summary += blockName;
            // The colon is added only when a rounds or time part will follow, so a bare name has
            // no trailing ": ".
            if (this.rounds > 0 || this.time > 0) {
                summary += ": ";
            }
        }

        // time is kept in seconds, and getTimerTime is given milliseconds.
        String timerString = DateUtils.getTimerTime(this.time * 1000);
        String concatRounds = (this.rounds == 1) ? "rd" : "rds";
        // "ea" marks a per-round time only when there is more than one round. rounds 3 with a time
        // gives "3 rds @ " plus the timer text plus "ea", while rounds 1 gives "1 rd @ " plus the
        // timer text.
        String postElem = (this.rounds > 1) ? "ea" : "";
        if (this.rounds > 0 && this.time > 0) {
            summary += this.rounds + " " + concatRounds + " @ " + timerString + postElem;
        } else if (this.rounds > 0) {
            summary += this.rounds + " " + concatRounds;
        } else if (this.time > 0) {
            // With no rounds, a positive time means as many circuits as fit in it; with neither,
            // nothing is added, so an unnamed plain block gives "".
            summary += "Max circuits for " + timerString;
        }

        return summary;
    }

    /**
     * One element of the submission's "blocks_attributes".
     */
    public Object toJSON() {
        JSONObject json = new JSONObject();
        json.put("name", name);
        json.put("block_type", blockType);
        // rounds and time are sent as stored, with time still in seconds.
        json.put("rounds", rounds);
        json.put("time", time);

        JSONArray exercisesJson = new JSONArray();
        // Each exercise form serializes itself, keeping the list order.
        for (UserWorkoutBlockExerciseForm exerciseForm : exercises) {
            exercisesJson.add(exerciseForm.toJSON());
        }
        json.put("workout_exercises_attributes", exercisesJson);

        return json;
    }

    public void removeExerciseFormsWithStatusOtherThan(UserWorkoutBlockExerciseForm.WorkoutExerciseFormCompletionStatus status) {
        // An explicit iterator allows removal while walking the list; removing inside a for-each
        // loop would throw ConcurrentModificationException. Enum statuses are compared by
        // identity.
        Iterator<UserWorkoutBlockExerciseForm> iterator = exercises.iterator();
        while (iterator.hasNext()) {
            if (iterator.next().formStatus() != status) {
                iterator.remove();
            }
        }
    }

    /**
     * The exercise ids of the block with those of their alternates, each once.
     */
    public List<Long> allExerciseIds() {
        // The HashSet drops duplicate ids, for example when an alternate is also a main exercise.
        // The returned list does not keep block order.
        Set<Long> exerciseIds = new HashSet<Long>();
        for (UserWorkoutBlockExerciseForm exerciseForm : exercises) {
            exerciseIds.add(exerciseForm.getExerciseId());

            for (AltExercise altExercise : exerciseForm.getAllAlternateExercises()) {
                exerciseIds.add(altExercise.getExerciseId());
            }
        }
        return new ArrayList<Long>(exerciseIds);
    }

    /**
     * Appends one new form per exercise after the existing ones; an exercise already in the block
     * is added again.
     */
    public void addExercises(List<Exercise> exercises) {
        for (Exercise exercise : exercises) {
            this.exercises.add(new UserWorkoutBlockExerciseForm(exercise));
        }
    }

    /**
     * Takes each exercise form's difficulty and average rep time (used for its calories) from the
     * loaded exercises.
     */
    public void fillExercises(Map<Long, Exercise> exercisesById) {
        for (UserWorkoutBlockExerciseForm exerciseForm : exercises) {
            // An id missing from the map leaves that form's difficulty and rep time unchanged.
            Exercise exercise = exercisesById.get(exerciseForm.getExerciseId());
            if (exercise != null) {
                exerciseForm.difficultyLevelId = exercise.getDifficultyLevelId();
                exerciseForm.exerciseAverageRepTime = exercise.getAverageRepTime();
            }
        }
    }

    public void updateBlockViewCounts() {
        for (UserWorkoutBlockExerciseForm exerciseForm : exercises) {
            // Each form stores the current size; addExercises and
            // removeExerciseFormsWithStatusOtherThan do not update it, so this must be called
            // again after either.
            exerciseForm.setBlockViewCount(exercises.size());
        }
    }
}
