/*
 * Models one logged workout. The constructor copies a server JSON object into typed fields and
 * builds a UserWorkoutBlock for each entry under "blocks"; the helpers then add up the block
 * totals into a summary headed by the date. The static index, show, update and create methods wrap
 * REST calls under the API base URL in jdeferred promises, and each resolves with the ApiResponse
 * whose result holds the parsed model. Create and update do not resolve with their own response:
 * they refetch the workout with all fields, bypass the cache, start a background task that
 * replaces the locally stored copy, and then resolve with the refetched response.
 */
package com.jallafen.android.common.models;

import android.os.AsyncTask;
import android.util.Log;

import com.activeandroid.query.Delete;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.jallafen.android.common.R;
import com.jallafen.android.common.app.Application;
import com.jallafen.android.common.objects.userworkouts.UserWorkoutExerciseObject;
import com.jallafen.android.common.objects.userworkouts.UserWorkoutObject;
import com.jallafen.android.common.services.Api;
import com.jallafen.android.common.services.Api.ApiResponse;
import com.jallafen.android.common.services.Api.HTTPCachePolicy;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jdeferred.Deferred;
import org.jdeferred.DoneCallback;
import org.jdeferred.FailCallback;
import org.jdeferred.Promise;
import org.jdeferred.impl.DeferredObject;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.LocalDate;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

@SuppressWarnings("serial")
public class UserWorkout implements Serializable {

	private static final String TAG = "UserWorkout";

	/**
	 * Ids, totals and ranks start at 0, so a key missing from the JSON reads as 0 rather than
	 * null.
	 */
	protected Long userWorkoutId=0l;
	protected Long userId=0l;
	protected Long workoutPlanId=0l;
	protected Long planWorkoutId=0l;
	protected Long totalTime=0l;
	protected Long totalWeight=0l;
	protected Long totalDistance=0l;
	protected Long totalCalories=0l;
	protected Long totalPoints=0l;
	protected Long rankTime=0l;
	protected Long rankWeight=0l;
	protected Long rankDistance=0l;
	protected Long rankCalories=0l;
	protected Long rankPoints=0l;
	protected Long gymId=0l;
	/**
	 * The default of -1 has no entry in moods, so moodName returns null until a mood from 0 to 4
	 * is loaded or set.
	 */
	protected Long mood=-1l;
	protected String name="";
	protected String notes="";
	protected String imageUrl="";
	protected ArrayList<Long> buddys=new ArrayList<Long>();
	protected ArrayList<UserWorkoutBlock> blocks=new ArrayList<UserWorkoutBlock>();
	protected Boolean prCalories=false;
	protected Boolean prTime=false;
	protected Boolean prWeight=false;
	protected Boolean prDistance=false;
	protected Boolean prPoints=false;
	protected Boolean isFavorite=false;
	protected Boolean hasSpecialBlocks=false;
	protected Gym gym;
	/**
	 * Epoch instants stand in for dates the JSON leaves out, so these getters never return null.
	 */
	protected LocalDate workoutDate=new LocalDate(0l);
	protected DateTime createdAt=new DateTime(0l);
	protected DateTime updatedAt=new DateTime(0l);

	/**
	 * The mood labels are filled per instance in the constructor, keyed 0 to 4.
	 */
	protected Map<Long,String> moods=new HashMap<Long,String>();

