/*
 * Edits notes and, for a workout, body weight. Which object receives the edit is decided by the
 * arguments: a workout form, a saved user workout, or an exercise form, checked in that order. The
 * setup methods prefill the fields from that object or from the cached user weight, then attach
 * watchers that mark the screen as changed. Done writes the values back, to the open
 * workout-details fragment when one is found and otherwise into the form, then clears the flag and
 * goes back. Back with unsaved edits asks whether to save, discard or cancel.
 */
package com.jallafen.android.common.fragments.workouts;

import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.crashlytics.android.Crashlytics;
import com.jallafen.android.common.R;
import com.jallafen.android.common.caches.UserInfoCache;
import com.jallafen.android.common.fragments.AppFragment;
import com.jallafen.android.common.models.UserWorkout;
import com.jallafen.android.common.objects.forms.UserWorkoutBlockExerciseForm;
import com.jallafen.android.common.objects.forms.UserWorkoutFormObject;
import com.jallafen.android.common.utils.DecimalDigitsInputFilter;
import com.jallafen.android.common.utils.UnitsWrapper;
import com.jallafen.android.common.views.DSEditText;
import com.lorretor.android.powerinflater.bundle.PIArg;
import com.lorretor.android.powerinflater.menuitem.PIMenuMethod;
import com.lorretor.android.powerinflater.view.PIMethod;
import com.lorretor.android.powerinflater.view.PIView;
import com.lorretor.android.powerinflater.view.PowerInflater;
import com.lorretor.android.util.StringUtils;
import com.lorretor.android.util.ViewUtils;
import com.lorretor.android.widgets.TypefacedTextView;
import com.google.android.gms.tagmanager.DataLayer;
import com.google.android.gms.tagmanager.TagManager;

import org.apache.commons.lang3.math.NumberUtils;

public class NotesFragment extends AppFragment {
    private static final String TAG = "NotesFragment";

    /**
     * Chooses the title and explanatory text, and shows the weight container only when true.
     */
    @PIArg(argName = "workout")
    private boolean isWorkout = false;

    @PIArg(argName = "WorkoutForm")
    private UserWorkoutFormObject mWorkoutForm;

    @PIArg
    private UserWorkoutBlockExerciseForm mExerciseForm;

    @PIArg(argName = "userWorkout")
    private UserWorkout userWorkout;

    @PIView
    private DSEditText lbsInput;
    @PIView
    private View notesDivider;
    @PIView
    private EditText notesInput;

    /**
     * Set by either text watcher and cleared before leaving, so onBackPressed knows whether to
     * prompt.
     */
    private boolean isChanged = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        setLoadArgs(true);
        super.onCreate(savedInstanceState);

