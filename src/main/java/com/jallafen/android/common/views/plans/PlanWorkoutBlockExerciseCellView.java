/*
 * Binds one exercise row of a plan workout from a data map that holds the block, the block
 * exercise, an optional Exercise and the special-blocks flag. setData loads the thumbnail or the
 * default image, picks the display name, shows the exercise summary and decides whether the block
 * bar and header appear. The row click handler forwards the stored "tap" map to the selection
 * delegate, so setData must run before any click.
 */
package com.jallafen.android.common.views.plans;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.jallafen.android.common.R;
import com.jallafen.android.common.adapters.ScreenDataSourceAdapter;
import com.jallafen.android.common.models.Exercise;
import com.jallafen.android.common.models.PlanWorkoutBlock;
import com.jallafen.android.common.models.PlanWorkoutBlockExercise;
import com.jallafen.android.common.views.ItemView;
import com.lorretor.android.powerinflater.view.PIMethod;
import com.lorretor.android.powerinflater.view.PIView;
import com.lorretor.android.powerinflater.view.PowerInflater;
import com.lorretor.android.util.StringUtils;
import com.lorretor.android.util.ViewUtils;
import com.lorretor.android.widget.StateImageView;

import java.util.Map;

/**
 * One exercise of a plan workout: image and name of the exercise (the plan's own name while the
 * exercise is missing) and what to do. In a workout with special blocks a bar marks the block's
 * exercises and its first exercise is headed by the block summary. A tap sends the "tap" map.
 */
public class PlanWorkoutBlockExerciseCellView extends ItemView {

    /**
     * One annotation covers all three fields.
     */
    @PIView
    private TextView blockTextView, nameTextView, summaryTextView;
    @PIView
    private View blockIndicatorView;
    @PIView
    private StateImageView exerciseImageView;

    public PlanWorkoutBlockExerciseCellView(Context context, ScreenDataSourceAdapter.SelectionDelegate delegate) {
        super(context, delegate);
    }

    @Override
    protected void setupUI(Context context) {
        PowerInflater.inflate(this, context, R.layout.view_plan_workout_block_exercise_cell);
    }

    @PIMethod
    private void setupCaretImageView(ImageView caretImageView) {
        caretImageView.setColorFilter(getResources().getColor(R.color.accessory_color));
    }

    @PIMethod
    private void onClickRowView() {
        // Without a "tap" map the next call throws a NullPointerException; its "value" entry
        // becomes the delegate's third argument.
        Map tap = (Map) data.get("tap");
        notifySelectionDelegate((String) tap.get("action"), (String) tap.get("type"), (String) tap.get("value"));
    }

    @Override
    public void setData(Map data) {
        super.setData(data);

        PlanWorkoutBlock block = (PlanWorkoutBlock) data.get("planWorkoutBlock");
        PlanWorkoutBlockExercise blockExercise = (PlanWorkoutBlockExercise) data.get("planWorkoutBlockExercise");
        Exercise exercise = (Exercise) data.get("exercise");
        // The flag must be present, since unboxing a null Boolean throws.
        boolean hasSpecialBlocks = (Boolean) data.get("planWorkoutHasSpecialBlocks");

        // With no exercise or an empty thumbnail, the default image is loaded instead.
        String imageUrl = (exercise != null) ? exercise.getThumbnail() : null;
        if (StringUtils.stringNotNullOrEmpty(imageUrl)) {
            exerciseImageView.setImage(imageUrl);
        } else {
            exerciseImageView.setImage(R.drawable.default_image_sm);
        }
        int size = (int) getResources().getDimension(R.dimen.ex_item_image_width);
        // Square, with the width dimension used for both sides; a failed load also falls back to
        // the default image.
        exerciseImageView.resize(size, size).setError(R.drawable.default_image_sm).load();

        // The exercise's name is trimmed, while the block exercise's own name is used as it stands
        // when no exercise is given.
        nameTextView.setText((exercise != null) ? exercise.getName().trim() : blockExercise.getName());
        summaryTextView.setText(blockExercise.exerciseSummary());

        // The row counts as first when the block lists FIRST among this exercise's cell states.
        boolean firstOfBlock = block.blockStates(blockExercise).contains(PlanWorkoutBlockExercise.BlockCellState.FIRST);
        String blockSummary = block.blockSummary();
        ViewUtils.setViewVisibilityWithCondition(hasSpecialBlocks, blockIndicatorView);
        // blockSummary must be non-null because length() is called on it; the header needs special
        // blocks, first position and a non-empty summary.
        ViewUtils.setViewVisibilityWithCondition(hasSpecialBlocks && firstOfBlock && blockSummary.length() > 0, blockTextView);
        blockTextView.setText(blockSummary);
    }
}