	public UserWorkout(JSONObject json){
		moods.put(new Long(0), "Really Bad");
		moods.put(new Long(1), "Poor");
		moods.put(new Long(2), "Average");
		moods.put(new Long(3), "Pretty Great");
		moods.put(new Long(4), "Absolutely Awesome");

		// Each field is assigned only when its key reads non-null, so absent or null keys keep the
		// defaults declared above.
		if(json.getLong("id")!=null){
			this.userWorkoutId = json.getLong("id");
		}
		if(json.getLong("user_id")!=null){
			this.userId = json.getLong("user_id");
		}
		if(json.getLong("workout_plan_id")!=null){
			this.workoutPlanId = json.getLong("workout_plan_id");
		}
		if(json.getLong("plan_workout_id")!=null){
			this.planWorkoutId = json.getLong("plan_workout_id");
		}
		if(json.getLong("total_workout_time")!=null){
			this.totalTime = json.getLong("total_workout_time");
		}
		if(json.getLong("total_weight")!=null){
			this.totalWeight = json.getLong("total_weight");
		}
		if(json.getLong("total_distance")!=null){
			this.totalDistance = json.getLong("total_distance");
		}
		if(json.getLong("total_calories")!=null){
			this.totalCalories = json.getLong("total_calories");
		}
		if(json.getLong("total_points")!=null){
			this.totalPoints = json.getLong("total_points");
		}
		if(json.getLong("rank_time")!=null){
			this.rankTime = json.getLong("rank_time");
		}
		if(json.getLong("rank_weight")!=null){
			this.rankWeight = json.getLong("rank_weight");
		}
		if(json.getLong("rank_distance")!=null){
			this.rankDistance = json.getLong("rank_distance");
		}
		if(json.getLong("rank_calories")!=null){
			this.rankCalories = json.getLong("rank_calories");
		}
		if(json.getLong("rank_points")!=null){
			this.rankPoints = json.getLong("rank_points");
		}
		if(json.getLong("gym_id")!=null){
			this.gymId = json.getLong("gym_id");
		}
		if(json.getLong("mood")!=null){
			this.mood = json.getLong("mood");
		}
		if(json.getString("name")!=null){
			this.name = json.getString("name");
		}
		if(json.getString("notes")!=null){
			this.notes = json.getString("notes");
		}
		if(json.getString("image_url")!=null){
			this.imageUrl = json.getString("image_url");
		}

		// set buddys
		if(json.getJSONArray("buddys")!=null){
			JSONArray buddysJson = json.getJSONArray("buddys");
			for(int i = 0; i < buddysJson.size(); i++) {
				Object elem = buddysJson.get(i);
				// Only whole-number elements are kept, widened to Long through their string form;
				// strings, decimals and nested values are skipped without error.
				if ( elem instanceof java.lang.Long || elem instanceof java.lang.Integer){
					buddys.add(Long.valueOf(""+elem));
				}
			}
		}

		// set personal records
		if(json.getBoolean("pr_calories")!=null){
			this.prCalories = json.getBoolean("pr_calories");
		}
		if(json.getBoolean("pr_time")!=null){
			this.prTime = json.getBoolean("pr_time");
		}
		if(json.getBoolean("pr_weight")!=null){
			this.prWeight = json.getBoolean("pr_weight");
		}
		if(json.getBoolean("pr_distance")!=null){
			this.prDistance = json.getBoolean("pr_distance");
		}
		if(json.getBoolean("pr_points")!=null){
			this.prPoints = json.getBoolean("pr_points");
		}

		// set favorites
		if(json.getBoolean("favorite")!=null){
			this.isFavorite = json.getBoolean("favorite");
		}

		if(json.get("blocks")!=null){
			JSONArray blocksJson = json.getJSONArray("blocks");
			for(int i = 0; i < blocksJson.size(); i++) {
				JSONObject blockJson = blocksJson.getJSONObject(i);
				UserWorkoutBlock block = new UserWorkoutBlock(blockJson);

				blocks.add(block);
				// Once any block has set the flag, later blocks are not checked. The flag turns
				// true when a block has a block type or a non-empty blockSummary, which means a
				// name, rounds or time.
				if(!hasSpecialBlocks)
					hasSpecialBlocks=block.getBlockType().length()>0
							||block.blockSummary().length()>0;
			}
		}

		if(json.getLong("workout_date")!= null){
			Long ts = json.getLong("workout_date");
			if(ts!=null){
				// The server sends seconds since the epoch, so the value is multiplied by 1000 to
				// get milliseconds. The date is taken in UTC, so a timestamp at 00:30 UTC stays on
				// its UTC day even on a device west of UTC.
				this.workoutDate = new LocalDate(ts*1000, DateTimeZone.UTC);
			}
		}

		if(json.getLong("created_at")!= null){
			Long ts = json.getLong("created_at");
			if(ts!=null){
				// Unlike workoutDate, createdAt and updatedAt use the device's default zone.
				this.createdAt = new DateTime(ts*1000);
			}
		}

		if(json.getLong("updated_at")!= null){
			Long ts = json.getLong("updated_at");
			if(ts!=null){
				this.updatedAt = new DateTime(ts*1000);
			}
		}

		if(json.getJSONObject("gym")!=null){
			this.gym=new Gym(json.getJSONObject("gym"));
		}
	}

