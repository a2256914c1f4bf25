/*
 * Fills a history header row from its data map: the exercise's image, trimmed name and summary,
 * and a count built from the size of the userWorkoutBlockExercises list. The map must hold both
 * keys, or setData throws a NullPointerException when it reads them.
 */
package com.jallafen.android.common.views.exercises;

import android.content.Context;
import android.widget.TextView;

import com.jallafen.android.common.R;
import com.jallafen.android.common.adapters.ScreenDataSourceAdapter;
import com.jallafen.android.common.models.Exercise;
import com.jallafen.android.common.views.ItemView;
import com.lorretor.android.powerinflater.view.PIView;
import com.lorretor.android.powerinflater.view.PowerInflater;
import com.lorretor.android.util.StringUtils;
import com.lorretor.android.widget.StateImageView;

import java.util.List;
import java.util.Map;

/**
 * Head of an exercise's history: the exercise and how many of its logged workouts follow.
 */
public class ExerciseHistoryExerciseCellView extends ItemView {

    @PIView
    private StateImageView exerciseImageView;
    @PIView
    private TextView nameTextView, summaryTextView, countTextView;

    public ExerciseHistoryExerciseCellView(Context context, ScreenDataSourceAdapter.SelectionDelegate delegate) {
        super(context, delegate);
    }

    @Override
    protected void setupUI(Context context) {
        PowerInflater.inflate(this, context, R.layout.view_exercise_history_exercise_cell);
    }

    @Override
    public void setData(Map data) {
        super.setData(data);

        Exercise exercise = (Exercise) data.get("exercise");
        List userWorkoutBlockExercises = (List) data.get("userWorkoutBlockExercises");

        // A null or empty thumbnail URL falls back to the bundled small default image.
        if (StringUtils.stringNotNullOrEmpty(exercise.getThumbnail())) {
            exerciseImageView.setImage(exercise.getThumbnail());
        } else {
            exerciseImageView.setImage(R.drawable.default_image_sm);
        }
        // getDimension returns pixels as a float, and the cast truncates it.
        int size = (int) getResources().getDimension(R.dimen.ex_item_image_width);
        // The image is sized to a square of that width, and the same default image is passed to
        // setError before load starts the request.
        exerciseImageView.resize(size, size).setError(R.drawable.default_image_sm).load();

        nameTextView.setText(exercise.getName().trim());
        summaryTextView.setText(exercise.exerciseSummary());
        // The count is the number of workout entries in the list, put into the
        // exercise_history_count string.
        countTextView.setText(getResources().getString(R.string.exercise_history_count, userWorkoutBlockExercises.size()));
    }
}
