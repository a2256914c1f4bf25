/*
 * Inflates a row with two text views that setText fills together: a prefix, such as a day label,
 * then the workout's name.
 */
package com.jallafen.android.common.views;

import android.content.Context;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jallafen.android.common.R;
import com.lorretor.android.powerinflater.view.PIView;
import com.lorretor.android.powerinflater.view.PowerInflater;

/**
 * Child row of a plan's workout list, e.g. "Day 2: " then the workout's name.
 */
public class PlanWorkoutCellView extends LinearLayout {

    @PIView
    private TextView prefixTextView, nameTextView;

    public PlanWorkoutCellView(Context context) {
        super(context);
        PowerInflater.inflate(this, context, R.layout.view_plan_workout_cell);
    }

    /**
     * Both parts are replaced on every call, so a reused row keeps nothing from its previous
     * workout.
     */
    public void setText(String prefix, String name) {
        prefixTextView.setText(prefix);
        nameTextView.setText(name);
    }
}
