/*
 * Loads one logged workout by userWorkoutId and then every exercise it names. When all have
 * arrived, it shows the workout's name, summary, stats, mood, favorite mark, gym, buddies, notes
 * and one row per exercise. The request starts in onCreate, and updateUi runs both from
 * onViewCreated and when the data arrives; it draws nothing until both the workout and the view
 * exist. The gym, buddies and notes pickers call setGym, setTaggedUsers or setWorkoutNotes. Each
 * of these changes the held UserWorkout and sends the whole workout, built together with the
 * loaded exercises, then redraws from what the server returns.
 */
package com.jallafen.android.common.fragments.workouts;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.activeandroid.interfaces.CollectionReceiver;
import com.crashlytics.android.Crashlytics;
import com.jallafen.android.common.R;
import com.jallafen.android.common.adapters.users.TaggedUsersImageAdapter;
import com.jallafen.android.common.fragments.AppFragment;
import com.jallafen.android.common.models.Exercise;
import com.jallafen.android.common.models.UserWorkout;
import com.jallafen.android.common.models.UserWorkoutBlock;
import com.jallafen.android.common.models.UserWorkoutBlockExercise;
import com.jallafen.android.common.objects.forms.UserWorkoutFormObject;
import com.jallafen.android.common.objects.search.UserObject;
import com.jallafen.android.common.services.Api;
import com.jallafen.android.common.views.user.UserWorkoutStatsView;
import com.lorretor.android.powerinflater.bundle.PIArg;
import com.lorretor.android.powerinflater.view.PIMethod;
import com.lorretor.android.powerinflater.view.PIView;
import com.lorretor.android.powerinflater.view.PowerInflater;
import com.lorretor.android.util.StringUtils;
import com.lorretor.android.util.ViewUtils;
import com.google.android.gms.tagmanager.DataLayer;
import com.google.android.gms.tagmanager.TagManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jdeferred.AlwaysCallback;
import org.jdeferred.DoneCallback;
import org.jdeferred.FailCallback;
import org.jdeferred.Promise;
import org.jdeferred.impl.DefaultDeferredManager;
import org.jdeferred.multiple.MultipleResults;
import org.jdeferred.multiple.OneResult;

/**
 * A logged workout: stats, gym, workout buddies, notes, mood and its exercises with their sets.
 * Gym, buddies and notes open their pickers, which hand the choice back through setGym,
 * setTaggedUsers and setWorkoutNotes; each is saved to the workout at once. Edit opens the log
 * screen on this workout.
 */
public class UserWorkoutFragment extends AppFragment {
    private static final String TAG = "UserWorkoutFragment";

    @PIArg
    private Long userWorkoutId;

    @PIView
    private TextView workoutName;
    @PIView
    private TextView workoutSummary;
    @PIView
    private UserWorkoutStatsView userStatsView;
    @PIView
    private TextView workoutMood;
    @PIView
    private TextView workoutFavorite;
    @PIView
    private TextView gymText;
    @PIView
    private TextView buddiesText;
    @PIView
    private TextView notesText;
    @PIView
    private LinearLayout exercisesContainer;

    private UserWorkout userWorkout;

    /**
     * The workout's exercises, needed to turn the workout into the form that is saved.
     */
    private List<Exercise> exercises;

    /**
     * The workout model has no body weight, so the last one entered here goes with each save.
     */
    private long bodyWeight;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        setLoadArgs(true);
        super.onCreate(savedInstanceState);

        mTitle = getString(R.string.workout_details);
        mLayout = R.layout.fragment_user_workout;

