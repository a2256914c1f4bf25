/*
 * Models one block of a workout: its time in seconds, its rounds, its name, its block type and its
 * exercises, all parsed from a fastjson object. Its helpers collect every exercise id in the
 * block, including alternates; report whether a given exercise cell is the first or last one in
 * the block; and build a short text summary from the name, rounds and time.
 */
package com.jallafen.android.common.models;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.jallafen.android.common.utils.DateUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class PlanWorkoutBlock implements Serializable {

    protected Long planWorkoutBlockId = 0L;
    protected Long time = 0L; // In seconds.
    protected Long rounds = 0L;
    protected String name = "";
    protected String blockType = "";
    protected List<PlanWorkoutBlockExercise> exercises = new ArrayList<PlanWorkoutBlockExercise>();

    public PlanWorkoutBlock(JSONObject json) {
        if (json.getLong("id") != null) {
            this.planWorkoutBlockId = json.getLong("id");
        }

        if (json.getLong("time") != null) {
            this.time = json.getLong("time");
        }

        if (json.getLong("rounds") != null) {
            this.rounds = json.getLong("rounds");
        }

        if (json.getString("name") != null) {
            this.name = json.getString("name");
        }

        if (json.getString("block_type") != null) {
            this.blockType = json.getString("block_type");
        }

        if (json.get("exercises") != null) {
            this.exercises = new ArrayList<PlanWorkoutBlockExercise>();
            JSONArray jsonExercises = json.getJSONArray("exercises");
            for (int i = 0; i < jsonExercises.size(); i++) {
                JSONObject jsonExercise = jsonExercises.getJSONObject(i);
                PlanWorkoutBlockExercise exercise = new PlanWorkoutBlockExercise(jsonExercise);
                this.exercises.add(exercise);
            }
        }
    }

    public Long getPlanWorkoutBlockId() {
        return planWorkoutBlockId;
    }

    public Long getTime() {
        return time;
    }

    public Long getRounds() {
        return rounds;
    }

    public String getName() {
        return name;
    }

    public String getBlockType() {
        return blockType;
    }

    public List<PlanWorkoutBlockExercise> getExercises() {
        return exercises;
    }

    /**
     * Adds each exercise's own id and the ids of its alternate exercises to one set, so duplicates
     * collapse and the order of the returned list is unspecified.
     */
    public List<Long> allExerciseIds() {
        Set<Long> exerciseIds = new HashSet<Long>();
        for (PlanWorkoutBlockExercise exercise : this.exercises) {
            exerciseIds.add(exercise.getExerciseId());

            for (AltExercise altExercise : exercise.getAlternateExercises()) {
                exerciseIds.add(altExercise.getExerciseId());
            }
        }
        return new ArrayList<Long>(exerciseIds);
    }

    /**
     * Every cell gets MEMBER; FIRST and LAST are found by comparing object identity with the first
     * and last list elements, so a block with one exercise gets all three states, and an equal but
     * different instance gets only MEMBER.
     */
    public EnumSet<PlanWorkoutBlockExercise.BlockCellState> blockStates(PlanWorkoutBlockExercise blockExercise) {
        EnumSet<PlanWorkoutBlockExercise.BlockCellState> states = EnumSet.of(PlanWorkoutBlockExercise.BlockCellState.MEMBER);

        if (this.exercises != null && blockExercise == this.exercises.get(0))
            states.add(PlanWorkoutBlockExercise.BlockCellState.FIRST);

        if (this.exercises != null && blockExercise == this.exercises.get(this.exercises.size() - 1))
            states.add(PlanWorkoutBlockExercise.BlockCellState.LAST);

        return states;
    }

    public String blockSummary() {
        String blockName = this.name;
        // Names longer than 15 characters are cut to 15 and given an ellipsis, e.g. "Warm Up
        // Circuit Extra" becomes "Warm Up Circuit…".
        if (blockName != null && blockName.length() > 15) {
            blockName = blockName.substring(0, 15) + "\u2026";
        }

        String summary = "";

        if (blockName != null && blockName.length() > 0) {
            summary += blockName;
            // The colon is added only when rounds or time text will follow; a name with zero
            // rounds and zero time becomes the whole summary.
            if (this.rounds > 0 || this.time > 0) {
                summary += ": ";
            }
        }

        // time is stored in seconds and is multiplied by 1000 before formatting; e.g. 3 rounds and
        // a positive time give "3 rds @ " followed by the timer text and then "ea" with no space,
        // 1 round with no time gives "1 rd", and time alone gives "Max circuits for " followed by
        // the timer text.
        String timerString = DateUtils.getTimerTime(this.time * 1000);
        String concatRounds = (this.rounds == 1) ? "rd" : "rds";
        String postElem = (this.rounds > 1) ? "ea" : "";
        if (this.rounds > 0 && this.time > 0) {
            summary += this.rounds + " " + concatRounds + " @ " + timerString + postElem;
        } else if (this.rounds > 0) {
            summary += this.rounds + " " + concatRounds;
        } else if (this.time > 0) {
            summary += "Max circuits for " + timerString;
        }

        return summary;
    }

}
