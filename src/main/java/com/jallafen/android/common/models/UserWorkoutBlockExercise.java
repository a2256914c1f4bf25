/*
 * Builds one exercise of a user's workout from a fastjson object, keeping the zero, empty or epoch
 * default for any key that is absent or null. Each entry of "workout_exercise_sets" becomes a
 * UserWorkoutBlockExerciseSet that is handed this exercise's field list. The static index method
 * fetches a user's workout exercises through Api and resolves a jdeferred promise with the
 * response, whose result is set to the JSON array converted by Api.jsonArrayToList for this class.
 * The summary methods read the parsed sets and totals and build display strings, using
 * MetricConversionStrategy for weight and distance and DateUtils for time.
 */
package com.jallafen.android.common.models;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.jallafen.android.common.R;
import com.jallafen.android.common.app.Application;
import com.jallafen.android.common.formstrategies.MetricConversionStrategy;
import com.jallafen.android.common.services.Api;
import com.jallafen.android.common.utils.DateUtils;
import com.lorretor.android.util.StringUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.jdeferred.Deferred;
import org.jdeferred.Promise;
import org.jdeferred.impl.DeferredObject;
import org.joda.time.DateTime;

public class UserWorkoutBlockExercise implements Serializable {
	/**
	 * Every field starts non-null and the constructor only replaces a value with a non-null JSON
	 * value, so the getters and summary methods can unbox without null checks.
	 */
	protected Long exerciseId = 0L;
	protected Long workoutId = 0L;
	protected Long totalCalories = 0L;
	protected Long totalPoints = 0L;
	protected Long totalReps = 0L;
	protected Long totalTime = 0L;
	protected Long totalWeight = 0L;
	protected Long rest = 0L;
	protected String name = "";
	protected String notes = "";
	/**
	 * The same list object is given to every set at construction, so its contents decide which
	 * values each set's setSummary shows and whether totalNumberOfReps counts reps.
	 */
	protected ArrayList<String> fields = new ArrayList<>();
	protected ArrayList<UserWorkoutBlockExerciseSet> sets = new ArrayList<>();
	protected DateTime createdAt = new DateTime(0L);
	protected DateTime updatedAt = new DateTime(0L);

	public UserWorkoutBlockExercise(JSONObject jsonObject) {
		if (jsonObject.getLong("exercise_id") != null) {
			this.exerciseId = jsonObject.getLong("exercise_id");
		}
		if (jsonObject.getLong("workout_id") != null) {
			this.workoutId = jsonObject.getLong("workout_id");
		}
		if (jsonObject.getLong("total_calories") != null) {
			this.totalCalories = jsonObject.getLong("total_calories");
		}
		if (jsonObject.getLong("total_points") != null) {
			this.totalPoints = jsonObject.getLong("total_points");
		}
		if (jsonObject.getLong("total_reps") != null) {
			this.totalReps = jsonObject.getLong("total_reps");
		}
		if (jsonObject.getLong("total_time") != null) {
			this.totalTime = jsonObject.getLong("total_time");
		}
		if (jsonObject.getLong("total_weight") != null) {
			this.totalWeight = jsonObject.getLong("total_weight");
		}
		if (jsonObject.getLong("rest") != null) {
			this.rest = jsonObject.getLong("rest");
		}
		if (jsonObject.getString("name") != null) {
			this.name = jsonObject.getString("name");
		}
		if (jsonObject.getString("notes") != null) {
			this.notes = jsonObject.getString("notes");
		}
		if (jsonObject.get("fields") != null) {
			JSONArray fieldsArray = jsonObject.getJSONArray("fields");
			for (int index = 0; index < fieldsArray.size(); ++index) {
				String field = fieldsArray.getString(index);
				this.fields.add(field);
			}
		}
		if (jsonObject.get("workout_exercise_sets") != null) {
			JSONArray setsArray = jsonObject.getJSONArray("workout_exercise_sets");
			for (int index = 0; index < setsArray.size(); ++index) {
				JSONObject setObject = setsArray.getJSONObject(index);
				UserWorkoutBlockExerciseSet set = new UserWorkoutBlockExerciseSet(setObject);
				// Passes the reference, not a copy: all sets of this exercise share one field
				// list, and a later change to it shows up in every set.
				set.setFields(this.fields);
				this.sets.add(set);
			}
		}
		if (jsonObject.getLong("created_at") != null) {
			// Timestamps are in seconds since 1970 (unix epoch), this needs to be converted to Java epoch
			// (milliseconds) like so:
			Long createdAt = jsonObject.getLong("created_at");
			// For example, 90 seconds becomes 90000 milliseconds, 90 s after the epoch; without
			// the key the value stays at the epoch itself.
			if (createdAt != null) {
				this.createdAt = new DateTime(createdAt * 1000);
			}
		}
		if (jsonObject.getLong("updated_at") != null) {
			// Timestamps are in seconds since 1970 (unix epoch), this needs to be converted to Java epoch
			// (milliseconds) like so:
			Long updatedAt = jsonObject.getLong("updated_at");
			if (updatedAt != null) {
				this.updatedAt = new DateTime(updatedAt * 1000);
			}
		}
	}

