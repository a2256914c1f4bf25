package com.jallafen.android.common.views.log;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.jallafen.android.common.R;
import com.jallafen.android.common.adapters.ScreenDataSourceAdapter;
import com.jallafen.android.common.models.Exercise;
import com.jallafen.android.common.objects.forms.UserWorkoutBlockForm;
import com.jallafen.android.common.views.ItemView;
import com.lorretor.android.powerinflater.view.PIView;
import com.lorretor.android.powerinflater.view.PowerInflater;
import com.lorretor.android.util.StringUtils;

import java.util.Map;

/**
 * First row of LogExerciseView: the exercise's name and summary, and the summary of its block
 * when the block has one. It reports no taps.
 */
public class LogExcerciseAboutCellView extends ItemView {

    // No initializers: setupUI binds them from the super constructor.
    @PIView
    private TextView nameTextView;
    @PIView
    private TextView detailsTextView;
    @PIView
    private TextView blockTextView;

    public LogExcerciseAboutCellView(Context context, ScreenDataSourceAdapter.SelectionDelegate delegate) {
        super(context, delegate);
    }

    @Override
    protected void setupUI(Context context) {
        setOrientation(VERTICAL);
        int padding = (int) (10 * getResources().getDisplayMetrics().density);
        setPadding(padding, padding, padding, padding);
        PowerInflater.inflate(this, context, R.layout.view_log_exercise_about_cell);
    }

    @Override
    public void setData(Map data) {
        super.setData(data);
        // The exercise is null when the log screen could not load it; the data source then shows
        // no rows, but this cell is built all the same.
        Exercise exercise = (Exercise) data.get("exercise");
        UserWorkoutBlockForm blockForm = (UserWorkoutBlockForm) data.get("blockForm");

        nameTextView.setText(exercise != null ? exercise.getName() : "");
        detailsTextView.setText(exercise != null ? exercise.exerciseSummary() : "");

        String blockSummary = blockForm != null ? blockForm.blockSummary() : "";
        blockTextView.setText(blockSummary);
        blockTextView.setVisibility(StringUtils.stringNotNullOrEmpty(blockSummary) ? View.VISIBLE : View.GONE);
    }
}
