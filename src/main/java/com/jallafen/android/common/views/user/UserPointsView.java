/*
 * Fills a name-and-points row from the current user and fetches the points asynchronously. refresh
 * sets the name at once, then requests the user's workouts with a fresh-first cache policy and
 * writes the summed points into the label when the request completes. A signed-out user gets the
 * sign-in text and an empty points label instead. Both constructors run setupUI, so building the
 * view in code or from XML gives the same layout.
 */
package com.jallafen.android.common.views.user;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jallafen.android.common.R;
import com.jallafen.android.common.models.User;
import com.jallafen.android.common.models.UserWorkout;
import com.jallafen.android.common.services.Api;
import com.jallafen.android.common.utils.UnitsWrapper;
import com.lorretor.android.device.DeviceInfo;
import com.lorretor.android.powerinflater.view.PIView;
import com.lorretor.android.powerinflater.view.PowerInflater;

import java.util.HashMap;
import java.util.List;

import org.jdeferred.DoneCallback;

/**
 * The signed-in user's name and points; logged out, a sign-in prompt. The user's record holds no
 * points, so they are the sum of the user's logged workouts' points ({@code GET /workouts}), as on
 * the profile.
 */
public class UserPointsView extends LinearLayout {

    @PIView
    private TextView userName;
    @PIView
    private TextView pointsForUser;

    public UserPointsView(Context context) {
        super(context);
        setupUI(context);
    }

    public UserPointsView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setupUI(context);
    }

    protected void setupUI(Context context) {
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        int padding = DeviceInfo.dip(10, context);
        setPadding(padding, padding, padding, padding);
        PowerInflater.inflate(this, context, R.layout.view_user_points);
    }

    /**
     * Exposes the inner labels so callers can style or read them directly.
     */
    public TextView getPointsForUser() {
        return pointsForUser;
    }

    public TextView getUserName() {
        return userName;
    }

    public void refresh() {
        User user = User.currentUser();

        if (user == null) {
            userName.setText(R.string.sign_in);
            // Cleared so a previous user's total does not remain on screen.
            pointsForUser.setText("");
            return;
        }

        userName.setText(user.getDisplayName());
        // Only a success callback is attached, so if the request does not succeed the points label
        // keeps its previous text.
        UserWorkout.index(new HashMap<String, Object>(), Api.HTTPCachePolicy.PriorityFresh).done(new DoneCallback() {
            @Override
            public void onDone(Object result) {
                // Summed in a long; for example, workouts worth 120 and 80 points give 200.
                long points = 0;
                // The response result is cast to a list of UserWorkout, and each workout's total
                // points are added.
                for (UserWorkout workout : (List<UserWorkout>) ((Api.ApiResponse) result).getResult()) {
                    points += workout.getTotalPoints();
                }
                // The total is formatted for display by UnitsWrapper.
                pointsForUser.setText(UnitsWrapper.getPointsString(points, true));
            }
        });
    }
}
