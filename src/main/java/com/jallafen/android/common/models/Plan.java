/*
 * Models a workout plan built from a fastjson object, and fetches plans from the API as jdeferred
 * promises. The constructor copies each known key into its field and builds nested PlanWorkout
 * objects, ordered by their sort order. index and show send GET requests through the Api
 * singleton, turn the returned JSON into Plan objects, attach them to the ApiResponse and resolve
 * the promise with that response rather than with the plans themselves. show also writes the plan
 * JSON into UrlDiskCache under both its id URL and its slug URL, and downloadMissingPlans runs
 * show over many ids and joins the results into one promise.
 */
package com.jallafen.android.common.models;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.jallafen.android.common.R;
import com.jallafen.android.common.app.Application;
import com.jallafen.android.common.services.Api;
import com.jallafen.android.common.services.UrlDiskCache;
import com.lorretor.android.util.StringUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jdeferred.Deferred;
import org.jdeferred.DeferredManager;
import org.jdeferred.DoneCallback;
import org.jdeferred.FailCallback;
import org.jdeferred.Promise;
import org.jdeferred.impl.DefaultDeferredManager;
import org.jdeferred.impl.DeferredObject;

public class Plan implements Serializable {

    /**
     * Every field starts at a non-null default (0, false, empty string or empty list), and the
     * constructor overwrites a field only when its JSON key is present and non-null, so missing
     * keys keep these defaults.
     */
    protected Long planId = 0L;
    protected Integer gender = 0;
    protected Integer rating = 0;
    protected Integer recommendedLength = 0;
    protected Integer recommendedDaysPerWeek = 0;
    protected String name = "";
    protected String planDescription = "";
    protected String dietKeyword = "";
    protected String videoUrl = "";
    protected String difficultyLevel = "";
    protected String largePlanImage = "";
    protected String slug = "";
    protected List<Integer> days = new ArrayList<Integer>();
    protected List<String> objectives = new ArrayList<String>();
    protected List<PlanWorkout> workouts = new ArrayList<PlanWorkout>();
    protected Boolean isPremium = false;
    protected Boolean isPublic = false;

    public Plan(JSONObject json) {
        if (json.getLong("id") != null) {
            this.planId = json.getLong("id");
        }

        if (json.getInteger("gender") != null) {
            this.gender = json.getInteger("gender");
        }

        if (json.getInteger("rating") != null) {
            this.rating = json.getInteger("rating");
        }

        if (json.getInteger("recommended_length") != null) {
            this.recommendedLength = json.getInteger("recommended_length");
        }

        if (json.getInteger("recommended_days_per_week") != null) {
            this.recommendedDaysPerWeek = json.getInteger("recommended_days_per_week");
        }

        if (json.getString("name") != null) {
            this.name = json.getString("name");
        }

        if (json.getString("plan_description") != null) {
            this.planDescription = json.getString("plan_description");
        }

        if (json.getString("diet_keyword") != null) {
            this.dietKeyword = json.getString("diet_keyword");
        }

        if (json.getString("video_url") != null) {
            this.videoUrl = json.getString("video_url");
        }

        if (json.getString("difficulty_level") != null) {
            this.difficultyLevel = json.getString("difficulty_level");
        }

        if (json.getString("large_plan_image") != null) {
            this.largePlanImage = json.getString("large_plan_image");
        }

        if (json.getString("slug") != null) {
            this.slug = json.getString("slug");
        }

        // Presence is tested with get before getJSONArray is read; when the key is there, the
        // default list is replaced by a fresh one holding each element in array order, and an
        // empty array leaves an empty list.
        if (json.get("days") != null) {
            this.days = new ArrayList<Integer>();
            JSONArray jsonDays = json.getJSONArray("days");
            for (int i = 0; i < jsonDays.size(); i++) {
                Integer planDay = jsonDays.getInteger(i);
                this.days.add(planDay);
            }
        }

        if (json.get("objectives") != null) {
            this.objectives = new ArrayList<String>();
            JSONArray jsonObjectives = json.getJSONArray("objectives");
            for (int i = 0; i < jsonObjectives.size(); i++) {
                String objective = jsonObjectives.getString(i);
                this.objectives.add(objective);
            }
        }

        if (json.get("workouts") != null) {
            this.workouts = new ArrayList<PlanWorkout>();
            JSONArray jsonWorkouts = json.getJSONArray("workouts");
            for (int i = 0; i < jsonWorkouts.size(); i++) {
                JSONObject jsonWorkout = jsonWorkouts.getJSONObject(i);
                PlanWorkout workout = new PlanWorkout(jsonWorkout);
                this.workouts.add(workout);
            }

            // Orders workouts by ascending sortOrder whatever their order in the array, e.g. sort
            // orders 3, 1, 2 become 1, 2, 3; Collections.sort is stable, so equal sort orders keep
            // their array order, and PlanWorkout keeps sortOrder at 0 unless the JSON gives a
            // value, so compareTo is not handed a null.
            Collections.sort(this.workouts, new Comparator<PlanWorkout>() {
                @Override
                public int compare(PlanWorkout planWorkout1, PlanWorkout planWorkout2) {
                    return planWorkout1.getSortOrder().compareTo(planWorkout2.getSortOrder());
                }
            });
        }

        if (json.getBoolean("premium") != null) {
            this.isPremium = json.getBoolean("premium");
        }

        if (json.getBoolean("public") != null) {
            this.isPublic = json.getBoolean("public");
        }
    }