	// ~ Getters and Setters

	public Long getUserWorkoutId() {
		return userWorkoutId;
	}

	public Long getUserId() {
		return userId;
	}

	public Long getWorkoutPlanId() {
		return workoutPlanId;
	}

	public Long getPlanWorkoutId() {
		return planWorkoutId;
	}

	public Long getGymId() {
		return this.gymId;
	}

	public void setGymId(Long gymId) {
		this.gymId=gymId;
	}

	public Long getMood() {
		return this.mood;
	}

	public void setMood(Long mood) {
		this.mood=mood;
	}

	public Long getTotalTime() {
		return totalTime;
	}

	public Long getTotalWeight() {
		return totalWeight;
	}

	public Long getTotalDistance() {
		return totalDistance;
	}

	public Long getTotalCalories() {
		return totalCalories;
	}

	public Long getTotalPoints() {
		return totalPoints;
	}

	public String getName() {
		return name;
	}

	public String getNotes() {
    return notes;
	}

	public String getImageUrl() {
		return imageUrl;
	}

  public void setNotes(String notes) {
    this.notes = notes;
  }

	public ArrayList<Long> getBuddys() {
		return this.buddys;
	}

	public void setBuddys(ArrayList<Long> buddys) {
		this.buddys = buddys;
	}

	public ArrayList<UserWorkoutBlock> getBlocks() {
		return blocks;
	}

	public Gym getGym(){
		return this.gym;
	}

	public Boolean getFavorite() {
		return this.isFavorite;
	}

	public Boolean getHasSpecialBlocks(){
		return this.hasSpecialBlocks;
	}

	public LocalDate getWorkoutDate(){
		return this.workoutDate;
	}

	public DateTime getCreatedAt(){
		return this.createdAt;
	}

	public DateTime getUpdatedAt(){
		return this.updatedAt;
	}

	public String getLink() {
		// Builds the web URL from the configured base URL, for example base + "/workouts/42" for
		// id 42.
		return Application.getInstance().getString(R.string.web_base_url)+"/workouts/"+this.userWorkoutId;
	}

	public String formatWorkoutDate(String format) {
		// The formatter is pinned to UTC to match the zone the constructor used to build
		// workoutDate.
		DateTimeFormatter formatter = DateTimeFormat.forPattern(format).withZoneUTC();
		return formatter.print(this.workoutDate);
	}


	// ~ Interface

	/**
	 * Workouts#index
	 *
	 * Public method
	 * Makes call to API
	 *
	 * @param params query parameters
	 * @param cachePolicy cache policy for the request
	 */
	public static Promise index(Map<String, Object> params, HTTPCachePolicy cachePolicy){
		final Deferred deferred = new DeferredObject<Object,Throwable,Void>();
		String url = Application.getInstance().getString(R.string.api_base_url)+"/workouts";
		Api.getInstance().get(url, params, cachePolicy, new Api.ApiResolvedCallback() {
      @Override
      public void onResolved(Throwable error, ApiResponse apiResponse) {
        if (error != null) {
          deferred.reject(error);
        } else {
					// The body is cast to an array, so this expects a list response; each element
					// becomes a UserWorkout through the JSON constructor.
					apiResponse.setResult(Api.jsonArrayToList((JSONArray) apiResponse.getJson(), UserWorkout.class));
					deferred.resolve(apiResponse);
				}
      }
		});
		return deferred.promise();
	}

