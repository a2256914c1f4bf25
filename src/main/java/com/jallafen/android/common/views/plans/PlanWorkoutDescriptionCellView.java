/*
 * Shows the description of the PlanWorkout stored under "workout" in a padded row with no click
 * handling; setupUI inflates the layout and setData copies in the text.
 */
package com.jallafen.android.common.views.plans;

import android.content.Context;
import android.widget.TextView;

import com.jallafen.android.common.R;
import com.jallafen.android.common.adapters.ScreenDataSourceAdapter;
import com.jallafen.android.common.models.PlanWorkout;
import com.jallafen.android.common.views.ItemView;
import com.lorretor.android.device.DeviceInfo;
import com.lorretor.android.powerinflater.view.PIView;
import com.lorretor.android.powerinflater.view.PowerInflater;

import java.util.Map;

/**
 * The description of a plan workout ("workout"); not tappable.
 */
public class PlanWorkoutDescriptionCellView extends ItemView {

    // No initializer: setupUI binds it from the super constructor.
    @PIView
    private TextView descriptionTextView;

    public PlanWorkoutDescriptionCellView(Context context, ScreenDataSourceAdapter.SelectionDelegate delegate) {
        super(context, delegate);
    }

    @Override
    protected void setupUI(Context context) {
        // 12 dp in pixels on every side.
        int padding = DeviceInfo.dip(12, context);
        setPadding(padding, padding, padding, padding);
        PowerInflater.inflate(this, context, R.layout.view_plan_workout_description_cell);
    }

    @Override
    public void setData(Map data) {
        super.setData(data);
        // The map must hold a PlanWorkout under "workout"; a missing value throws a
        // NullPointerException.
        descriptionTextView.setText(((PlanWorkout) data.get("workout")).getWorkoutDescription());
    }
}
