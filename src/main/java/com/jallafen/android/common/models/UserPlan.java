package com.jallafen.android.common.models;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.jallafen.android.common.R;
import com.jallafen.android.common.app.Application;
import com.jallafen.android.common.services.Api;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.jdeferred.Deferred;
import org.jdeferred.Promise;
import org.jdeferred.impl.DeferredObject;

/**
 * A user's enrolment in a workout plan, with the ids of the plan's workouts. Missing keys keep
 * their defaults.
 */
public class UserPlan implements Serializable {

    /**
     * The list the last index call returned, so a plan workout's user plan can be looked up at
     * once.
     */
    private static List<UserPlan> userPlans = new ArrayList<UserPlan>();

    protected Long userPlanId = 0L;
    protected Long planId = 0L;
    protected Boolean isActive = false;
    protected List<Long> planWorkoutIds = new ArrayList<Long>();

    public UserPlan(JSONObject json) {
        if (json.getLong("id") != null) this.userPlanId = json.getLong("id");
        if (json.getLong("workout_plan_id") != null) this.planId = json.getLong("workout_plan_id");
        if (json.getBoolean("active") != null) this.isActive = json.getBoolean("active");

        JSONArray ids = json.getJSONArray("plan_workout_ids");
        if (ids != null) {
            for (int i = 0; i < ids.size(); i++) {
                this.planWorkoutIds.add(ids.getLong(i));
            }
        }
    }

    public Long getUserPlanId() {
        return userPlanId;
    }

    public Long getPlanId() {
        return planId;
    }

    public Boolean getIsActive() {
        return isActive;
    }

    /**
     * The first user plan of the last index whose plan holds this plan workout; null when there is
     * none or index has not answered yet.
     */
    public static UserPlan userPlanForPlanWorkoutId(long planWorkoutId) {
        for (UserPlan userPlan : userPlans) {
            if (userPlan.planWorkoutIds.contains(planWorkoutId)) {
                return userPlan;
            }
        }
        return null;
    }

    /**
     * The promise resolves with the ApiResponse, whose result is the List<UserPlan>.
     */
    public static Promise index(Map<String, Object> params, Api.HTTPCachePolicy cachePolicy) {
        final Deferred deferred = new DeferredObject();
        String url = Application.getInstance().getString(R.string.api_base_url) + "/user_plans";
        Api.getInstance().get(url, params, cachePolicy, new Api.ApiResolvedCallback() {
            @Override
            public void onResolved(Throwable throwable, Api.ApiResponse apiResponse) {
                if (throwable != null) {
                    deferred.reject(throwable);
                } else {
                    List<UserPlan> plans = Api.jsonArrayToList((JSONArray) apiResponse.getJson(), UserPlan.class);
                    userPlans = plans;
                    apiResponse.setResult(plans);
                    deferred.resolve(apiResponse);
                }
            }
        });
        return deferred.promise();
    }
}
