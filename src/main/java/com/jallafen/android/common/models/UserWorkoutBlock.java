/*
 * Models one block of a logged workout. The constructor reads the block's fields and builds a
 * UserWorkoutBlockExercise for each JSON entry under "exercises". The block adds up its exercises'
 * set and rep counts for UserWorkout, marks where an exercise sits in the block for cell display,
 * and builds the short text that blockSummary returns. UserWorkout also uses that text to decide
 * whether a workout has special blocks.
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

import org.joda.time.DateTime;

@SuppressWarnings("serial")
public class UserWorkoutBlock implements Serializable {

	protected Long userWorkoutBlockId=0l;
	protected Long time=0l;
	protected Long rounds=0l;
	protected String name="";
	protected String blockType="";
	protected ArrayList<UserWorkoutBlockExercise> exercises=new ArrayList<UserWorkoutBlockExercise>();
	protected DateTime createdAt=new DateTime(0l);
	protected DateTime updatedAt=new DateTime(0l);

	public UserWorkoutBlock(JSONObject json){
		if(json.getLong("id")!=null){
			this.userWorkoutBlockId = json.getLong("id");
		}
		if(json.getLong("time")!=null){
			this.time = json.getLong("time");
		}
		if(json.getLong("rounds")!=null){
			this.rounds = json.getLong("rounds");
		}
		if(json.getString("name")!=null){
			this.name = json.getString("name");
		}
		if(json.getString("block_type")!=null){
			this.blockType = json.getString("block_type");
		}
		// The parsed exercises keep the JSON order, and blockStates relies on that order to mark
		// the first and last entries.
		if(json.get("exercises")!=null){
			JSONArray exercisesJson = json.getJSONArray("exercises");
			for(int i = 0; i < exercisesJson.size(); i++) {
				JSONObject exerciseJson = exercisesJson.getJSONObject(i);
				UserWorkoutBlockExercise exercise = new UserWorkoutBlockExercise(exerciseJson);
				this.exercises.add(exercise);
			}
		}
		if(json.getLong("created_at")!= null){
			Long ts = json.getLong("created_at");
			if(ts!=null){
				// Timestamps are in seconds and are scaled to milliseconds, then read in the
				// device's default zone.
				this.createdAt = new DateTime(ts*1000);
			}
		}

		if(json.getLong("updated_at")!= null){
			Long ts = json.getLong("updated_at");
			if(ts!=null){
				this.updatedAt = new DateTime(ts*1000);
			}
		}
	}

	public Long getUserWorkoutBlockId() {
		return userWorkoutBlockId;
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

	public String getBlockType() { return blockType; }

	public ArrayList<UserWorkoutBlockExercise> getExercises() {
		return exercises;
	}

	public List<Long> allExerciseIds(){
		// A set removes repeated exercise ids, so the order of the returned list is not defined.
		Set<Long> ids=new HashSet<Long>();
		for(UserWorkoutBlockExercise e: this.exercises){
			ids.add(e.getExerciseId());
		}
		return new ArrayList<Long>(ids);
	}

	public EnumSet<PlanWorkoutBlockExercise.BlockCellState> blockStates(UserWorkoutBlockExercise exercise){
		// Every exercise is a MEMBER. The match is by reference, so exercise must be an instance taken
		// from this block's own list. A block with one exercise marks it both FIRST and LAST. The
		// list must not be empty, since get(0) is called on it.
		EnumSet<PlanWorkoutBlockExercise.BlockCellState> states=EnumSet.of(PlanWorkoutBlockExercise.BlockCellState.MEMBER);

		if(this.exercises!=null
				&&exercise==this.exercises.get(0))
			states.add(PlanWorkoutBlockExercise.BlockCellState.FIRST);

		if(this.exercises!=null
				&&exercise==this.exercises.get(this.exercises.size()-1))
			states.add(PlanWorkoutBlockExercise.BlockCellState.LAST);

		return states;
	}

	public Integer totalNumberOfSets(){
		Integer acc=0;
		for(UserWorkoutBlockExercise e: this.exercises){
			acc+=e.totalNumberOfSets();
		}
		return acc;
	}

	public Integer totalNumberOfReps(){
		Integer acc=0;
		for(UserWorkoutBlockExercise e: this.exercises){
			acc+=e.totalNumberOfReps();
		}
		return acc;
	}

	public String blockSummary(){
		String name=this.name;

		// Names longer than 15 characters are cut, for example "Morning Circuit Training" becomes
		// "Morning Circuit…".
		if(name!=null&&name.length()>15)
			name=name.substring(0,15)+"…";

		String summary = "";
		if(  name!=null
				&&name.length()>0){
			summary+=name;

			// The colon is added only when rounds or time will follow, so a name-only block has no
			// trailing ": ".
			if(this.rounds>0||this.time>0)
				summary+=": ";
		}

		String timerTime = DateUtils.getTimerTime(this.time*1000);
		String roundsLabel = (this.rounds.longValue()==1)?"rd":"rds";
		// The suffix "ea" is added only for more than one round; a single round uses "rd" and no
		// suffix.
		String every=(this.rounds.longValue()>1)?"ea":"";

		// With rounds 3 and time set, the result is "3 rds @ " + timer text + "ea". With time
		// alone it is "Max circuits for " + timer text. With neither, only the name is returned,
		// or "" if the name is empty.
		if     (this.rounds>0
				&&this.time>0)
			summary+=(""+this.rounds+" "+roundsLabel+ " @ "+timerTime+every);
		else if(this.rounds>0)
			summary+=(""+this.rounds+" "+roundsLabel);
		else if(this.time>0)
			summary+=("Max circuits for " + timerTime);
		return summary;
	}
}
