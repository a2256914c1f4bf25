package com.jallafen.android.common.formstrategies;

import com.jallafen.android.common.caches.UserInfoCache;
import com.jallafen.android.common.objects.forms.UserWorkoutBlockExerciseForm;
import com.jallafen.android.common.objects.forms.UserWorkoutBlockExerciseSetForm;

/**
 * Calories burnt by an exercise: its MET (by difficulty level) times the user's body weight in kg
 * times the hours spent on its sets. 0 while no body weight is known.
 */
public class CalorieStrategy {

    private static final double KG_PER_LB = 0.45359237;

    /**
     * MET of the difficulty levels 1 (beginner), 2 (intermediate) and 3 (advanced).
     */
    private static final double[] METS = {3.5, 5.0, 8.0};

    /**
     * A set lasts its time, or its reps times the exercise's average rep time.
     */
    public static int getCaloriesForExerciseForm(UserWorkoutBlockExerciseForm form) {
        double weightLbs = UserInfoCache.isLoggedIn() ? UserInfoCache.getSharedInstance().getData().getWeight() : 0;

        Long difficulty = form.getDifficultyLevelId();
        int level = difficulty == null ? 1 : (int) Math.max(1, Math.min(METS.length, difficulty));
        int repTime = form.getExerciseAverageRepTime() == null ? 0 : form.getExerciseAverageRepTime();

        double seconds = 0;
        for (UserWorkoutBlockExerciseSetForm setForm : form.getSetForms()) {
            if (setForm.getFields().contains("time") && setForm.getTime() > 0) {
                seconds += setForm.getTime();
            } else if (setForm.getFields().contains("reps")) {
                seconds += setForm.getRepNumber() * repTime;
            }
        }

        return (int) Math.round(METS[level - 1] * weightLbs * KG_PER_LB * seconds / 3600);
    }
}