        // Started before any view exists. The response may come before or after onViewCreated,
        // which is why both places call updateUi.
        requestUserWorkout();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        updateUi();
    }

    @Override
    public void onResume() {
        super.onResume();
        showBackCaret();
        getMainActivity().hideBottomBar();

        TagManager.getInstance(getContext()).getDataLayer()
                .pushEvent("screenView", DataLayer.mapOf("screenName", TAG));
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

        // Edit stays disabled until the exercises have loaded. showUserWorkout invalidates the
        // menu so that this runs again with exercises set.
        menu.add(Menu.NONE, R.id.edit, Menu.NONE, getString(R.string.edit))
                .setIcon(R.drawable.ic_wrench)
                .setEnabled(exercises != null)
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT);

        PowerInflater.setNativeOnMenuItemClicks(this, getActivity(), menu);
    }

    //------------------//
    // Loading          //
    //------------------//

    private void requestUserWorkout() {
        setShowLoad(true);
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("all_fields", true);

        // PriorityFresh is used for the workout itself, while each exercise is fetched with XOR.
        UserWorkout.show(userWorkoutId, params, Api.HTTPCachePolicy.PriorityFresh)
                .done(new DoneCallback<Api.ApiResponse<UserWorkout>>() {
                    @Override
                    public void onDone(Api.ApiResponse<UserWorkout> response) {
                        // The loading indicator stays on here. It is turned off only when the
                        // exercises have arrived or failed.
                        requestExercises(response.getResult());
                    }
                })
                .fail(new FailCallback() {
                    @Override
                    public void onFail(Object response) {
                        // Concatenating with "" turns a null response into the text "null" instead
                        // of throwing.
                        Log.e(TAG, "" + response);
                        setShowLoad(false);
                        // The dialog is skipped when getMainActivity returns null at the time of
                        // the callback.
                        if (getMainActivity() != null) {
                            getMainActivity().getDialogModule().makeDialog(getString(R.string.generic_network_error),
                                    getString(R.string.alert_error), null);
                        }
                    }
                });
    }

    /**
     * The workout is shown once its exercises are in as well.
     */
    private void requestExercises(final UserWorkout workout) {
        List<Long> exerciseIds = workout.allExerciseIds();
        // A workout without exercises is shown at once with an empty list, and no exercise request
        // is made.
        if (exerciseIds.isEmpty()) {
            showUserWorkout(workout, new ArrayList<Exercise>());
            return;
        }

        List<Promise> promises = new ArrayList<Promise>();
        for (Long exerciseId : exerciseIds) {
            // One request per id in the order allExerciseIds gives. An id listed twice is
            // requested twice.
            promises.add(Exercise.show(exerciseId, null, Api.HTTPCachePolicy.XOR));
        }
        // jdeferred's when resolves only after every promise resolves and fails as soon as any one
        // fails. The exercises are therefore shown all together or not at all.
        new DefaultDeferredManager().when(promises.toArray(new Promise[promises.size()]))
                .done(new DoneCallback<MultipleResults>() {
                    @Override
                    public void onDone(MultipleResults results) {
                        List<Exercise> loaded = new ArrayList<Exercise>();
                        for (OneResult oneResult : results) {
                            // Each OneResult holds the ApiResponse of one Exercise.show call. The
                            // unchecked cast relies on every promise here being such a call.
                            Api.ApiResponse<Exercise> response = (Api.ApiResponse<Exercise>) oneResult.getResult();
                            loaded.add(response.getResult());
                        }
                        showUserWorkout(workout, loaded);
                    }
                })
                .fail(new FailCallback() {
                    @Override
                    public void onFail(Object response) {
                        Log.e(TAG, "" + response);
                        // Only the indicator is turned off. No dialog appears, userWorkout stays
                        // null, updateUi draws nothing, and Edit stays disabled.
                        setShowLoad(false);
                    }
                });
    }

    private void showUserWorkout(UserWorkout workout, List<Exercise> workoutExercises) {
        setShowLoad(false);
        userWorkout = workout;
        exercises = workoutExercises;

        setShowShare(true);
        // The shared text is the workout name, a line break, then the workout's link.
        mShareText = userWorkout.getName() + "\n" + userWorkout.getLink();
        supportInvalidateOptionsMenu();

        updateUi();
    }

    private void updateUi() {
        // Returns until both the workout has loaded and the view exists. Whichever of the two
        // comes second draws the screen.
        if (userWorkout == null || getView() == null) {
            return;
        }

        workoutName.setText(userWorkout.getName());
        workoutSummary.setText(userWorkout.workoutSummary());
        userStatsView.setStats(userWorkout);

        workoutMood.setText(userWorkout.moodName());
        // The mood line is shown only when moodName is not null.
        ViewUtils.setViewVisibilityWithCondition(userWorkout.moodName() != null, workoutMood);
        ViewUtils.setViewVisibilityWithCondition(userWorkout.getFavorite(), workoutFavorite);

        gymText.setText(userWorkout.getGym() != null ? userWorkout.getGym().getName() : getString(R.string.workout_no_gym));
        notesText.setText(StringUtils.stringNotNullOrEmpty(userWorkout.getNotes()) ? userWorkout.getNotes() : getString(R.string.workout_no_notes));

        // The no-buddies text stays unless the receiver gets at least one user. For example, users
        // with slugs a and b show "a, b".
        buddiesText.setText(getString(R.string.workout_no_buddies));
        if (!userWorkout.getBuddys().isEmpty()) {
            new TaggedUsersImageAdapter(userWorkout.getBuddys(), new CollectionReceiver<UserObject>() {
                @Override
                public void onCollectionReceived(List<UserObject> users) {
                    List<String> names = new ArrayList<String>();
                    for (UserObject user : users) {
                        names.add(user.getSlug());
                    }
                    // The receiver checks buddiesText for null before setting it.
                    if (buddiesText != null && !names.isEmpty()) {
                        buddiesText.setText(StringUtils.join(names, ", "));
                    }
                }
            }, null);
        }

        // One row per exercise under its block's summary, when the block has one.
        exercisesContainer.removeAllViews();
        LayoutInflater inflater = LayoutInflater.from(getActivity());
        for (UserWorkoutBlock block : userWorkout.getBlocks()) {
            // A block gets a header row only when its summary is not empty. Its exercises follow
            // as two-line rows of name and exercise summary.
            if (block.blockSummary().length() > 0) {
                TextView blockView = (TextView) inflater.inflate(android.R.layout.simple_list_item_1, exercisesContainer, false);
                blockView.setText(block.blockSummary());
                exercisesContainer.addView(blockView);
            }
            for (UserWorkoutBlockExercise exercise : block.getExercises()) {
                View row = inflater.inflate(android.R.layout.simple_list_item_2, exercisesContainer, false);
                ((TextView) row.findViewById(android.R.id.text1)).setText(exercise.getName());
                ((TextView) row.findViewById(android.R.id.text2)).setText(exercise.exerciseSummary());
                exercisesContainer.addView(row);
            }
        }
    }

    //------------------------//
    // Callbacks and Handlers //
    //------------------------//

    @PIMethod
    private void onClickGymRow() {
        // Taps before the workout has loaded are ignored. The same holds for buddies, notes and
        // Edit below.
        if (userWorkout == null) {
            return;
        }
        Bundle args = new Bundle();
        args.putSerializable("gym", userWorkout.getGym());
        replaceFragment(SelectGymFragment.class, args, true, getString(R.string.tag_gym));
    }

    @PIMethod
    private void onClickBuddiesRow() {
        if (userWorkout == null) {
            return;
        }
        Bundle args = new Bundle();
        // The buddy ids are copied into an ArrayList, which putSerializable can carry.
        args.putSerializable("users", new ArrayList<Long>(userWorkout.getBuddys()));
        replaceFragment(TagUsersFragment.class, args, true, getString(R.string.tag_tag_users));
    }

    @PIMethod
    private void onClickNotesRow() {
        if (userWorkout == null) {
            return;
        }
        Bundle args = new Bundle();
        args.putBoolean("workout", true);
        args.putSerializable("userWorkout", userWorkout);
        replaceFragment(NotesFragment.class, args, true, getString(R.string.tag_notes));
    }

    @PIMethod
    private void onMenuItemClickEdit() {
        if (userWorkout == null) {
            return;
        }
        // Without a date the log screen edits this same workout.
        Bundle args = new Bundle();
        args.putLong("userId", userWorkout.getUserId());
        args.putLong("userWorkoutId", userWorkout.getUserWorkoutId());
        replaceFragment(LogWorkoutFragment.class, args, true, getString(R.string.tag_log_workout));
    }

    //------------------------//
    // Results of the pickers //
    //------------------------//

    public void setGym(long gymId) {
        // Each picker result changes the held model and saves at once. The new gym is shown only
        // after the server answers.
        userWorkout.setGymId(gymId);
        saveUserWorkout();
    }

    public void setTaggedUsers(ArrayList<UserObject> users) {
        ArrayList<Long> buddys = new ArrayList<Long>();
        for (UserObject user : users) {
            // Only each user's id is kept as a buddy.
            buddys.add(Long.valueOf(user.getId()));
        }
        userWorkout.setBuddys(buddys);
        saveUserWorkout();
    }

    public void setWorkoutNotes(long bodyWeight, String notes) {
        // Kept in the field, so every later save in this fragment, including gym and buddy
        // changes, sends this body weight.
        this.bodyWeight = bodyWeight;
        userWorkout.setNotes(notes);
        saveUserWorkout();
    }

    /**
     * Sends the whole workout, as the log screen does, and shows what the server then holds.
     */
    private void saveUserWorkout() {
        // The form is built from the current model and the exercises loaded with it. bodyWeight is
        // 0 until setWorkoutNotes has run.
        UserWorkoutFormObject form = new UserWorkoutFormObject(userWorkout, exercises);
        form.setBodyWeight(bodyWeight);

        setShowLoad(true);
        UserWorkout.update(userWorkout.getUserWorkoutId(), form.getSubmissionJson())
                .done(new DoneCallback<Api.ApiResponse<UserWorkout>>() {
                    @Override
                    public void onDone(Api.ApiResponse<UserWorkout> response) {
                        // The server's copy replaces the local model, so the next save starts from
                        // what the server holds.
                        userWorkout = response.getResult();
                        updateUi();
                    }
                })
                .fail(new FailCallback() {
                    @Override
                    public void onFail(Object response) {
                        Log.e(TAG, "" + response);
                        // A failed save leaves the local model with the change already applied,
                        // while the screen still shows the previous values.
                        if (getMainActivity() != null) {
                            getMainActivity().getDialogModule().makeDialog(getString(R.string.updating_workout_failed),
                                    getString(R.string.update_failure_title), null);
                        }
                    }
                })
                .always(new AlwaysCallback() {
                    @Override
                    public void onAlways(Promise.State state, Object resolved, Object rejected) {
                        // Runs after either success or failure, so the loading indicator never
                        // stays on after a save.
                        setShowLoad(false);
                    }
                });
    }
}
