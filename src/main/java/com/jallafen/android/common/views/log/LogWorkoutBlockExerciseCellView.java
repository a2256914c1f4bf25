/*
 * Shows one exercise row of a workout log and turns touches into delegate calls. A GestureDetector
 * built in setupUI receives every touch through onTouchEvent: a horizontal fling shows or hides
 * the delete button, a tap either closes that button or reports the row's "tap" action, and the
 * delete button reports the "swipe" action. setData hides the delete button, then fills the block
 * header, name, summary, thumbnail and status mark from the forms and exercise in the data map.
 * The action maps are looked up in the stored data at the moment of each gesture.
 */
package com.jallafen.android.common.views.log;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.jallafen.android.common.R;
import com.jallafen.android.common.adapters.ScreenDataSourceAdapter;
import com.jallafen.android.common.models.Exercise;
import com.jallafen.android.common.objects.forms.UserWorkoutBlockExerciseForm;
import com.jallafen.android.common.objects.forms.UserWorkoutBlockForm;
import com.jallafen.android.common.views.ItemView;
import com.lorretor.android.powerinflater.view.PIMethod;
import com.lorretor.android.powerinflater.view.PIView;
import com.lorretor.android.powerinflater.view.PowerInflater;
import com.lorretor.android.util.StringUtils;
import com.lorretor.android.util.ViewUtils;
import com.lorretor.android.widget.StateImageView;

import java.util.List;
import java.util.Map;

/**
 * One exercise of the workout being logged: name, sets so far ("exerciseForm".exerciseSummary())
 * and completion mark (formStatus()); with "workoutHasSpecialBlocks" the block is marked and its
 * summary heads its first exercise. A tap reports the row's "tap" map; a left swipe shows Delete,
 * which reports the "swipe" map (a right swipe or a tap hides it again).
 */
public class LogWorkoutBlockExerciseCellView extends ItemView {

    // No initializers: setupUI sets them from the super constructor.
    @PIView
    private TextView blockTextView;
    @PIView
    private View blockIndicatorView;
    @PIView
    private StateImageView exerciseImageView;
    @PIView
    private ImageView statusImageView;
    @PIView
    private TextView nameTextView;
    @PIView
    private TextView summaryTextView;
    @PIView
    private Button deleteView;

    /**
     * Created in setupUI, which runs from the super constructor, so it exists before onTouchEvent
     * can use it.
     */
    private GestureDetector gestureDetector;

    public LogWorkoutBlockExerciseCellView(Context context, ScreenDataSourceAdapter.SelectionDelegate delegate) {
        super(context, delegate);
    }

