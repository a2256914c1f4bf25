/*
 * Shows one logged set from the userWorkoutBlockExerciseSet entry of its data map: the set's
 * summary on the left and its points summary on the right. The set model decides all the text.
 * This view only places it in the cell layout it shares with the notes and total rows.
 */
package com.jallafen.android.common.views.exercises;

import android.content.Context;
import android.widget.TextView;

import com.jallafen.android.common.R;
import com.jallafen.android.common.adapters.ScreenDataSourceAdapter;
import com.jallafen.android.common.models.UserWorkoutBlockExerciseSet;
import com.jallafen.android.common.views.ItemView;
import com.lorretor.android.powerinflater.view.PIView;
import com.lorretor.android.powerinflater.view.PowerInflater;

import java.util.Map;

/**
 * One logged set: its values (e.g. "10 x 135 lbs") and its points.
 */
public class ExerciseHistorySetCellView extends ItemView {

    @PIView
    private TextView leadingTextView, trailingTextView;

    public ExerciseHistorySetCellView(Context context, ScreenDataSourceAdapter.SelectionDelegate delegate) {
        super(context, delegate);
    }

    @Override
    protected void setupUI(Context context) {
        PowerInflater.inflate(this, context, R.layout.view_exercise_history_cell);
    }

    @Override
    public void setData(Map data) {
        super.setData(data);

        // The cast expects a UserWorkoutBlockExerciseSet under that key. Any other type throws
        // ClassCastException, and a missing key leaves set null, so the next line throws.
        UserWorkoutBlockExerciseSet set = (UserWorkoutBlockExerciseSet) data.get("userWorkoutBlockExerciseSet");
        leadingTextView.setText(set.setSummary());
        trailingTextView.setText(set.pointsSummary());
    }
}
