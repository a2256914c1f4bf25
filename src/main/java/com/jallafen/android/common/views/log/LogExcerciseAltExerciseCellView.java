/*
 * Shows an alternate exercise's name and summary from the altExercise entry of its data map. On a
 * click it passes the action, type and itemId of the map's tap entry to the selection delegate.
 * The click reads the inherited data field, so setData must have been called for this row first.
 */
package com.jallafen.android.common.views.log;

import android.content.Context;
import android.widget.TextView;

import com.jallafen.android.common.R;
import com.jallafen.android.common.adapters.ScreenDataSourceAdapter;
import com.jallafen.android.common.models.AltExercise;
import com.jallafen.android.common.views.ItemView;
import com.lorretor.android.powerinflater.view.PIMethod;
import com.lorretor.android.powerinflater.view.PIView;
import com.lorretor.android.powerinflater.view.PowerInflater;

import java.util.Map;

/**
 * One alternate exercise with its prescription. A tap reports the "tap" map of its data, whose
 * itemId is the alternate's exercise id.
 */
public class LogExcerciseAltExerciseCellView extends ItemView {

    @PIView
    private TextView nameTextView;
    @PIView
    private TextView detailsTextView;

    public LogExcerciseAltExerciseCellView(Context context, ScreenDataSourceAdapter.SelectionDelegate delegate) {
        super(context, delegate);
    }

    @Override
    protected void setupUI(Context context) {
        PowerInflater.inflate(this, context, R.layout.view_log_exercise_alt_exercise_cell);
    }

    /**
     * Reached through its annotation. The three values are passed on as given, so the data source
     * decides what action and item the delegate receives.
     */
    @PIMethod
    private void onClickAltExerciseButtonView() {
        Map tap = (Map) data.get("tap");
        notifySelectionDelegate((String) tap.get("action"), (String) tap.get("type"), (String) tap.get("itemId"));
    }

    @Override
    public void setData(Map data) {
        // The ItemView version runs first, and the click handler reads the map later through the
        // inherited data field.
        super.setData(data);
        AltExercise altExercise = (AltExercise) data.get("altExercise");
        nameTextView.setText(altExercise.getName());
        detailsTextView.setText(altExercise.exerciseSummary());
    }
}