	public static Promise show(final Long userWorkoutId, Map<String, Object> params, HTTPCachePolicy cachePolicy){
		final Deferred deferred = new DeferredObject<Object,Throwable,Void>();
		// A null params map is replaced with an empty one before the request is sent.
		Map<String, Object> reqParams = (params == null) ? new HashMap<String, Object>() : params;
		String url = Application.getInstance().getString(R.string.api_base_url)+"/workouts"+"/"+userWorkoutId;
		Api.getInstance().get(url, reqParams, cachePolicy, new Api.ApiResolvedCallback() {
			@Override
			public void onResolved(Throwable error, Api.ApiResponse apiResponse) {
				if (error != null) {
          deferred.reject(error);
        } else {
					JSONObject responseJson = (JSONObject) apiResponse.getJson();
					apiResponse.setResult(new UserWorkout(responseJson));
					deferred.resolve(apiResponse);
        }

			}
		});
		return deferred.promise();
	}

	public static Promise update(final Long userWorkoutId, Map<String, Object> params){
		final Deferred deferred = new DeferredObject<Object,Throwable,Void>();
		String url = Application.getInstance().getString(R.string.api_base_url)+"/workouts"+"/"+userWorkoutId;
		Api.getInstance().put(url, params, new Api.ApiResolvedCallback() {
			@Override
			public void onResolved(Throwable error, ApiResponse apiResponse) {
				if (error != null) {
					deferred.reject(error);
				} else {
					JSONObject responseJson = (JSONObject) apiResponse.getJson();
					// The PUT response is parsed only to get the workout id for the refetch below.
					UserWorkout userWorkout=new UserWorkout(responseJson);

					Map<String, Object> params = new HashMap<String, Object>();
					params.put("all_fields", true);
					// The workout is refetched with all_fields and no cache, so the local history
					// is built from the complete server record.
					UserWorkout.show(userWorkout.getUserWorkoutId(),params, HTTPCachePolicy.Ignore).done(new DoneCallback() {
						@Override
						public void onDone(Object result) {
							ApiResponse apiResponse = (ApiResponse) result;
							JSONObject responseJson = (JSONObject) apiResponse.getJson();
							// The id comes from the refetched body. The save runs on a background
							// task, and the promise resolves without waiting for it to finish.
							addWorkoutToHistory(responseJson.getLong("id"), responseJson);
							deferred.resolve(result);
						}
					}).fail(new FailCallback() {
						@Override
						public void onFail(Object rejection) {
							// If the refetch fails, the caller sees a rejection even though the
							// PUT itself succeeded.
							deferred.reject(rejection);
						}
					});
				}
			}
		});
		return deferred.promise();
	}

	/**
	 * Same flow as update, but POSTs to the collection URL; the new id is read from the create
	 * response before the refetch.
	 */
	public static Promise create(Map<String, Object> params){
		final Deferred deferred = new DeferredObject<Object,Throwable,Void>();
		String url = Application.getInstance().getString(R.string.api_base_url)+"/workouts";
		Api.getInstance().post(url, params, new Api.ApiResolvedCallback() {
			@Override
			public void onResolved(Throwable error, ApiResponse apiResponse) {
				if (error != null) {
          deferred.reject(error);
        } else {
					JSONObject responseJson = (JSONObject) apiResponse.getJson();
					UserWorkout userWorkout=new UserWorkout(responseJson);

					Map<String, Object> params = new HashMap<String, Object>();
					params.put("all_fields", true);
					UserWorkout.show(userWorkout.getUserWorkoutId(), params, HTTPCachePolicy.Ignore).done(new DoneCallback() {
						@Override
						public void onDone(Object result) {
							ApiResponse apiResponse = (ApiResponse) result;
							JSONObject responseJson = (JSONObject) apiResponse.getJson();
							addWorkoutToHistory(responseJson.getLong("id"), responseJson);
							deferred.resolve(result);
						}
					}).fail(new FailCallback() {
						@Override
						public void onFail(Object rejection) {
							deferred.reject(rejection);
						}
					});
				}

			}
		});
		return deferred.promise();
	}

