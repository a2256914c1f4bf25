/*
 * Models an exercise parsed from a fastjson object and offers static calls to list exercises,
 * fetch one, and rebuild one from the disk cache. The constructor copies each known key into its
 * field and keeps the declared default (0, empty string, empty list, false) when a key is missing
 * or null. show and getCachedExercise share one cache key format: 'GET:' followed by the full
 * request URL. Because of that, a detail fetched once by show can later be rebuilt without a
 * request by getCachedExercise. The remaining helpers derive display strings and a web link from
 * the parsed fields.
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
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jdeferred.Promise;
import org.jdeferred.impl.DeferredObject;

@SuppressWarnings("serial")
public class Exercise implements Serializable {
    /**
     * These initial values are what callers get for any key the JSON omits. None of the fields
     * starts as null.
     */
    protected Long exerciseId = 0L;
    protected Long primaryMuscleGroupId = 0L;
    protected Long difficultyLevelId = 0L;
    protected Long trainerId = 0L;
    protected Integer rank = 0;
    protected Integer ratingsCount = 0;
    protected Integer averageRepTime = 0;
    protected Integer scoringDifficulty = 0;
    protected Integer mechanicsTypeId = 0;
    protected Integer rating = 0;
    protected String name = "";
    protected String difficultyLevel = "";
    protected String pace = "";
    protected String met = "";
    protected String otherNames = "";
    protected String thumbnail = "";
    protected String cardioDistanceMetric = "";
    protected String videoEmbedUrl = "";
    protected String metricType = "";
    /**
     * Filled from the 'cached_slug' key, not 'slug'. show also uses this value to build a second
     * cache key.
     */
    protected String slug = "";
    protected String defaultNotes = "";
    /**
     * A list is replaced by a new one, not appended to, when the JSON carries that key.
     */
    protected List<String> muscleGroups = new ArrayList<>();
    protected List<String> types = new ArrayList<>();
    protected List<String> tips = new ArrayList<>();
    protected List<String> steps = new ArrayList<>();
    protected List<String> variations = new ArrayList<>();
    protected Boolean reps = false;
    protected Boolean weight = false;
    protected Boolean time = false;
    protected Boolean distance = false;
    protected Boolean isPublic = false;

    /**
     * JSON keys are snake_case and map to the camelCase fields, except 'id' to exerciseId,
     * 'cached_slug' to slug and 'public' to isPublic.
     */
    public Exercise(JSONObject json) {
        if (json.getLong("id") != null) {
            this.exerciseId = json.getLong("id");
        }

        if (json.getLong("primary_muscle_group_id") != null) {
            this.primaryMuscleGroupId = json.getLong("primary_muscle_group_id");
        }

        if (json.getLong("difficulty_level_id") != null) {
            this.difficultyLevelId = json.getLong("difficulty_level_id");
        }

        if (json.getLong("trainer_id") != null) {
            this.trainerId = json.getLong("trainer_id");
        }

        if (json.getInteger("rank") != null) {
            this.rank = json.getInteger("rank");
        }

        if (json.getInteger("ratings_count") != null) {
            this.ratingsCount = json.getInteger("ratings_count");
        }

        if (json.getInteger("average_rep_time") != null) {
            this.averageRepTime = json.getInteger("average_rep_time");
        }

        if (json.getInteger("scoring_difficulty") != null) {
            this.scoringDifficulty = json.getInteger("scoring_difficulty");
        }

        if (json.getInteger("mechanics_type_id") != null) {
            this.mechanicsTypeId = json.getInteger("mechanics_type_id");
        }

        if (json.getInteger("rating") != null) {
            this.rating = json.getInteger("rating");
        }

        if (json.getString("name") != null) {
            this.name = json.getString("name");
        }

        if (json.getString("difficulty_level") != null) {
            this.difficultyLevel = json.getString("difficulty_level");
        }

        if (json.getString("pace") != null) {
            this.pace = json.getString("pace");
        }

        if (json.getString("met") != null) {
            this.met = json.getString("met");
        }

        if (json.getString("other_names") != null) {
            this.otherNames = json.getString("other_names");
        }

        if (json.getString("thumbnail") != null) {
            this.thumbnail = json.getString("thumbnail");
        }

        if (json.getString("cardio_distance_metric") != null) {
            this.cardioDistanceMetric = json.getString("cardio_distance_metric");
        }

        if (json.getString("video_embed_url") != null) {
            this.videoEmbedUrl = json.getString("video_embed_url");
        }

        if (json.getString("metric_type") != null) {
            this.metricType = json.getString("metric_type");
        }

        if (json.getString("cached_slug") != null) {
            this.slug = json.getString("cached_slug");
        }

        if (json.getString("default_notes") != null) {
            this.defaultNotes = json.getString("default_notes");
        }

        // getString serves here only as a presence test. The values are then read with
        // getJSONArray, and each element is converted to a string and added in array order. A
        // missing or null key leaves the empty list from the field initialiser.
        if (json.getString("muscle_groups") != null) {
            this.muscleGroups = new ArrayList<String>();
            JSONArray muscleGroupObjects = json.getJSONArray("muscle_groups");

            for (int i = 0; i < muscleGroupObjects.size(); i++) {
                String muscleGroup = muscleGroupObjects.getString(i);
                this.muscleGroups.add(muscleGroup);
            }
        }

        if (json.getString("types") != null) {
            this.types = new ArrayList<String>();
            JSONArray typeObjects = json.getJSONArray("types");

            for (int i = 0; i < typeObjects.size(); i++) {
                String type = typeObjects.getString(i);
                this.types.add(type);
            }
        }

        if (json.getString("tips") != null) {
            this.tips = new ArrayList<String>();
            JSONArray tipObjects = json.getJSONArray("tips");

            for (int i = 0; i < tipObjects.size(); i++) {
                String tip = tipObjects.getString(i);
                this.tips.add(tip);
            }
        }

        if (json.getString("steps") != null) {
            this.steps = new ArrayList<String>();
            JSONArray stepObjects = json.getJSONArray("steps");

            for (int i = 0; i < stepObjects.size(); i++) {
                String step = stepObjects.getString(i);
                this.steps.add(step);
            }
        }

        if (json.getString("variations") != null) {
            this.variations = new ArrayList<String>();
            JSONArray variationObjects = json.getJSONArray("variations");

            for (int i = 0; i < variationObjects.size(); i++) {
                String variation = variationObjects.getString(i);
                this.variations.add(variation);
            }
        }

        if (json.getBoolean("reps") != null) {
            this.reps = json.getBoolean("reps");
        }

        if (json.getBoolean("weight") != null) {
            this.weight = json.getBoolean("weight");
        }

        if (json.getBoolean("time") != null) {
            this.time = json.getBoolean("time");
        }

        if (json.getBoolean("distance") != null) {
            this.distance = json.getBoolean("distance");
        }

        // Presence is tested with getString, but the value is read with getBoolean.
        if (json.getString("public") != null) {
            this.isPublic = json.getBoolean("public");
        }
    }

    public Long getExerciseId() {
        return exerciseId;
    }

    public Long getPrimaryMuscleGroupId() {
        return primaryMuscleGroupId;
    }

    public Long getDifficultyLevelId() {
        return difficultyLevelId;
    }

    public Long getTrainerId() {
        return trainerId;
    }

    public Integer getRank() {
        return rank;
    }

    public Integer getRatingsCount() {
        return ratingsCount;
    }

    public Integer getAverageRepTime() {
        return averageRepTime;
    }

    public Integer getScoringDifficulty() {
        return scoringDifficulty;
    }

    public Integer getMechanicsTypeId() {
        return mechanicsTypeId;
    }

    public Integer getRating() {
        return rating;
    }

    public String getName() {
        return name;
    }

    public String getDifficultyLevel() {
        return difficultyLevel;
    }

    public String getPace() {
        return pace;
    }

    public String getMet() {
        return met;
    }

    public String getOtherNames() {
        return otherNames;
    }

    public String getThumbnail() {
        return thumbnail;
    }

    public String getCardioDistanceMetric() {
        return cardioDistanceMetric;
    }

    public String getVideoEmbedUrl() {
        return videoEmbedUrl;
    }

    public String getMetricType() {
        return metricType;
    }

    public String getSlug() {
        return slug;
    }

    public String getDefaultNotes() {
        return defaultNotes;
    }

    public List<String> getMuscleGroups() {
        // Returns the field's own list, so changes the caller makes show up in this object and in
        // the summary helpers below.
        return muscleGroups;
    }

    public List<String> getTypes() {
        return types;
    }

    public List<String> getTips() {
        return tips;
    }

    public List<String> getSteps() {
        return steps;
    }

    public List<String> getVariations() {
        return variations;
    }

    /**
     * Unlike the other flag getters, this one returns a primitive boolean by unboxing the field.
     */
    public boolean getIsPublic() {
        return isPublic;
    }

    public Boolean getReps() {
        return reps;
    }

    public Boolean getWeight() {
        return weight;
    }

    public Boolean getTime() {
        return time;
    }

    public Boolean getDistance() {
        return distance;
    }

    /**
     * Appends each type followed by ' / ', so the separator also trails the last entry. For
     * example, ['Strength', 'Cardio'] gives 'Strength / Cardio / ', and an empty list gives an
     * empty string.
     */
    public String getTypeString() {
        String typeString = "";
        List<String> types = getTypes();
        if (types != null) {
            for (String type : types) {
                typeString += type + " / ";
            }
        }
        return typeString;
    }

    /**
     * Points at the website rather than the API, using web_base_url and the numeric id. An id left
     * at 0 is used as-is.
     */
    public String getLink() {
        String baseUrl = Application.getInstance().getString(R.string.web_base_url);
        return baseUrl + "/exercises/" + exerciseId;
    }

    /**
     * Resolves with the ApiResponse whose result is a List of Exercise, or rejects with the error
     * passed by Api. The body must be a top-level JSON array for the cast to succeed.
     */
    public static Promise index(Map<String, Object> params, Api.HTTPCachePolicy cachePolicy) {
        final DeferredObject deferred = new DeferredObject();
        Promise promise = deferred.promise();

        String baseUrl = Application.getInstance().getString(R.string.api_base_url);
        String url = baseUrl + "/exercises";

        Api.ApiResolvedCallback callback = new Api.ApiResolvedCallback() {
            @Override
            public void onResolved(Throwable err, Api.ApiResponse resp) {
                if (err != null) {
                    deferred.reject(err);
                } else {
                    resp.setResult(Api.jsonArrayToList((JSONArray) resp.getJson(), Exercise.class));
                    deferred.resolve(resp);
                }
            }
        };

        Api.getInstance().get(url, params, cachePolicy, callback);

        return promise;
    }

    /**
     * exerciseId is typed Object and joined by string concatenation, so either a numeric id or a
     * slug can form the path. A null params map is replaced by an empty one before the request.
     */
    public static Promise show(Object exerciseId, Map<String, Object> params, Api.HTTPCachePolicy cachePolicy) {
        final DeferredObject deferred = new DeferredObject();
        Promise promise = deferred.promise();

        if (params == null) {
            params = new HashMap<String, Object>();
        }

        String baseUrl = Application.getInstance().getString(R.string.api_base_url);
        String url = baseUrl + "/exercises/" + exerciseId;

        Api.ApiResolvedCallback callback = new Api.ApiResolvedCallback() {
            @Override
            public void onResolved(Throwable err, Api.ApiResponse resp) {
                if (err != null) {
                    deferred.reject(err);
                } else {
                    JSONObject json = (JSONObject) resp.getJson();
                    Exercise exercise = new Exercise(json);

                    // cache local data
                    String baseUrl = Application.getInstance().getString(R.string.api_base_url);

                    // The same JSON is stored under both the id URL and the slug URL, so a later
                    // lookup by either form finds it. The 'GET:' prefix and URL shape must match
                    // what getCachedExercise builds when reading.
                    String urlForId = baseUrl + "/exercises/" + exercise.getExerciseId();
                    String urlForSlug = baseUrl + "/exercises/" + exercise.getSlug();

                    UrlDiskCache.getInstance().putJson("GET:" + urlForId, json);
                    UrlDiskCache.getInstance().putJson("GET:" + urlForSlug, json);

                    // The result here is a single Exercise built from the object body, not a list
                    // as in index.
                    resp.setResult(exercise);

                    deferred.resolve(resp);
                }
            }
        };

        Api.getInstance().get(url, params, cachePolicy, callback);

        return promise;
    }

    /**
     * Reads only the id-based key that show writes, using the same prefix and URL. It returns null
     * when nothing is cached for that id; otherwise it returns a newly built Exercise.
     */
    public static Exercise getCachedExercise(Long exerciseId) {
        String baseUrl = Application.getInstance().getString(R.string.api_base_url);
        String url = baseUrl + "/exercises/" + exerciseId;

        JSONObject json = (JSONObject) UrlDiskCache.getInstance().getJson("GET:" + url);

        Exercise cachedExercise = null;
        if (json != null) {
            cachedExercise = new Exercise(json);
        }

        return cachedExercise;
    }

    /**
     * Types come first and the difficulty level comes last, with ' / ' passed as the separator to
     * StringUtils.join. The difficulty level is added even when it is still the empty default.
     */
    public String exerciseSummary() {
        List<String> summary = new ArrayList<>();
        summary.addAll(types);
        summary.add(difficultyLevel);
        return StringUtils.join(summary, " / ");
    }
}
