/*
 * Copies the workout form it is given and lets the user rename it, change its date, reorder
 * blocks, reorder exercises within each block, and remove blocks. Every change goes into the copy.
 * The block list is drawn as rows, and each row button is a RowAction. A RowAction first changes
 * the copy's lists and then rebuilds all the rows, so the index each button holds always matches
 * the current list. Done writes the typed name into the copy. It then passes the copy to whichever
 * fragment is tagged tag_log_workout, cast to EditWorkoutDelegate.
 */
package com.jallafen.android.common.fragments.workouts;

import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.crashlytics.android.Crashlytics;
import com.jallafen.android.common.R;
import com.jallafen.android.common.fragments.AppFragment;
import com.jallafen.android.common.objects.forms.UserWorkoutBlockExerciseForm;
import com.jallafen.android.common.objects.forms.UserWorkoutBlockForm;
import com.jallafen.android.common.objects.forms.UserWorkoutFormObject;
import com.jallafen.android.common.views.dialogviews.WorkoutTimePicker;
import com.lorretor.android.powerinflater.bundle.PIArg;
import com.lorretor.android.powerinflater.menuitem.PIMenuMethod;
import com.lorretor.android.powerinflater.view.PIMethod;
import com.lorretor.android.powerinflater.view.PIView;
import com.lorretor.android.powerinflater.view.PowerInflater;
import com.google.android.gms.tagmanager.DataLayer;
import com.google.android.gms.tagmanager.TagManager;

import java.util.Collections;
import java.util.List;

import org.joda.time.LocalDate;

/**
 * Edits the name, date and order of the workout being logged and removes blocks. The edits go into
 * a copy of the form; Done hands the copy to the log screen (the fragment tagged tag_log_workout),
 * which takes it over and closes this screen. Back leaves the log screen's form as it was.
 */
public class LogWorkoutEditFragment extends AppFragment {
    private static final String TAG = "LogWorkoutEditFragment";

    /**
     * Implemented by the fragment tagged tag_log_workout, which is cast to this type on Done. A
     * fragment under that tag that does not implement it makes the cast throw ClassCastException.
     */
    public interface EditWorkoutDelegate {
        void workoutDidChange(UserWorkoutFormObject workoutForm);
    }

    @PIArg
    private UserWorkoutFormObject workoutForm;

    @PIView
    private EditText nameInput;
    @PIView
    private TextView dateTextView;
    /** The day picker inside workoutTimePicker. */
    @PIView
    private NumberPicker dateMonthPicker;
    @PIView
    private LinearLayout blocksContainer;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        setLoadArgs(true);
        super.onCreate(savedInstanceState);

        // The argument is replaced before any view is set up. The setup methods and every row
        // action therefore read and change only the clone.
        workoutForm = workoutForm.clone();

