package com.jallafen.android.common.formstrategies;

import com.jallafen.android.common.objects.forms.UserWorkoutBlockExerciseForm;

/**
 * The one-line description of an exercise's suggested sets.
 */
public class UserWorkoutExerciseDescriptionStrategy {

    /**
     * E.g. "3 sets: 10 x 95 lbs, 10 x 95 lbs, 8-12 x 100 lbs", or "No Suggestions".
     */
    public static String suggestionSummary(UserWorkoutBlockExerciseForm form) {
        return form.suggestionSummary();
    }
}