        // isWorkout is read only after super.onCreate has run.
        mTitle = getString((isWorkout) ? R.string.workout_notes : R.string.exercise_notes);
        mLayout = R.layout.fragment_notes;
    }

    @Override
    public void onResume() {
        super.onResume();
        showBackCaret();
        getMainActivity().hideBottomBar();

        TagManager tagManager = TagManager.getInstance(this.getContext());

        tagManager.getDataLayer()
                .pushEvent("screenView", DataLayer.mapOf("screenName", TAG));

        Crashlytics.log(TAG);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        if (getMainActivity().isDrawerOpen()) { return; }

        // The Done item is always shown in the bar with its text.
        menu.add(0, R.id.done, 0, getString(R.string.done)).setIcon(R.drawable.ic_white_check)
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT);

        PowerInflater.setNativeOnMenuItemClicks(this, getActivity(), menu);
    }

    /**
     * A workout form sends notes and weight to the open details fragment, or stores them in the
     * form when none is found. A saved workout only reaches the details fragment, so if none is
     * found nothing is written. An exercise form gets notes only.
     */
    @PIMenuMethod
    private void onMenuItemClickDone() {
        String notes = notesInput.getText().toString();
        UserWorkoutFragment userWorkoutFragment;
        if(mWorkoutForm != null) {
            long bodyWeight = 0;
            if(!StringUtils.stringNullOrEmpty(lbsInput.getInputText())) {
                // Any fraction is truncated: "72.9" becomes 72. An empty field or a lone "." gives 0.
                bodyWeight = (long) NumberUtils.toDouble(lbsInput.getInputText(), 0);
            }
            if((userWorkoutFragment = (UserWorkoutFragment) getFragmentManager().findFragmentByTag(getString(R.string.tag_workout_details))) != null){
                userWorkoutFragment.setWorkoutNotes(bodyWeight,notes);
            }else {
                mWorkoutForm.setNotes(notes);
                mWorkoutForm.setBodyWeight(bodyWeight);
            }
        } else if(userWorkout != null) {
            long bodyWeight = 0;
            if (!StringUtils.stringNullOrEmpty(lbsInput.getInputText()))
                bodyWeight = (long) NumberUtils.toDouble(lbsInput.getInputText(), 0);
            if ((userWorkoutFragment = (UserWorkoutFragment) getFragmentManager().findFragmentByTag(getString(R.string.tag_workout_details))) != null)
                userWorkoutFragment.setWorkoutNotes(bodyWeight, notes);
        } else if (mExerciseForm != null)
            mExerciseForm.setNotes(notes);

        // Cleared first, so a back press reaching this fragment's onBackPressed does not ask about
        // unsaved changes again.
        isChanged = false;
        getMainActivity().onBackPressed();
    }

    @Override
    public void actionBarForFragment(boolean menuOpen){
        super.actionBarForFragment(menuOpen);
        // When the menu closes, the back caret and hidden bottom bar are applied again.
        if(!menuOpen){
            showBackCaret();
            getMainActivity().hideBottomBar();
        }
    }

    @PIMethod
    private void setupWeightContainer(LinearLayout container){
        ViewUtils.setViewVisibilityWithCondition(isWorkout, container);
    }

    @PIMethod(id = R.id.lbsInput)
    private void setupWeight(DSEditText lbsInput){
        notesDivider.setVisibility(View.VISIBLE);
        if(mWorkoutForm != null) {
            // A body weight of 0 counts as unset, so the cached user weight is shown instead; the
            // int cast drops any fraction left after roundDecimal.
            if(mWorkoutForm.getBodyWeight() == 0.0)
                lbsInput.setInputText(""+(int)UnitsWrapper.roundDecimal(UserInfoCache.getSharedInstance().getData().getWeight()));
            else
                lbsInput.setInputText("" + (int) UnitsWrapper.roundDecimal(mWorkoutForm.getBodyWeight()));
            lbsInput.setLabel(UnitsWrapper.getWeightUnitsString());
            lbsInput.getLabel().setTextSize(18);
            lbsInput.setHint("");
        } else if(userWorkout != null){
            // A saved workout always prefills with the cached profile weight.
            lbsInput.setInputText("" + (int) UnitsWrapper.roundDecimal(UserInfoCache.getSharedInstance().getData().getWeight()));
        }
        // The watcher is added after the prefill, so filling the field does not mark the screen as
        // changed.
        lbsInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                isChanged = true;
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        // setFilters replaces any filters already on the inner edit field.
        lbsInput.getInputEditText().setFilters(new InputFilter[]{new DecimalDigitsInputFilter(3, 1)});
    }

    @PIMethod(id = R.id.notesTextDisplay)
    private void setupTextDisplay(TypefacedTextView notesTextDisplay){
        if(!isWorkout){
            notesTextDisplay.setText(getString(R.string.generalExerciseNotes));
        } else {
            notesTextDisplay.setText(getString(R.string.generalWorkoutNotes));
        }
    }

    @PIMethod(id = R.id.notesInput)
    private void setupNotes(EditText notesInput){
        // The first source with non-empty notes wins, in the same order Done uses.
        if(mWorkoutForm != null && StringUtils.stringNotNullOrEmpty(mWorkoutForm.getNotes())) {
            notesInput.setText(mWorkoutForm.getNotes());
        } else if(userWorkout != null && StringUtils.stringNotNullOrEmpty(userWorkout.getNotes())){
            notesInput.setText(userWorkout.getNotes());
        } else if (mExerciseForm != null && StringUtils.stringNotNullOrEmpty(mExerciseForm.getNotes())) {
            notesInput.setText(mExerciseForm.getNotes());
        }
        notesInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                isChanged = true;
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
    }

    @Override
    public boolean onBackPressed() {
        // Yes saves through the Done handler, No discards and goes back, and Cancel has no
        // listener, so it only closes the dialog. Both handlers clear the flag so the back
        // navigation that follows does not prompt again, and returning true consumes this back
        // press.
        if(isChanged){
            getMainActivity().getDialogModule().makeQuestion(getString(R.string.alert_unfinished_changes),
                    getString(R.string.alert_unfinished_title),
                    getString(R.string.yes),
                    getString(R.string.no),
                    getString(R.string.cancel),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            isChanged = false;
                            onMenuItemClickDone();
                        }
                    }, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            isChanged = false;
                            getMainActivity().onBackPressed();
                        }
                    }, null);
            return true;
        }
        return super.onBackPressed();
    }
}
