/*
 * Shows one scheduled event as a tappable row, using the same cell layout as logged workouts but
 * with the details line hidden. setupUI runs during construction and builds the row and its click
 * listener. setData fills the title and image from the map's "event". A tap before any data is
 * set, or on a row with no event, does nothing.
 */
package com.jallafen.android.common.views.workouts;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.jallafen.android.common.R;
import com.jallafen.android.common.adapters.ScreenDataSourceAdapter;
import com.jallafen.android.common.models.Event;
import com.jallafen.android.common.views.ItemView;
import com.lorretor.android.device.DeviceInfo;
import com.lorretor.android.powerinflater.view.PIMethod;
import com.lorretor.android.powerinflater.view.PIView;
import com.lorretor.android.powerinflater.view.PowerInflater;
import com.lorretor.android.util.StringUtils;
import com.lorretor.android.util.ViewUtils;
import com.lorretor.android.widget.StateImageView;

import java.util.Map;

/**
 * A scheduled workout ("event"). Its row carries no tap map, so a tap reports
 * ("view", "workout", the event's object id, which is a plan workout id).
 */
public class ScheduledWorkoutsWorkoutCellView extends ItemView {

    // No initializers: setupUI binds them from the super constructor.
    @PIView
    private StateImageView workoutImageView;
    @PIView
    private TextView nameTextView;
    @PIView
    private TextView detailsTextView;

    public ScheduledWorkoutsWorkoutCellView(Context context, ScreenDataSourceAdapter.SelectionDelegate delegate) {
        super(context, delegate);
    }

    @Override
    protected void setupUI(Context context) {
        setOrientation(HORIZONTAL);
        int padding = DeviceInfo.dip(8, context);
        setPadding(padding, padding, padding, padding);
        setBackgroundResource(R.drawable.selectable_background);
        PowerInflater.inflate(this, context, R.layout.view_workout_cell);

        setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Event event = data == null ? null : (Event) data.get("event");
                if (event != null) {
                    // Concatenating with an empty string turns the object id into text whatever
                    // its type; the action and type are the same for every row.
                    notifySelectionDelegate("view", "workout", "" + event.getObjectId());
                }
            }
        });
    }

    @PIMethod
    private void setupCaretImageView(ImageView caretImageView) {
        caretImageView.setColorFilter(getResources().getColor(R.color.accessory_color));
    }

    @PIMethod
    private void setupDetailsTextView(TextView detailsTextView) {
        // Only the title is shown: setData never fills or shows this line, so it stays hidden for
        // every event.
        ViewUtils.setViewsGone(detailsTextView);
    }

    @Override
    public void setData(Map data) {
        super.setData(data);
        // The row map must hold an Event here; without one, the title lookup below throws.
        Event event = (Event) data.get("event");

        nameTextView.setText(event.getText());

        // getDimension already returns pixels for this device; the int cast drops any fraction, so
        // 72.6 becomes 72.
        int width = (int) getResources().getDimension(R.dimen.ex_item_image_width);
        int height = (int) getResources().getDimension(R.dimen.ex_item_image_height);
        // A null or empty URL shows the clipboard placeholder, which is also the loading and error
        // image.
        if (StringUtils.stringNotNullOrEmpty(event.getImageUrl())) {
            workoutImageView.setImage(event.getImageUrl());
        } else {
            workoutImageView.setImage(R.drawable.placeholder_clipboard);
        }
        workoutImageView.resize(width, height).setPlaceHolder(R.drawable.placeholder_clipboard)
                .setError(R.drawable.placeholder_clipboard).load();
    }
}
