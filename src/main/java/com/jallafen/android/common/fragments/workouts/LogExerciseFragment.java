package com.jallafen.android.common.fragments.workouts;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;

import com.crashlytics.android.Crashlytics;
import com.jallafen.android.common.R;
import com.jallafen.android.common.adapters.ScreenDataSourceAdapter;
import com.jallafen.android.common.fragments.AppFragment;
import com.jallafen.android.common.models.Exercise;
import com.jallafen.android.common.models.Favorite;
import com.jallafen.android.common.objects.forms.UserWorkoutBlockExerciseForm;
import com.jallafen.android.common.objects.forms.UserWorkoutBlockForm;
import com.jallafen.android.common.objects.forms.UserWorkoutFormObject;
import com.jallafen.android.common.views.log.LogExerciseView;
import com.jallafen.android.common.views.log.LogWorkoutHeaderView;
import com.lorretor.android.powerinflater.bundle.PIArg;
import com.lorretor.android.powerinflater.menuitem.PIMenuMethod;
import com.lorretor.android.powerinflater.view.PIView;
import com.lorretor.android.powerinflater.view.PowerInflater;
import com.google.android.gms.tagmanager.DataLayer;
import com.google.android.gms.tagmanager.TagManager;

import java.util.HashMap;
import java.util.Map;

/**
 * Logs the sets of one exercise of the workout being logged, under the same header (stats and
 * timers) as the log screen. The forms are the log screen's own objects, so whatever is entered
 * here shows there without passing anything back.
 */
public class LogExerciseFragment extends AppFragment implements ScreenDataSourceAdapter.SelectionDelegate {
    private static final String TAG = "LogExerciseFragment";

    @PIArg
    private Long userId;
    @PIArg
    private UserWorkoutFormObject workoutForm;
    @PIArg
    private UserWorkoutBlockExerciseForm exerciseForm;
    @PIArg
    private HashMap<Long, Exercise> exercises;
    @PIArg
    private HashMap<Long, Favorite> favorites;

    @PIView
    private LogWorkoutHeaderView logWorkoutHeaderView;
    @PIView
    private LogExerciseView logExerciseView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        setLoadArgs(true);
        super.onCreate(savedInstanceState);

        // Opening an exercise starts it: from now on the log screen reports its completion.
        exerciseForm.setDidStartExercise(true);

        mLayout = R.layout.fragment_log_exercise;
        mTitle = exerciseForm.getName();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The exercise form is found by identity: its position is what the log screen parses
        // back from an alternate's "block:exercise:altId".
        Integer blockIndex = null;
        Integer exerciseIndex = null;
        UserWorkoutBlockForm blockForm = null;
        for (int b = 0; b < workoutForm.getBlocks().size(); b++) {
            UserWorkoutBlockForm block = workoutForm.getBlocks().get(b);
            for (int e = 0; e < block.getExercises().size(); e++) {
                if (block.getExercises().get(e) == exerciseForm) {
                    blockIndex = b;
                    exerciseIndex = e;
                    blockForm = block;
                }
            }
        }

        Map<String, Object> data = new HashMap<>();
        data.put("blockIndex", blockIndex);
        data.put("exerciseIndex", exerciseIndex);
        data.put("blockForm", blockForm);
        data.put("exerciseForm", exerciseForm);
        data.put("exercise", exercises.get(exerciseForm.getExerciseId()));
        logExerciseView.setSelectionDelegate(this);
        logExerciseView.setData(data);

        // Same header handling as the log screen: the header keeps the form being logged in
        // static state, so the same form only resumes the timers.
        updateStatsUi();
        if (LogWorkoutHeaderView.getWorkoutForm() != workoutForm) {
            logWorkoutHeaderView.initialize(workoutForm);
        } else {
            logWorkoutHeaderView.resume();
        }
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
        if (getMainActivity().isDrawerOpen()) {
            return;
        }

        // Edit turns into Done while the sets are being edited.
        if (isEditing()) {
            menu.add(Menu.NONE, R.id.done, 0, getString(R.string.done)).setIcon(R.drawable.ic_white_check)
                    .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
        } else {
            menu.add(Menu.NONE, R.id.edit, 0, getString(R.string.edit)).setIcon(R.drawable.ic_wrench)
                    .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
        }
        menu.add(Menu.NONE, R.id.notes, 0, getString(R.string.notes)).setIcon(R.drawable.ic_notes)
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);

        PowerInflater.setNativeOnMenuItemClicks(this, getActivity(), menu);
    }

    private boolean isEditing() {
        return logExerciseView != null && logExerciseView.getAdapter() != null && logExerciseView.getAdapter().isEditing();
    }

    @PIMenuMethod
    private void onMenuItemClickEdit() {
        logExerciseView.getAdapter().setEditing(true);
        supportInvalidateOptionsMenu();
    }

    @PIMenuMethod
    private void onMenuItemClickDone() {
        if (!logExerciseView.getAdapter().canEndEditing()) {
            getMainActivity().getDialogModule().makeDialog(
                    getString(R.string.log_exercise_fields_required),
                    getString(R.string.alert_warning), null);
            return;
        }
        logExerciseView.getAdapter().setEditing(false);
        supportInvalidateOptionsMenu();
    }

    @PIMenuMethod
    private void onMenuItemClickNotes() {
        // NotesFragment reads the exercise form under its field name.
        Bundle args = new Bundle();
        args.putSerializable("mExerciseForm", exerciseForm);
        replaceFragment(NotesFragment.class, args, true,
                getString(R.string.tag_notes));
    }

    @Override
    public void selected(String action, String type, String value) {
        if (action.equals("use") && type.equals("exercise")) {
            // The log screen swaps in the alternate, pops this screen and opens the new exercise.
            LogWorkoutFragment logWorkoutFragment = (LogWorkoutFragment) getFragmentManager()
                    .findFragmentByTag(getString(R.string.tag_log_workout));
            if (logWorkoutFragment != null) {
                logWorkoutFragment.selected(action, type, value);
            }
            return;
        }

        // A set was added or removed.
        updateStatsUi();
    }

    private void updateStatsUi() {
        workoutForm.calculateTotals();
        logWorkoutHeaderView.setStats(workoutForm);
    }
}