	/**
	 *
	 * Helpers
	 *
	 */

	public String moodName(){
		// Returns null for any mood outside 0 to 4, including the default of -1.
		return this.moods.get(this.mood);
	}

	public List<Long> allExerciseIds(){
		// A set removes exercise ids shared between blocks, so the order of the returned list is
		// not defined.
		Set<Long> ids=new HashSet<Long>();
		for(UserWorkoutBlock b: this.blocks){
			ids.addAll(b.allExerciseIds());
		}
		return new ArrayList<Long>(ids);
	}

	public Integer totalNumberOfSets(){
		// Adds up each block's own total; for example, blocks with 3 and 4 sets give 7.
		Integer acc=0;
		for(UserWorkoutBlock b: this.blocks){
			acc+=b.totalNumberOfSets();
		}
		return acc;
	}

	public Integer totalNumberOfReps(){
		Integer acc=0;
		for(UserWorkoutBlock b: this.blocks){
			acc+=b.totalNumberOfReps();
		}
		return acc;
	}

	public String workoutSummary(){
		Integer totalSets = this.totalNumberOfSets();
		Integer totalReps = this.totalNumberOfReps();
		// The result is the date alone when both counts are 0. Otherwise the counts follow the
		// date with singular or plural words; for example, 1 set and 10 reps gives "<date> - 1
		// set, 10 reps", and 0 sets with 8 reps gives "<date> - 8 reps".
		String description=this.formatWorkoutDate("EEEE, MMMM d, yyyy");
		if(totalSets>0||totalReps>0){
			description+=" - ";
			if(totalSets>0)
				description+=(""+totalSets+" "+((totalSets==1)?"set":"sets"));
			if(totalSets>0&&totalReps>0)
				description+=", ";
			if(totalReps>0)
				description+=(""+totalReps+" "+((totalReps==1)?"rep":"reps"));
		}
		return description;
	}

	private static void addWorkoutToHistory(final Long userWorkoutId, final JSONObject workoutJson){
		// Runs the database work off the calling thread. It is started from the promise callbacks
		// in create and update.
		new AsyncTask<Void, Void, Boolean>() {
			@Override
			protected Boolean doInBackground(Void... voids) {
				Boolean success=true;
				try {
					// Existing rows for this workout are deleted before saving, so saving the same
					// id again replaces its rows instead of adding duplicates.
					new Delete().from(UserWorkoutObject.class).where("uid = " + String.valueOf(userWorkoutId)).execute();
					new Delete().from(UserWorkoutExerciseObject.class).where("workout_id = " + String.valueOf(userWorkoutId)).execute();

					UserWorkoutObject userWorkoutObject = new UserWorkoutObject(workoutJson);
					userWorkoutObject.save();

					// Every exercise in every block is saved as its own row; blocks without an
					// "exercises" array add nothing.
					JSONArray blocksJson=workoutJson.getJSONArray("blocks");
					if(blocksJson!=null){
						for(int i=0;i<blocksJson.size();i++){
							JSONObject blockJson=blocksJson.getJSONObject(i);
							JSONArray exercisesJson=blockJson.getJSONArray("exercises");
							if(exercisesJson!=null){
								for(int k=0;k<exercisesJson.size();k++){
									JSONObject exerciseJson=exercisesJson.getJSONObject(k);
									new UserWorkoutExerciseObject(exerciseJson).save();
								}
							}
						}
					}
				}catch (Exception e){
					Log.e(TAG,""+e.getMessage());
					Log.e(TAG, "" + Log.getStackTraceString(e));
					success=false;
				}
				return success;
			}

			@Override
			protected void onPostExecute(Boolean result) {
			}
		}.execute();
	}
}