    public Long getPlanId() {
        return planId;
    }

    public String getName() {
        return name;
    }

    public String getPlanDescription() {
        return planDescription;
    }

    public String getDietKeyword() {
        return dietKeyword;
    }

    public String getVideoUrl() {
        return videoUrl;
    }

    public String getDifficultyLevel() {
        return difficultyLevel;
    }

    public String getLargePlanImage() {
        // Falls back to an empty string when StringUtils.stringNotNullOrEmpty rejects the stored
        // value, so callers get a string rather than null.
        return StringUtils.stringNotNullOrEmpty(this.largePlanImage) ? this.largePlanImage : "";
    }

    public String getSlug() {
        return slug;
    }

    /**
     * Reads the same largePlanImage field with the same check, so it returns exactly what
     * getLargePlanImage returns.
     */
    public String getSmallPlanImage() {
        return StringUtils.stringNotNullOrEmpty(this.largePlanImage) ? this.largePlanImage : "";
    }

    public Integer getGender() {
        return gender;
    }

    public Integer getRating() {
        return rating;
    }

    public Boolean getIsPremium() {
        return isPremium;
    }

    public Boolean getIsPublic() {
        return isPublic;
    }

    public Integer getRecommendedLength() { return recommendedLength; }

    public Integer getRecommendedDaysPerWeek() { return recommendedDaysPerWeek; }

    /**
     * Returns a new empty list when days is null; that list is not stored, so items added to it
     * are lost.
     */
    public List<Integer> getDays() {
        if (this.days != null)
            return this.days;
        return new ArrayList<Integer>();
    }

    /**
     * The getters for the objectives and workouts lists return the stored list itself, not a copy,
     * so changes made by a caller alter this plan.
     */
    public List<String> getObjectives() {
        return objectives;
    }

    public List<PlanWorkout> getWorkouts() {
        return workouts;
    }

    /**
     * Builds the web link from the web base URL string resource and the numeric id, e.g. plan id
     * 42 gives the base followed by "/workout-plans/42".
     */
    public String getLink() {
        return Application.getInstance().getString(R.string.web_base_url)+"/workout-plans/"+this.planId;
    }

    /**
     * Scans the sorted workouts in order and returns the first one whose id equals the argument,
     * or null when none matches or the argument is null; equals compares Long values, so a
     * different Long instance with the same value still matches.
     */
    public PlanWorkout workoutWithId(Long id) {
        for (PlanWorkout workout : this.workouts) {
            if (workout.getPlanWorkoutId().equals(id))
                return workout;
        }
        return null;
    }