	/**
	 * @return the exerciseId
	 */
	public Long getExerciseId() {
		return exerciseId;
	}

	/**
	 * @return the workoutId
	 */
	public Long getWorkoutId() {
		return workoutId;
	}

	/**
	 * @return the totalCalories
	 */
	public Long getTotalCalories() {
		return totalCalories;
	}

	/**
	 * @return the totalPoints
	 */
	public Long getTotalPoints() {
		return totalPoints;
	}

	/**
	 * @return the totalReps
	 */
	public Long getTotalReps() {
		return totalReps;
	}

	/**
	 * @return the totalTime
	 */
	public Long getTotalTime() {
		return totalTime;
	}

	/**
	 * @return the totalWeight
	 */
	public Long getTotalWeight() {
		return totalWeight;
	}

	/**
	 * @return the rest
	 */
	public Long getRest() {
		return rest;
	}

	/**
	 * @return the name
	 */
	public String getName() {
		return name;
	}

	/**
	 * @return the notes
	 */
	public String getNotes() {
		return notes;
	}

	/**
	 * @return the fields
	 */
	public ArrayList<String> getFields() {
		return fields;
	}

	/**
	 * @return the sets
	 */
	public ArrayList<UserWorkoutBlockExerciseSet> getSets() {
		return sets;
	}

	/**
	 * @return the createdAt
	 */
	public DateTime getCreatedAt() {
		return createdAt;
	}

	/**
	 * @return the updatedAt
	 */
	public DateTime getUpdatedAt() {
		return updatedAt;
	}

	/**
	 * Requests api_base_url + "/users/" + userId + "/workout_exercises" with the given params and
	 * cache policy. The promise is rejected with the callback's Throwable, or resolved with the
	 * whole Api.ApiResponse, whose result then holds the converted list.
	 */
	public static Promise index(
		Long userId,
		Map<String, Object> params,
		Api.HTTPCachePolicy cachePolicy
	) {
		final Deferred deferred = new DeferredObject();
		Application application = Application.getInstance();
		String requestUrl = application.getString(R.string.api_base_url) + "/users/" + userId + "/workout_exercises";

		Api.getInstance().get(requestUrl, params, cachePolicy, new Api.ApiResolvedCallback() {
			@Override
			public void onResolved(Throwable error, Api.ApiResponse response) {
				if (error != null) {
					deferred.reject(error);
				} else {
					JSONArray jsonArray = (JSONArray) response.getJson();
					response.setResult(Api.jsonArrayToList(jsonArray, UserWorkoutBlockExercise.class));
					deferred.resolve(response);
				}
			}
		});

		return deferred.promise();
	}

	public Integer totalNumberOfSets() {
		return this.sets.size();
	}

	/**
	 * Adds the reps of each set whose field list contains "reps"; because the sets share this
	 * exercise's list, either all sets count or none do. Sets with reps 10 and 8 give 18, or 0
	 * when "reps" is not a field.
	 */
	public Integer totalNumberOfReps() {
		Integer totalNumberOfReps = 0;
		for (UserWorkoutBlockExerciseSet set: this.sets) {
			if (set.fields.contains("reps")) {
				totalNumberOfReps += set.reps.intValue();
			}
		}

		return totalNumberOfReps;
	}

