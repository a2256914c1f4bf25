/*
 * Models one workout of a plan, parsed from a fastjson object together with its list of
 * PlanWorkoutBlock objects. While it parses the blocks it records whether any of them carries a
 * block type or yields a non-empty block summary. show fetches a single workout by id and resolves
 * with the ApiResponse holding the parsed object, and allExerciseIds merges the exercise ids of
 * all blocks.
 */
package com.jallafen.android.common.models;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.jallafen.android.common.R;
import com.jallafen.android.common.app.Application;
import com.jallafen.android.common.services.Api;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jdeferred.Deferred;
import org.jdeferred.Promise;
import org.jdeferred.impl.DeferredObject;

public class PlanWorkout implements Serializable {

    /**
     * Each field keeps this default unless the JSON key is present and non-null.
     */
    protected Long planWorkoutId = 0L;
    protected Long planId = 0L;
    protected Long groupId = 0L;
    protected Long sortOrder = 0L;
    protected String name = "";
    protected String workoutDescription = "";
    protected List<PlanWorkoutBlock> blocks = new ArrayList<PlanWorkoutBlock>();
    protected Boolean hasSpecialBlocks = false;

    public PlanWorkout(JSONObject json) {
        if (json.getLong("id") != null) {
            this.planWorkoutId = json.getLong("id");
        }

        if (json.getLong("workout_plan_id") != null) {
            this.planId = json.getLong("workout_plan_id");
        }

        if (json.getLong("group_id") != null) {
            this.groupId = json.getLong("group_id");
        }

        if (json.getLong("sort_order") != null) {
            this.sortOrder = json.getLong("sort_order");
        }

        if (json.getString("name") != null) {
            this.name = json.getString("name");
        }

        if (json.getString("workout_description") != null) {
            this.workoutDescription = json.getString("workout_description");
        }

        if (json.get("blocks") != null) {
            this.blocks = new ArrayList<PlanWorkoutBlock>();
            JSONArray jsonBlocks = json.getJSONArray("blocks");
            for (int i = 0; i < jsonBlocks.size(); i++) {
                JSONObject jsonBlock = jsonBlocks.getJSONObject(i);
                PlanWorkoutBlock block = new PlanWorkoutBlock(jsonBlock);
                this.blocks.add(block);

                // Once one block sets the flag to true, later blocks are not checked again;
                // blockSummary is non-empty whenever the block has a name or a positive rounds or
                // time, so a block with no type, name, rounds or time leaves the flag false.
                if (!this.hasSpecialBlocks) {
                    this.hasSpecialBlocks = (block.getBlockType().length() > 0 || block.blockSummary().length() > 0);
                }
            }
        }
    }

    public Long getPlanWorkoutId() {
        return planWorkoutId;
    }

    public Long getPlanId() {
        return planId;
    }

    public Long getGroupId() {
        return groupId;
    }

    public Long getSortOrder() {
        return sortOrder;
    }

    public String getName() {
        return name;
    }

    public String getWorkoutDescription() {
        return workoutDescription;
    }

    public List<PlanWorkoutBlock> getBlocks() {
        return blocks;
    }

    public Boolean getHasSpecialBlocks() {
        return hasSpecialBlocks;
    }

    /**
     * Works like Plan.show, but against the plan_workouts path and without writing anything to the
     * disk cache; a null params map becomes an empty one.
     */
    public static Promise show(Object planWorkoutId, Map<String,Object> params, Api.HTTPCachePolicy cachePolicy) {
        final Deferred deferred = new DeferredObject();
        Map<String,Object> requestParams = (params == null) ? new HashMap<String, Object>() : params;
        String url =  Application.getInstance().getString(R.string.api_base_url)+"/plan_workouts/"+planWorkoutId;
        Api.getInstance().get(url, requestParams, cachePolicy, new Api.ApiResolvedCallback() {
            @Override
            public void onResolved(Throwable throwable, Api.ApiResponse apiResponse) {
                if (throwable != null) {
                    deferred.reject(throwable);
                } else {
                    JSONObject planWorkoutJson = (JSONObject) apiResponse.getJson();
                    PlanWorkout planWorkout = new PlanWorkout(planWorkoutJson);
                    apiResponse.setResult(planWorkout);
                    deferred.resolve(apiResponse);
                }
            }
        });
        return deferred.promise();
    }

    /**
     * Merges the ids of all blocks through a HashSet, so an id shared by several blocks appears
     * once and the order of the returned list is unspecified.
     */
    public List<Long> allExerciseIds() {
        Set<Long> exerciseIds = new HashSet<Long>();
        for (PlanWorkoutBlock block : this.blocks) {
            Set<Long> blockExerciseIds = new HashSet<Long>(block.allExerciseIds());
            exerciseIds.addAll(blockExerciseIds);
        }
        return new ArrayList<Long>(exerciseIds);
    }

}
