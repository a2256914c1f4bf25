package com.jallafen.android.common.views.user;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.jallafen.android.common.R;
import com.jallafen.android.common.models.User;
import com.jallafen.android.common.services.Api;
import com.lorretor.android.device.DeviceInfo;
import com.lorretor.android.powerinflater.view.PIView;
import com.lorretor.android.powerinflater.view.PowerInflater;

import org.jdeferred.DoneCallback;

/**
 * The signed-in user's name and points; logged out, a sign-in prompt. The points come from the
 * user's record on the server ({@code GET /users/<id>}, key {@code points}).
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
            pointsForUser.setText("");
            return;
        }

        userName.setText(user.getDisplayName());
        User.show(user.getUserId(), null, Api.HTTPCachePolicy.PriorityFresh).done(new DoneCallback() {
            @Override
            public void onDone(Object result) {
                Long points = ((JSONObject) ((Api.ApiResponse) result).getJson()).getLong("points");
                if (points != null) {
                    pointsForUser.setText(getResources().getString(R.string.user_points, points));
                }
            }
        });
    }
}