    @Override
    protected void setupUI(Context context) {
        setOrientation(VERTICAL);
        setBackgroundResource(R.drawable.cell_background_light);
        PowerInflater.inflate(this, context, R.layout.view_log_workout_block_exercise_cell);

        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                // Claiming the down event lets the detector receive the rest of the gesture, which
                // it needs to recognize taps and flings.
                return true;
            }

            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                // While Delete is showing, a tap only dismisses it, so the first tap after a swipe
                // does not report the row.
                if (deleteView.getVisibility() == VISIBLE) {
                    ViewUtils.setViewsGone(deleteView);
                } else {
                    notifyAction("tap");
                }
                return true;
            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                // Flings at least as vertical as horizontal stay unhandled and fall through to
                // super.onTouchEvent; for example, vx=300 and vy=800 returns false.
                if (Math.abs(velocityX) <= Math.abs(velocityY)) {
                    return false;
                }
                // A leftward fling (negative velocityX) shows Delete, and a rightward one hides
                // it.
                ViewUtils.setViewVisibilityWithCondition(velocityX < 0, deleteView);
                return true;
            }
        });
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The default handling runs only when the detector did not consume the event.
        return gestureDetector.onTouchEvent(event) || super.onTouchEvent(event);
    }

    @PIMethod
    private void onClickDeleteView() {
        // Hidden before reporting so the button does not stay open on the row.
        ViewUtils.setViewsGone(deleteView);
        notifyAction("swipe");
    }

    @PIMethod
    private void setupCaretImageView(ImageView caretImageView) {
        caretImageView.setColorFilter(getResources().getColor(R.color.accessory_color));
    }

    private void notifyAction(String key) {
        // Null data or a missing key turn the gesture into a no-op; the map's "value" entry
        // becomes the delegate's third argument.
        Map action = data == null ? null : (Map) data.get(key);
        if (action != null) {
            notifySelectionDelegate((String) action.get("action"), (String) action.get("type"), (String) action.get("value"));
        }
    }

    @Override
    public void setData(Map data) {
        super.setData(data);
        UserWorkoutBlockForm blockForm = (UserWorkoutBlockForm) data.get("blockForm");
        UserWorkoutBlockExerciseForm exerciseForm = (UserWorkoutBlockExerciseForm) data.get("exerciseForm");
        Exercise exercise = (Exercise) data.get("exercise");

        // Reset on every bind so a Delete opened for earlier data does not stay visible.
        ViewUtils.setViewsGone(deleteView);

        // Only Boolean.TRUE counts, so a missing flag means no special blocks.
        updateBlockUi(blockForm, exerciseForm, Boolean.TRUE.equals(data.get("workoutHasSpecialBlocks")));

        nameTextView.setText(exercise != null ? exercise.getName() : "");
        // exerciseForm must be present; exercise may be null, which gives an empty name and the
        // default image.
        summaryTextView.setText(exerciseForm.exerciseSummary());

        // Resource dimensions are truncated to whole pixels.
        int width = (int) getResources().getDimension(R.dimen.ex_item_image_width);
        int height = (int) getResources().getDimension(R.dimen.ex_item_image_height);
        if (exercise != null && StringUtils.stringNotNullOrEmpty(exercise.getThumbnail())) {
            exerciseImageView.setImage(exercise.getThumbnail());
        } else {
            exerciseImageView.setImage(R.drawable.default_image_sm);
        }
        // The same default image serves while loading and when loading fails.
        exerciseImageView.resize(width, height).setPlaceHolder(R.drawable.default_image_sm)
                .setError(R.drawable.default_image_sm).load();

        updateStatusUi(exerciseForm.formStatus());
    }

    /**
     * Special blocks (supersets, circuits...) get a bar on each member, and the block's summary
     * (or else its type) above its first exercise.
     */
    private void updateBlockUi(UserWorkoutBlockForm blockForm, UserWorkoutBlockExerciseForm exerciseForm, boolean workoutHasSpecialBlocks) {
        ViewUtils.setViewVisibilityWithCondition(workoutHasSpecialBlocks, blockIndicatorView);

        // Falls back to the block's type when the summary is null or empty.
        String blockText = blockForm.blockSummary();
        if (StringUtils.stringNullOrEmpty(blockText)) {
            blockText = blockForm.getBlockType();
        }
        List<UserWorkoutBlockExerciseForm> blockExercises = blockForm.getExercises();
        // Uses identity (==), not equals, so the row is first only if its form is the very object
        // at index 0; an empty block never counts.
        boolean isFirst = blockExercises.size() > 0 && blockExercises.get(0) == exerciseForm;
        blockTextView.setText(blockText);
        // The header shows only when there are special blocks, this is the block's first exercise
        // and the text is non-empty.
        ViewUtils.setViewVisibilityWithCondition(
                workoutHasSpecialBlocks && isFirst && StringUtils.stringNotNullOrEmpty(blockText), blockTextView);
    }

    private void updateStatusUi(UserWorkoutBlockExerciseForm.WorkoutExerciseFormCompletionStatus status) {
        Drawable mark;
        // COMPLETED gets a tinted checkmark and IN_PROGRESS a tinted exclamation; any other status
        // gets no mark.
        if (status == UserWorkoutBlockExerciseForm.WorkoutExerciseFormCompletionStatus.COMPLETED) {
            // mutate() gives this drawable its own state, so the color filter does not tint other
            // users of the same resource.
            mark = getResources().getDrawable(R.drawable.completion_checkmark_mask).mutate();
            mark.setColorFilter(getResources().getColor(R.color.checkmark_color), PorterDuff.Mode.SRC_ATOP);
        } else if (status == UserWorkoutBlockExerciseForm.WorkoutExerciseFormCompletionStatus.IN_PROGRESS) {
            mark = getResources().getDrawable(R.drawable.completion_exclamation_mask).mutate();
            mark.setColorFilter(getResources().getColor(R.color.exclamation_color), PorterDuff.Mode.SRC_ATOP);
        } else {
            mark = null;
        }
        statusImageView.setImageDrawable(mark);
        // The image view is hidden whenever there is no mark.
        ViewUtils.setViewVisibilityWithCondition(mark != null, statusImageView);
    }
}
