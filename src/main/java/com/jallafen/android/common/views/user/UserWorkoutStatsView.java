/*
 * Shows a row of workout statistics (time, weight, distance, calories and points) over a BlurView
 * that is blurred and faded while no user is logged in. Each @PIMethod setup takes the view of the
 * matching field and puts a tinted icon above its text. setStatsObject and the setStats overloads
 * reduce their input to seconds, weight, distance, calories and points and route it through one
 * private setStats that formats each value. The points text is hidden at setup but still updated
 * on every such call.
 */
package com.jallafen.android.common.views.user;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.jallafen.android.common.R;
import com.jallafen.android.common.caches.UserInfoCache;
import com.jallafen.android.common.models.UserWorkout;
import com.jallafen.android.common.objects.forms.UserWorkoutFormObject;
import com.jallafen.android.common.utils.DateUtils;
import com.jallafen.android.common.utils.UnitsWrapper;
import com.lorretor.android.powerinflater.view.PIMethod;
import com.lorretor.android.powerinflater.view.PIView;
import com.lorretor.android.powerinflater.view.PowerInflater;
import com.lorretor.android.widget.BlurView;
import com.lorretor.android.widgets.TypefacedTextView;

import java.util.List;

public class UserWorkoutStatsView extends FrameLayout {

	public interface UserStatsChangedListener {
		public void userStatsChanged(List<UserWorkout> items);
	}

	@PIView
	private BlurView blurView;

	@PIView
	private TypefacedTextView logTimer;
	@PIView
	private TypefacedTextView logWeight;

	@PIView
	private TypefacedTextView logDistance;

	@PIView
	private TypefacedTextView logCalories;

	@PIView
	private TypefacedTextView logPoints;

	public UserWorkoutStatsView(Context context) {
		super(context);
		setupUI(context);
	}

	public UserWorkoutStatsView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setupUI(context);
	}

	public UserWorkoutStatsView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		setupUI(context);
	}

	protected void setupUI(Context context) {
		PowerInflater.inflate(this, context, R.layout.view_user_stats);

		// logPoints is hidden here, yet setStats keeps writing its text, so making it visible
		// later would show current points.
		logPoints.setVisibility(View.GONE);

	}

	@PIMethod
	private void setupLogTimer(TextView logTimer) {
		// Tints the timer icon with SRC_ATOP so only its opaque pixels take the stats icon color,
		// then places it above the text at its intrinsic size; the four setups below repeat this
		// pattern with their own icons.
		Drawable timerIcon = getResources().getDrawable(R.drawable.stat_time_mask);
		timerIcon.setColorFilter(getResources().getColor(R.color.stats_icon_light_color), PorterDuff.Mode.SRC_ATOP);
		logTimer.setCompoundDrawablesWithIntrinsicBounds(null, timerIcon, null, null);
	}

	@PIMethod
	private void setupLogWeight(TextView logWeight) {

		Drawable weightIcon = getResources().getDrawable(R.drawable.stat_lbs_mask);
		weightIcon.setColorFilter(getResources().getColor(R.color.stats_icon_light_color), PorterDuff.Mode.SRC_ATOP);
		logWeight.setCompoundDrawablesWithIntrinsicBounds(null, weightIcon, null, null);
	}

	@PIMethod
	private void setupLogDistance(TextView logDistance) {
		Drawable distanceIcon = getResources().getDrawable(R.drawable.stat_miles_mask);
		distanceIcon.setColorFilter(getResources().getColor(R.color.stats_icon_light_color), PorterDuff.Mode.SRC_ATOP);
		logDistance.setCompoundDrawablesWithIntrinsicBounds(null, distanceIcon, null, null);
	}

	@PIMethod
	private void setupLogCalories(TextView logCalories) {
		Drawable calIcon = getResources().getDrawable(R.drawable.stat_cals_mask);
		calIcon.setColorFilter(getResources().getColor(R.color.stats_icon_light_color), PorterDuff.Mode.SRC_ATOP);
		logCalories.setCompoundDrawablesWithIntrinsicBounds(null, calIcon, null, null);
	}
	@PIMethod
	private void setupLogPoints(TextView logPoints) {
		Drawable pointsIcon = getResources().getDrawable(R.drawable.stat_points_mask);
		pointsIcon.setColorFilter(getResources().getColor(R.color.stats_icon_light_color), PorterDuff.Mode.SRC_ATOP);
		logPoints.setCompoundDrawablesWithIntrinsicBounds(null, pointsIcon, null, null);
	}
	
	@PIMethod
	private void setupBlurView(BlurView blurView) {
		// Logged-out users get a blurred panel at 25% opacity; logged-in users get no blur and
		// full opacity. The login state is read at call time, so refresh must be called after it
		// changes.
		blurView.setBlurEnabled(!UserInfoCache.isLoggedIn());
		if(!UserInfoCache.isLoggedIn()) {
			blurView.setAlpha(0.25f);
		} else {
			blurView.setAlpha(1f);
		}
	}
	
	public void setTime(long timeInMillis) {
		// Uses the same minute-second display as the stats overloads and changes no other field.
		logTimer.setText(DateUtils.getMinuteSecondDisplay(timeInMillis));
	}

	public void setStatsObject(UserWorkoutFormObject userWorkoutFormObject) {
		// The form keeps total time in milliseconds, so it is divided by 1000 before formatting,
		// e.g. 95000 becomes 95 seconds.
		setStats( userWorkoutFormObject.getTotalWorkoutTime()/1000,  userWorkoutFormObject.getWeight(),  userWorkoutFormObject.getDistance(),  userWorkoutFormObject.getCalories(),  userWorkoutFormObject.getPoints());
	}
	
	public void setStats(UserWorkout workout) {
		// Each total is converted with longValue(), so any fractional weight or distance is
		// dropped before display.
		setStats(workout.getTotalTime().longValue(), workout.getTotalWeight().longValue(), workout.getTotalDistance().longValue(), workout.getTotalCalories().longValue(), workout.getTotalPoints().longValue());
	}
	
	public void setStats(List<UserWorkout> workouts) {

		long totalTime = 0;
		long totalDistance = 0;
		long totalWeight = 0;
		int totalCalories = 0;
		int totalPoints = 0;

		// A null list returns before any text changes, so the previous stats stay on screen; an
		// empty list shows zeros. Calories and points are summed in int variables and widened when
		// passed on.
		if(workouts == null) return;

		for (UserWorkout work : workouts) {
			totalDistance += work.getTotalDistance();
			totalWeight += work.getTotalWeight();
			totalTime += work.getTotalTime();
			totalCalories += work.getTotalCalories();
			totalPoints += work.getTotalPoints();
		}

		setStats(totalTime, totalWeight, totalDistance,  totalCalories, totalPoints);
	}

	private void setStats(long timeSeconds, double weightLbs, double distanceMiles, long calories, long points) {
		// Shared sink for the overloads: time is formatted as minutes and seconds, weight and
		// distance through UnitsWrapper's resolved strings, points via getPointsString, and
		// calories as thousands followed by a fixed cals suffix.
		logTimer.setText(DateUtils.getMinuteSecondDisplay(timeSeconds));
		logWeight.setText(UnitsWrapper.getResolvedWeightString(weightLbs));
		logPoints.setText(UnitsWrapper.getPointsString(points, false));
		logDistance.setText(UnitsWrapper.getResolvedDistanceString(distanceMiles, false));
		logCalories.setText(UnitsWrapper.getThousands(calories) + " cals"); 

	}
	
	public void refresh() {
		// Re-reads the login state so the blur and opacity match it.
		setupBlurView(blurView);
	}
}