        mLayout = R.layout.fragment_log_workout_edit;
        mTitle = getString(R.string.log_workout_edit_title);
    }

    @Override
    public void onResume() {
        super.onResume();
        showBackCaret();
        getMainActivity().hideBottomBar();

        TagManager.getInstance(getContext()).getDataLayer().pushEvent(
                "screenView",
                DataLayer.mapOf("screenName", TAG)
        );
        Crashlytics.log(TAG);
    }

    @Override
    public void actionBarForFragment(boolean menuOpen) {
        super.actionBarForFragment(menuOpen);
        if (!menuOpen) {
            showBackCaret();
            getMainActivity().hideBottomBar();
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // With the drawer open, no items are added, so Done can't be pressed.
        if (getMainActivity().isDrawerOpen()) {
            return;
        }

        // Done is the only item. Leaving any other way never calls workoutDidChange.
        menu.add(Menu.NONE, R.id.done, 0, getString(R.string.done)).setIcon(R.drawable.ic_white_check)
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT);

        PowerInflater.setNativeOnMenuItemClicks(this, getActivity(), menu);
    }

    @PIMenuMethod
    private void onMenuItemClickDone() {
        // The name is read from the input only here. Text typed into nameInput reaches the form
        // only when Done is pressed.
        workoutForm.setName(nameInput.getText().toString());

        // The log screen pops this screen itself.
        EditWorkoutDelegate delegate = (EditWorkoutDelegate) getFragmentManager()
                .findFragmentByTag(getString(R.string.tag_log_workout));
        // If no fragment is tagged tag_log_workout, nothing is handed over and this screen stays
        // open.
        if (delegate != null) {
            delegate.workoutDidChange(workoutForm);
        }
    }

    @PIMethod
    private void setupNameInput(EditText nameInput) {
        nameInput.setText(workoutForm.getName());
    }

    /**
     * The picker covers the days of the current year and starts at now; it is turned to the
     * workout's day, and a change of day becomes the workout's date. The form keeps no time of day.
     */
    @PIMethod
    private void setupWorkoutTimePicker(WorkoutTimePicker workoutTimePicker) {
        // The day of the year starts the picker on the workout's day. The hour, minute and AM/PM
        // are passed back unchanged from the picker's own values.
        int dayOfYear = workoutForm.getWorkoutDate().getDayOfYear();
        workoutTimePicker.init(dayOfYear, workoutTimePicker.getHour(), workoutTimePicker.getMinute(),
                workoutTimePicker.getAMPM(), new WorkoutTimePicker.OnDateTimeChangedListener() {
                    @Override
                    public void onDateTimeChanged(WorkoutTimePicker view, int dayInYear, int hour, int minute) {
                        workoutForm.setWorkoutDate(LocalDate.now().withDayOfYear(dayInYear));
                        updateDateUi();
                    }
                });
        // Sets the day column directly to the same day of the year that was passed to init.
        dateMonthPicker.setValue(dayOfYear);
        updateDateUi();
    }

    @PIMethod
    private void setupBlocksContainer(LinearLayout blocksContainer) {
        updateBlocksUi();
    }

    private void updateDateUi() {
        // Formats the date with the Joda pattern "EEE, MMM d, yyyy": abbreviated weekday and month
        // names, an unpadded day, and a four-digit year. The result is placed into the
        // log_workout_edit_date string.
        dateTextView.setText(getString(R.string.log_workout_edit_date,
                workoutForm.getWorkoutDate().toString("EEE, MMM d, yyyy")));
    }

    /**
     * One row per block (move up or down, remove) followed by one row per exercise of the block
     * (move up or down within the block). Rebuilt after every change.
     */
    private void updateBlocksUi() {
        // All rows are dropped first, so a rebuild never leaves stale rows with old indices.
        blocksContainer.removeAllViews();
        final List<UserWorkoutBlockForm> blocks = workoutForm.getBlocks();
        for (int b = 0; b < blocks.size(); b++) {
            final int blockIndex = b;
            UserWorkoutBlockForm blockForm = blocks.get(b);

            // The label takes the one-based block number. The second block (b = 1) passes 2 and,
            // with summary S, gets ": S" appended. An empty summary adds nothing.
            String label = getString(R.string.log_workout_edit_block, b + 1);
            if (blockForm.blockSummary().length() > 0) {
                label += ": " + blockForm.blockSummary();
            }
            // With three blocks, block 0 has up disabled, block 2 has down disabled, and block 1
            // has both enabled. A single block has both disabled.
            View blockRow = addRow(label, b > 0, b < blocks.size() - 1);
            blockRow.setBackgroundResource(R.color.cell_normal_medium_background_color);
            ((TextView) blockRow.findViewById(R.id.rowTextView)).setTypeface(null, Typeface.BOLD);
            blockRow.findViewById(R.id.upButton).setOnClickListener(new RowAction() {
                @Override
                void run() {
                    // The first row's up button is disabled, and a disabled view does not deliver
                    // clicks. So blockIndex - 1 is at least 0 here.
                    Collections.swap(blocks, blockIndex, blockIndex - 1);
                }
            });
            blockRow.findViewById(R.id.downButton).setOnClickListener(new RowAction() {
                @Override
                void run() {
                    // The last row's down button is disabled, so blockIndex + 1 stays inside the
                    // list.
                    Collections.swap(blocks, blockIndex, blockIndex + 1);
                }
            });
            blockRow.findViewById(R.id.removeButton).setOnClickListener(new RowAction() {
                @Override
                void run() {
                    // Removing shifts every later block down by one. The rebuild that follows
                    // gives those rows their new indices.
                    blocks.remove(blockIndex);
                }
            });

            final List<UserWorkoutBlockExerciseForm> exercises = blockForm.getExercises();
            for (int e = 0; e < exercises.size(); e++) {
                final int exerciseIndex = e;
                View exerciseRow = addRow(exercises.get(e).getName(), e > 0, e < exercises.size() - 1);
                // Exercises can't be removed here. INVISIBLE, unlike GONE, keeps the button's
                // space, so exercise rows line up with block rows.
                exerciseRow.findViewById(R.id.removeButton).setVisibility(View.INVISIBLE);
                exerciseRow.findViewById(R.id.upButton).setOnClickListener(new RowAction() {
                    @Override
                    void run() {
                        // Exercises swap only within their own block's list. The first exercise
                        // row has up disabled, so index - 1 is never negative.
                        Collections.swap(exercises, exerciseIndex, exerciseIndex - 1);
                    }
                });
                exerciseRow.findViewById(R.id.downButton).setOnClickListener(new RowAction() {
                    @Override
                    void run() {
                        Collections.swap(exercises, exerciseIndex, exerciseIndex + 1);
                    }
                });
            }
        }
    }

    private View addRow(String text, boolean canMoveUp, boolean canMoveDown) {
        // Inflating against blocksContainer without attaching gives the row the container's layout
        // params. addView then attaches it once.
        View row = LayoutInflater.from(getActivity()).inflate(R.layout.view_log_workout_edit_row, blocksContainer, false);
        ((TextView) row.findViewById(R.id.rowTextView)).setText(text);
        row.findViewById(R.id.upButton).setEnabled(canMoveUp);
        row.findViewById(R.id.downButton).setEnabled(canMoveDown);
        blocksContainer.addView(row);
        return row;
    }

    /**
     * Changes the form, then shows the rows anew.
     */
    private abstract class RowAction implements View.OnClickListener {
        /**
         * Changes the clone's lists using the indices captured when the row was built.
         */
        abstract void run();

        @Override
        public void onClick(View view) {
            run();
            // Rebuilding after every change keeps each row's captured index and enabled buttons in
            // step with the list just changed.
            updateBlocksUi();
        }
    }
}