	/**
	 * Prefixes the count with the right plural, then joins each set's setSummary with ", ": one
	 * set gives "1 set: " followed by its summary, and three sets give "3 sets: " followed by
	 * three summaries.
	 */
	public String exerciseSummary() {

		String summary;
		String setsString = this.sets.size() == 1 ? "set" : "sets";
		summary = this.sets.size() + " " + setsString + ": ";

		List<String> summaryVals = new ArrayList<>();
		for (UserWorkoutBlockExerciseSet set : this.sets) {
			summaryVals.add(set.setSummary());
		}
		summary += StringUtils.join(summaryVals, ", ");

		return summary;
	}

	/**
	 * Unlike totalNumberOfReps, this ignores the field list and sums every set, scaling weight,
	 * time and distance by the set's reps. Each total appears only when above zero, in the order
	 * reps, weight, time, distance, joined by spaces.
	 */
	public String exerciseTotalsSummary() {
		Integer totalReps = 0;
		Double totalTime = 0.0;
		Double totalWeight = 0.0;
		Double totalDistance = 0.0;
		String distanceMeasurement = "";

		if (this.sets == null) {
			return "";
		} else {
			for (UserWorkoutBlockExerciseSet set : this.sets) {
				// Overwritten on each pass, so the last set's measurement is the unit used for the
				// whole distance total.
				distanceMeasurement = set.getDistanceMeasurement();
				Integer reps = set.getReps().intValue();
				Double weight = set.getWeight();
				Double time = set.getTime().doubleValue();
				Double distance = set.getDistance();

				// A set without reps still counts once towards weight, time and distance
				Integer multiplier = (reps > 0 ? reps : 1);

				// A set of 10 reps at weight 20 adds 10 reps and 200 weight, while a set of 0 reps
				// at weight 20 adds 0 reps and 20 weight.
				totalReps = totalReps + reps;
				totalWeight = totalWeight + (multiplier * weight);
				totalTime = totalTime + (multiplier * time);
				totalDistance = totalDistance + (multiplier * distance);
			}
		}

		List<String> summaryVals = new ArrayList<>();
		// Exactly 1 rep reads "1 rep"; 5 reads "5 reps".
		if (totalReps > 0) {
			String plural = "rep";
			if (totalReps.intValue() > 1) {
				plural = "reps";
			}

			String summary = "" + totalReps;
			summary += " " + plural;

			summaryVals.add(summary);
		}

		if (totalWeight > 0.0D) {
			String summary = MetricConversionStrategy.displayWeightValue(totalWeight);
			summary += " " + MetricConversionStrategy.displayWeightUnit(totalWeight);

			summaryVals.add(summary);
		}

		if (totalTime > 0.0D) {
			summaryVals.add(DateUtils.getTimeString(totalTime));
		}

		if (totalDistance > 0.0D) {
			// The distance value and its unit both come from the last set's measurement, even if
			// earlier sets used another.
			String summary = MetricConversionStrategy.displayDistanceValue(totalDistance, distanceMeasurement);
			summary += " " + MetricConversionStrategy.displayDistanceUnit(distanceMeasurement);
			summaryVals.add(summary);
		}

		return StringUtils.join(summaryVals, " ");
	}

	/**
	 * Uses the singular only for exactly one point: 1 gives "1 pt", while 0 or 12 give "0 pts" or
	 * "12 pts".
	 */
	public String pointsSummary() {
		String unit = (this.totalPoints.longValue() == 1L ? "pt" : "pts");
		String points = "" + this.totalPoints;
		if (points.length() <= 0) {
			points = "0";
		}
		return points + ' ' + unit;
	}

	/**
	 * Same pattern for calories: 1 gives "1 cal", 250 gives "250 cals".
	 */
	public String caloriesSummary() {
		String unit = (this.totalCalories.longValue() == 1L ? "cal" : "cals");
		String calories = "" + this.totalCalories;
		if (calories.length() <= 0) {
			calories = "0";
		}
		return calories + ' ' + unit;
	}
}
