package com.jallafen.android.common.models;

import com.alibaba.fastjson.JSONObject;
import com.jallafen.android.common.formstrategies.MetricConversionStrategy;
import com.jallafen.android.common.utils.DateUtils;
import com.lorretor.android.util.StringUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.math.NumberUtils;
import org.joda.time.DateTime;

public class UserWorkoutBlockExerciseSet implements Serializable {
	protected Long reps = 0L;
	protected Long time = 0L;
	protected Long index = 0L;
	protected Long totalPoints = 0L;
	protected Double weight = 0.0D;
	protected Double distance = 0.0D;
	protected String distanceMeasurement = "";
	/**
	 * Stays empty unless setFields is called, and then setSummary lists no values.
	 */
	protected ArrayList<String> fields = new ArrayList<String>();
	protected Boolean pr = false;
	protected Boolean sr = false;
	protected DateTime createdAt = new DateTime(0L);
	protected DateTime updatedAt = new DateTime(0L);

	public UserWorkoutBlockExerciseSet(JSONObject json) {
		// A missing key becomes the string "null", which fails to parse and yields 0; "12.7" or
		// 12.7 both become 12 after the cast to long.
		reps = (long) NumberUtils.toDouble("" + json.get("reps"), 0.0D);

		time = (long) NumberUtils.toDouble("" + json.get("time"), 0.0D);

		totalPoints = (long) NumberUtils.toDouble("" + json.get("total_points"), 0.0D);

		// Weight and distance keep their fraction, so 22.5 stays 22.5.
		weight = NumberUtils.toDouble("" + json.get("weight"), 0.0D);

		distance = NumberUtils.toDouble("" + json.get("distance"), 0.0D);

		// Passed to MetricConversionStrategy as the unit for this set's distance value and label.
		if (json.getString("distance_measurement") != null) {
			this.distanceMeasurement = json.getString("distance_measurement");
		}
		if (json.getBoolean("pr") != null) {
			this.pr = json.getBoolean("pr");
		}
		if (json.getBoolean("sr") != null) {
			this.sr = json.getBoolean("sr");
		}

		if (json.getLong("created_at") != null) {
			// Timestamps are in seconds since 1970 (unix epoch), this needs to be converted to Java epoch
			// (milliseconds) like so:
			Long createdAt = json.getLong("created_at");
			if (createdAt != null) {
				// For example, created_at 3600 becomes 3600000 milliseconds, one hour after the
				// epoch.
				this.createdAt = new DateTime(createdAt * 1000);
			}
		}
		if (json.getLong("updated_at") != null) {
			// Timestamps are in seconds since 1970 (unix epoch), this needs to be converted to Java epoch
			// (milliseconds) like so:
			Long updatedAt = json.getLong("updated_at");
			if (updatedAt != null) {
				this.updatedAt = new DateTime(updatedAt * 1000);
			}
		}
	}

	/**
	 * @return the reps
	 */
	public Long getReps() {
		return reps;
	}

	/**
	 * @return the time
	 */
	public Long getTime() {
		return time;
	}

	/**
	 * @return the index
	 */
	public Long getIndex() {
		return index;
	}

	/**
	 * @return the totalPoints
	 */
	public Long getTotalPoints() {
		return totalPoints;
	}

	/**
	 * @return the weight
	 */
	public Double getWeight() {
		return weight;
	}

	/**
	 * @return the distance
	 */
	public Double getDistance() {
		return distance;
	}

	/**
	 * @return the distanceMeasurement
	 */
	public String getDistanceMeasurement() {
		return distanceMeasurement;
	}

	/**
	 * @return the fields
	 */
	public ArrayList<String> getFields() {
		return fields;
	}

	/**
	 * @param fields the fields to set
	 */
	public void setFields(ArrayList<String> fields) {
		// Stores the caller's list itself, so later changes to that list change this set's summary
		// too.
		this.fields = fields;
	}

	/**
	 * @return the pr
	 */
	public Boolean getPr() {
		return pr;
	}

	/**
	 * @return the sr
	 */
	public Boolean getSr() {
		return sr;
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
	 * Values always appear in the order reps, weight, time, distance, whatever the order of the
	 * field list, joined by " x ". With fields ["weight", "reps"] and 10 reps, the result starts
	 * with "10 x " and then the weight text.
	 */
	public String setSummary() {
		List<String> summaryVals = new ArrayList<>();

		if (this.fields.contains("reps")) {
			summaryVals.add("" + this.reps);
		}

		if (this.fields.contains("weight")) {
			String summary = "" + MetricConversionStrategy.displayWeightValue(this.weight);
			summary += " " + MetricConversionStrategy.displayWeightUnit(this.weight);

			summaryVals.add(summary);
		}

		if (this.fields.contains("time")) {
			// Time is passed to DateUtils as a Double built from the stored whole number.
			summaryVals.add(DateUtils.getTimeString(new Double(this.time.longValue())));
		}

		if (this.fields.contains("distance")) {
			String summary = MetricConversionStrategy.displayDistanceValue(this.distance, this.distanceMeasurement);
			summary += " " + MetricConversionStrategy.displayDistanceUnit(this.distanceMeasurement);

			summaryVals.add(summary);
		}

		return StringUtils.join(summaryVals, " x ");
	}

	/**
	 * Same rule as the exercise's: 1 gives "1 pt", 0 gives "0 pts".
	 */
	public String pointsSummary() {
		String unit = (this.totalPoints.longValue() == 1L ? "pt" : "pts");
		String points = "" + this.totalPoints;
		if (points.length() <= 0) {
			points = "0";
		}
		return points + ' ' + unit;
	}
}
