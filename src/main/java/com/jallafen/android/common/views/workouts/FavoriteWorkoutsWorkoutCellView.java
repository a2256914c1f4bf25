/*
 * Shows one logged workout as a tappable row. setupUI runs during construction: it lays out and
 * inflates the cell and installs a click listener. setData later fills the name, summary and image
 * from the row map. The listener reads the inherited data field at tap time, so a tap before any
 * setData does nothing, and a row without a "tap" map does nothing when tapped.
 */
package com.jallafen.android.common.views.workouts;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.jallafen.android.common.R;
import com.jallafen.android.common.adapters.ScreenDataSourceAdapter;
import com.jallafen.android.common.models.UserWorkout;
import com.jallafen.android.common.views.ItemView;
import com.lorretor.android.device.DeviceInfo;
import com.lorretor.android.powerinflater.view.PIMethod;
import com.lorretor.android.powerinflater.view.PIView;
import com.lorretor.android.powerinflater.view.PowerInflater;
import com.lorretor.android.util.StringUtils;
import com.lorretor.android.widget.StateImageView;

import java.util.Map;

/**
 * A logged workout ("userWorkout": image, name, date and sets/reps); a tap reports the row's
 * "tap" map ({action, type, value}).
 */
public class FavoriteWorkoutsWorkoutCellView extends ItemView {

    // No initializers: setupUI binds them from the super constructor.
    @PIView
    private StateImageView workoutImageView;
    @PIView
    private TextView nameTextView;
    @PIView
    private TextView detailsTextView;

    public FavoriteWorkoutsWorkoutCellView(Context context, ScreenDataSourceAdapter.SelectionDelegate delegate) {
        super(context, delegate);
    }

    @Override
    protected void setupUI(Context context) {
        setOrientation(HORIZONTAL);
        // 8 dp converted to whole pixels with rounding: at density 2.0, 8 × 2 + 0.5 = 16.5 gives
        // 16 px, and at density 1.5 it gives 12 px.
        int padding = DeviceInfo.dip(8, context);
        setPadding(padding, padding, padding, padding);
        setBackgroundResource(R.drawable.selectable_background);
        PowerInflater.inflate(this, context, R.layout.view_workout_cell);

        setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The map is raw, so action, type and value are cast to String; a key that is
                // missing passes null to the delegate.
                Map tap = data == null ? null : (Map) data.get("tap");
                if (tap != null) {
                    notifySelectionDelegate((String) tap.get("action"), (String) tap.get("type"), (String) tap.get("value"));
                }
            }
        });
    }

    @PIMethod
    private void setupCaretImageView(ImageView caretImageView) {
        caretImageView.setColorFilter(getResources().getColor(R.color.accessory_color));
    }

    @Override
    public void setData(Map data) {
        super.setData(data);
        // The row map must carry a UserWorkout under this key; without one, the name lookup below
        // throws.
        UserWorkout userWorkout = (UserWorkout) data.get("userWorkout");

        nameTextView.setText(userWorkout.getName());
        detailsTextView.setText(userWorkout.workoutSummary());

        int width = (int) getResources().getDimension(R.dimen.ex_item_image_width);
        int height = (int) getResources().getDimension(R.dimen.ex_item_image_height);
        // A null or empty URL shows the bundled default image, which is also the placeholder and
        // error image, so every fallback looks the same.
        if (StringUtils.stringNotNullOrEmpty(userWorkout.getImageUrl())) {
            workoutImageView.setImage(userWorkout.getImageUrl());
        } else {
            workoutImageView.setImage(R.drawable.default_image_sm);
        }
        workoutImageView.resize(width, height).setPlaceHolder(R.drawable.default_image_sm)
                .setError(R.drawable.default_image_sm).load();
    }
}
