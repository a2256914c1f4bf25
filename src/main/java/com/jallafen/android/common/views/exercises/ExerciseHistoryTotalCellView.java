/*
 * Shows the totals row for one workout's entry of an exercise, read from the
 * userWorkoutBlockExercise key. The left text is the localised total label, a colon, then the
 * entry's totals summary. The right text joins its points and calories summaries with a comma. It
 * uses the same cell layout as the notes and set rows.
 */
package com.jallafen.android.common.views.exercises;

import android.content.Context;
import android.widget.TextView;

import com.jallafen.android.common.R;
import com.jallafen.android.common.adapters.ScreenDataSourceAdapter;
import com.jallafen.android.common.models.UserWorkoutBlockExercise;
import com.jallafen.android.common.views.ItemView;
import com.lorretor.android.powerinflater.view.PIView;
import com.lorretor.android.powerinflater.view.PowerInflater;

import java.util.Map;

/**
 * The totals of the exercise in one workout: reps, weight, time and distance, then points and
 * calories.
 */
public class ExerciseHistoryTotalCellView extends ItemView {

    @PIView
    private TextView leadingTextView, trailingTextView;

    public ExerciseHistoryTotalCellView(Context context, ScreenDataSourceAdapter.SelectionDelegate delegate) {
        super(context, delegate);
    }

    @Override
    protected void setupUI(Context context) {
        PowerInflater.inflate(this, context, R.layout.view_exercise_history_cell);
    }

    @Override
    public void setData(Map data) {
        super.setData(data);

        UserWorkoutBlockExercise userWorkoutBlockExercise = (UserWorkoutBlockExercise) data.get("userWorkoutBlockExercise");
        leadingTextView.setText(getResources().getString(R.string.exercise_history_total) + ": "
                + userWorkoutBlockExercise.exerciseTotalsSummary());
        // Both summaries come from the model, which decides units and wording. This line only sets
        // their order and the comma between them.
        trailingTextView.setText(userWorkoutBlockExercise.pointsSummary() + ", " + userWorkoutBlockExercise.caloriesSummary());
    }
}
