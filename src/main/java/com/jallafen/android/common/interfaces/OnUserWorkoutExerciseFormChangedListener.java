/*
 * Callback invoked with the user workout exercise form after it changes.
 */
package com.jallafen.android.common.interfaces;

import com.jallafen.android.common.objects.forms.UserWorkoutExerciseForm;

public interface OnUserWorkoutExerciseFormChangedListener {
    void onUserWorkoutExerciseFormChanged(UserWorkoutExerciseForm form);
}
