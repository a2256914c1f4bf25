package com.jallafen.android.common.fragments.exercises;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;

import com.jallafen.android.common.R;
import com.jallafen.android.common.fragments.AppFragment;
import com.lorretor.android.powerinflater.bundle.PIArg;

import java.util.ArrayList;

/**
 * Entry of the exercises screens. It opens ExerciseAllFragment at once: to browse, or, with
 * browsing false, to pick exercises for the fragment tagged delegateTagName (an empty selection
 * list turns on the picker). When the user comes back here, by Back or by the picker's Done, it
 * takes itself off the back stack, so they land where they came from.
 */
public class ExerciseHomeFragment extends AppFragment {

    @PIArg
    private String delegateTagName;

    @PIArg
    private boolean browsing = true;

    private boolean exercisesOpened;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        setLoadArgs(true);
        super.onCreate(savedInstanceState);

        mLayout = R.layout.fragment_exercise_home;
    }

    @Override
    public void onResume() {
        super.onResume();

        if (exercisesOpened) {
            getFragmentManager().popBackStack(getTag(), FragmentManager.POP_BACK_STACK_INCLUSIVE);
            return;
        }
        exercisesOpened = true;

        // The picker sends its "add"/"exercises" selection straight to the delegate.
        Bundle args = new Bundle();
        args.putString("delegateTagName", delegateTagName);
        if (!browsing) {
            args.putSerializable("selectedExerciseIds", new ArrayList<Long>());
        }
        replaceFragment(ExerciseAllFragment.class, args, true, getString(R.string.tag_exercise_all));
    }
}
