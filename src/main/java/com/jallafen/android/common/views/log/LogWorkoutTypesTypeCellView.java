/*
 * Renders one choice in a list of ways to log a workout and reports taps on it. setupUI pads the
 * row, inflates it and installs a click listener; setData stores the map and fills the title,
 * subtitle and arrow, and the listener reads the stored "id" at click time. WorkoutTypeChoice
 * lists five workout choices.
 */
package com.jallafen.android.common.views.log;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.jallafen.android.common.R;
import com.jallafen.android.common.adapters.ScreenDataSourceAdapter;
import com.jallafen.android.common.views.ItemView;
import com.lorretor.android.device.DeviceInfo;
import com.lorretor.android.powerinflater.view.PIMethod;
import com.lorretor.android.powerinflater.view.PIView;
import com.lorretor.android.powerinflater.view.PowerInflater;
import com.lorretor.android.util.ViewUtils;

import java.util.Map;

/**
 * One way to log a workout ("title", "subtitle", "showArrow"); a tap reports
 * ("view", "type", the row's "id" choice as text).
 */
public class LogWorkoutTypesTypeCellView extends ItemView {

    /**
     * When "id" holds one of these constants, String.valueOf gives its name, so CustomWorkout
     * sends "CustomWorkout".
     */
    public enum WorkoutTypeChoice {
        ScheduledWorkout,
        CustomWorkout,
        CurrentPlanWorkout,
        FavoriteWorkout,
        RecentWorkout
    }

    // No initializers: setupUI binds them from the super constructor.
    @PIView
    private TextView titleTextView;
    @PIView
    private TextView subtitleTextView;
    @PIView
    private ImageView arrowImageView;

    public LogWorkoutTypesTypeCellView(Context context, ScreenDataSourceAdapter.SelectionDelegate delegate) {
        super(context, delegate);
    }

    @Override
    protected void setupUI(Context context) {
        setOrientation(HORIZONTAL);
        // 12 dp converted to pixels for the device's density, applied on all four sides.
        int padding = DeviceInfo.dip(12, context);
        setPadding(padding, padding, padding, padding);
        setBackgroundResource(R.drawable.selectable_background);
        PowerInflater.inflate(this, context, R.layout.view_log_workout_types_type_cell);

        setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A click before setData sends nothing; a missing "id" is sent as the text "null".
                if (data != null) {
                    notifySelectionDelegate("view", "type", String.valueOf(data.get("id")));
                }
            }
        });
    }

    @PIMethod
    private void setupArrowImageView(ImageView arrowImageView) {
        // Tints the arrow once when it is inflated.
        arrowImageView.setColorFilter(getResources().getColor(R.color.accessory_color));
    }

    @Override
    public void setData(Map data) {
        super.setData(data);
        titleTextView.setText((String) data.get("title"));
        subtitleTextView.setText((String) data.get("subtitle"));
        // The arrow shows only when "showArrow" is Boolean.TRUE; a false or missing value hides
        // it.
        ViewUtils.setViewVisibilityWithCondition(Boolean.TRUE.equals(data.get("showArrow")), arrowImageView);
    }
}