    /**
     * Unlike show, params is passed to Api.get unchanged, even when it is null.
     */
    public static Promise index(Map<String,Object> params, Api.HTTPCachePolicy cachePolicy) {
        final Deferred deferred = new DeferredObject();
        String url =  Application.getInstance().getString(R.string.api_base_url)+"/workout-plans";
        Api.getInstance().get(url, params, cachePolicy, new Api.ApiResolvedCallback() {
            @Override
            public void onResolved(Throwable throwable, Api.ApiResponse apiResponse) {
                if (throwable != null) {
                    deferred.reject(throwable);
                } else {
                    // Casts the response JSON to an array, so this path expects the list endpoint
                    // to return a JSON array of plan objects.
                    List<Plan> plans = Api.jsonArrayToList((JSONArray)apiResponse.getJson(), Plan.class);
                    apiResponse.setResult(plans);
                    deferred.resolve(apiResponse);
                }
            }
        });
        return deferred.promise();
    }

    /**
     * planId is typed Object so either the numeric id or another value such as the slug can be
     * placed in the URL path.
     */
    public static Promise show(Object planId, Map<String,Object> params, Api.HTTPCachePolicy cachePolicy) {
        final Deferred deferred = new DeferredObject();
        // A null params map is replaced with an empty HashMap before the request is made.
        Map<String,Object> requestParams = (params == null) ? new HashMap<String, Object>() : params;
        String url =  Application.getInstance().getString(R.string.api_base_url)+"/workout-plans/"+planId;
        Api.getInstance().get(url, requestParams, cachePolicy, new Api.ApiResolvedCallback() {
            @Override
            public void onResolved(Throwable throwable, Api.ApiResponse apiResponse) {
                if (throwable != null) {
                    deferred.reject(throwable);
                } else {
                    JSONObject planJson = (JSONObject) apiResponse.getJson();
                    Plan plan = new Plan(planJson);

                    // Stores the same JSON under two keys, "GET:" plus each URL, built from the
                    // parsed plan rather than from the argument; e.g. id 42 and slug "beginner"
                    // give keys ending in "/workout-plans/42" and "/workout-plans/beginner".
                    String baseUrl = Application.getInstance().getString(R.string.api_base_url);
                    String planIdUrl = baseUrl+"/workout-plans/"+plan.getPlanId();
                    String slugUrl = baseUrl+"/workout-plans/"+plan.getSlug();
                    UrlDiskCache.getInstance().putJson("GET:"+planIdUrl, planJson);
                    UrlDiskCache.getInstance().putJson("GET:"+slugUrl, planJson);

                    apiResponse.setResult(plan);
                    deferred.resolve(apiResponse);
                }
            }
        });
        return deferred.promise();
    }

    /**
     * Starts one show request per id, each with the XOR cache policy, and returns a single promise
     * for the whole batch; a null or empty collection sends no requests.
     */
    public static Promise downloadMissingPlans(Collection<Long> planIds) {
        if (planIds != null && planIds.size() >= 1) {
            List<Promise> promises = new ArrayList<Promise>();
            for (Long planId : planIds) {
                Promise promise = Plan.show(planId, null, Api.HTTPCachePolicy.XOR)
                        .done(new DoneCallback() {
                            @Override
                            public void onDone(Object result) {
                                Plan plan = (Plan) ((Api.ApiResponse) result).getResult();
                            }
                        })
                        .fail(new FailCallback() {
                            @Override
                            public void onFail(Object result) {
                            }
                        });
                promises.add(promise);
            }
            // DefaultDeferredManager.when combines the per-id promises, so the returned promise
            // resolves once every request has resolved and fails when any one of them fails.
            DeferredManager dm = new DefaultDeferredManager();
            return dm.when(promises.toArray(new Promise[promises.size()]));
        } else {
            // Gives callers an already resolved promise, with null as its value, so they can chain
            // on it the same way as for a real batch.
            final Deferred deferred = new DeferredObject();
            deferred.resolve(null);
            return deferred.promise();
        }
    }

}
