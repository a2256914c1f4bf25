/*
 * Holds the editable form for one exercise in a user workout: its ordered set forms, its totals,
 * the value fields it tracks and a list of suggested sets. The three constructors that take model
 * objects all work the same way. They fill fields and defaultDistanceUnitType first, then fetch
 * suggested values for the exercise id and build the suggestions from them, so those two members
 * must be set before that call. Exercise and workout objects can be attached later through the
 * fill methods. filter and exerciseSummary read whatever has been attached or built.
 */
package com.jallafen.android.common.objects.forms;

import com.activeandroid.annotation.Ignore;
import com.activeandroid.interfaces.ObjectReceiver;
import com.activeandroid.manager.SingleDBManager;
import com.alibaba.fastjson.JSONObject;
import com.jallafen.android.common.adapters.PowerObjectViewFilterAdapter;
import com.jallafen.android.common.models.AltExercise;
import com.jallafen.android.common.models.Exercise;
import com.jallafen.android.common.models.UserWorkoutBlockExercise;
import com.jallafen.android.common.models.UserWorkoutBlockExerciseSet;
import com.jallafen.android.common.objects.AppObject;
import com.jallafen.android.common.objects.exercise.ExerciseObject;
import com.jallafen.android.common.objects.userworkouts.UserWorkoutExerciseObject;
import com.jallafen.android.common.requests.AppRequest;
import com.jallafen.android.common.responses.AppRequestCallback;
import com.jallafen.android.common.utils.BackgroundExecutor;
import com.jallafen.android.common.utils.ExerciseSuggestionUtils;
import com.lorretor.android.reflection.ReflectionUtils;
import com.lorretor.android.util.FZLog;
import com.lorretor.android.util.StringUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.math.NumberUtils;

@Ignore
public class UserWorkoutExerciseForm extends AppObject implements PowerObjectViewFilterAdapter.Filterable {
    /**
     * Rebuilt from scratch by setupSuggestions, and holds only the sets that have at least one
     * positive value.
     */
    private List<UserWorkoutBlockExerciseSetForm> suggestions = new ArrayList<>();
    /**
     * Set forms in display order; where the constructors number them, exerciseSetNum starts at 1.
     */
    private ArrayList<UserWorkoutBlockExerciseSetForm> mSetForms = new ArrayList<>();
    protected Long difficultyLevelId = 0L;
    protected Integer exerciseAverageRepTime = 0;
    private Long exerciseId;
    /**
     * Any of "reps", "weight", "time" and "distance". Each set form gets its own copy of this
     * list, so changing one set's fields leaves the others alone.
     */
    private List<String> fields;
    private String defaultDistanceUnitType;
    /**
     * Keys read here are "sets", "reps", "weights", "time" and "distance".
     */
    private Map<String, Object> suggestedDict;
    private AltExercise altExercise;

    /////// UserWorkoutBlockExercise status //////
    private boolean isSuperSet;
    private long mRest;
    private UserWorkoutBlockExercise userWorkoutBlockExercise;
    private int mCalories;
    private long mTotalPoints;
    private double mDistance;
    private String notes;

    /**
     * Marked transient, so Java serialization of the form skips it.
     */
    private transient ObjectReceiver<UserWorkoutExerciseForm> mReceiver;

    private long mTotalTime;
    private double mWeight;
    private int mReps;
    private UserWorkoutExerciseObject mUserWorkoutExercise;
    private ExerciseObject mExercise;

    public UserWorkoutExerciseForm() {
    }

    /**
     * Takes fields from the exercise's flags in a fixed order. For example, an exercise with only
     * reps and weight gives ["reps", "weight"] and one empty set numbered 1 in "miles".
     */
    public UserWorkoutExerciseForm(Exercise exercise) {

        mSetForms = new ArrayList<>();
        this.exerciseId = exercise.getExerciseId();
        this.name = exercise.getName();
        this.mReps = 0;
        this.mWeight = 0;
        this.mTotalTime = 0;
        this.mDistance = 0;
        this.difficultyLevelId = exercise.getDifficultyLevelId();
        this.exerciseAverageRepTime = exercise.getAverageRepTime();
        this.fields = new ArrayList<String>();
        this.defaultDistanceUnitType = "miles";

        if(exercise.getReps()){
            this.fields.add("reps");
        }
        if(exercise.getWeight()){
            this.fields.add("weight");
        }
        if(exercise.getTime()){
            this.fields.add("time");
        }
        if(exercise.getDistance()){
            this.fields.add("distance");
        }

        UserWorkoutBlockExerciseSetForm setForm = new UserWorkoutBlockExerciseSetForm();
        setForm.setFields(new ArrayList<String>(fields));
        setForm.setExerciseSetNum(1L);
        setForm.setCurrentDistanceUnitType(defaultDistanceUnitType);
        mSetForms.add(setForm);

        // Must come after fields and defaultDistanceUnitType are set, because setupSuggestions
        // copies both into every suggested set.
        suggestedDict = ExerciseSuggestionUtils.suggestedValues(exerciseId);
        this.setupSuggestions();
    }

    public UserWorkoutExerciseForm(UserWorkoutBlockExercise userWorkoutBlockExercise) {
        this.userWorkoutBlockExercise = userWorkoutBlockExercise;
        this.exerciseId = userWorkoutBlockExercise.getExerciseId();
        // getTotalCalories, getTotalReps and getTotalWeight are unboxed here, so each must be
        // non-null or construction throws.
        mCalories = userWorkoutBlockExercise.getTotalCalories().intValue();
        mTotalPoints = userWorkoutBlockExercise.getTotalPoints();

        // Numbers
        mReps = userWorkoutBlockExercise.getTotalReps().intValue();
        // longValue drops any fraction before widening to double, so a total of 12.5 is stored as
        // 12.0. mDistance keeps its default of 0.
        mWeight = userWorkoutBlockExercise.getTotalWeight().longValue();
        mTotalTime = userWorkoutBlockExercise.getTotalTime();

        // Names
        name = userWorkoutBlockExercise.getName();
        notes = userWorkoutBlockExercise.getNotes();
        fields = userWorkoutBlockExercise.getFields();
        mRest = userWorkoutBlockExercise.getRest();



        // Sets
        ArrayList<UserWorkoutBlockExerciseSetForm> setForms = new ArrayList<>();
        // Each stored set becomes a form with a fresh copy of fields and the exercise-level rest
        // time.
        for (UserWorkoutBlockExerciseSet set : userWorkoutBlockExercise.getSets()) {
            UserWorkoutBlockExerciseSetForm setForm = new UserWorkoutBlockExerciseSetForm(set);
            setForm.setFields(new ArrayList<String>(fields));
            setForm.setExerciseSetRestTime(mRest);
            setForms.add(setForm);
        }

        mSetForms = setForms;

        suggestedDict = ExerciseSuggestionUtils.suggestedValues(exerciseId);
        this.setupSuggestions();
    }

    public UserWorkoutExerciseForm(UserWorkoutExerciseForm userWorkoutExerciseForm) {
        // ReflectionUtils fills this form from the given one; suggestions are not rebuilt here.
        ReflectionUtils.copyObjects(this, userWorkoutExerciseForm);
    }

    // objects created from AltExercise
    // need alt exercise & exercise
    // need to fill in sets
    public UserWorkoutExerciseForm(Exercise exercise, AltExercise altExercise) {
        // this(exercise) runs the whole Exercise constructor first, including a suggestions
        // lookup. Its single default set is then thrown away when mSetForms is replaced below.
        this(exercise);

        mSetForms = new ArrayList<>();

        this.altExercise = altExercise;
        this.exerciseId = altExercise.getExerciseId();
        this.name = altExercise.getName();

        this.isSuperSet = false;

        this.fields = altExercise.getFields();

        this.defaultDistanceUnitType = altExercise.getDefaultDistanceUnitType();

        this.mRest = altExercise.getRest().intValue();

        // Each per-set list on the AltExercise needs at least getSets() entries, or get(i) throws.
        // With 3 sets, forms are numbered 1, 2 and 3 and read indexes 0 to 2.
        for (int i = 0; i < altExercise.getSets().intValue(); i++) {
            UserWorkoutBlockExerciseSetForm setForm = new UserWorkoutBlockExerciseSetForm();

            setForm.setExerciseSetNum(Long.valueOf(i + 1));
            setForm.setRepNumber(altExercise.getRepNumbers().get(i));
            setForm.setRepDisplay(altExercise.getRepStrings().get(i));
            setForm.setWeight(altExercise.getWeightNumbers().get(i));
            setForm.setDistance(altExercise.getDistanceNumbers().get(i));
            setForm.setTime(altExercise.getTimeNumbers().get(i).intValue());
            setForm.setFields(new ArrayList<String>(this.fields));
            setForm.setCurrentDistanceUnitType(defaultDistanceUnitType);
            setForm.setExerciseSetRestTime(this.mRest);
            this.mSetForms.add(setForm);
        }

        // Uses the alt-aware overload, and setupSuggestions also reads rep strings from
        // altExercise, which is already set by this point.
        suggestedDict = ExerciseSuggestionUtils.suggestedValues(exerciseId, altExercise);
        this.setupSuggestions();
    }

    /**
     * Tries the sources in a fixed order and returns the first non-null one, or -1 if none is set.
     * The mExercise branch parses its UId, which throws NumberFormatException if the UId is not
     * numeric.
     */
    public Long getExerciseId() {
        if (exerciseId != null) {
            return exerciseId;
        }

        if (mExercise != null) {
            return Long.parseLong(mExercise.getUId());
        }

        if (mUserWorkoutExercise != null) {
            return mUserWorkoutExercise.getExercise_id();
        }

        if (userWorkoutBlockExercise != null) {
            return userWorkoutBlockExercise.getExerciseId();
        }

        return -1L;
    }

    public void setObjectReceiver(ObjectReceiver<UserWorkoutExerciseForm> receiver) {
        mReceiver = receiver;
    }

    /**
     * A non-null exercise is attached at once and renames the form. On null, the error is logged
     * and exercises are requested instead. A JSONObject response is turned into mExercise on a
     * background thread and saved, but name is not updated on that path.
     */
    public void fillFormWithExerciseObject(ExerciseObject exercise) {
        if (exercise != null) {
            mExercise = exercise;
            name = exercise.getName();
        } else {
            FZLog.e("UserWorkoutExerciseForm", "Exercise Object was null for : " + getId() + " " + getName());
            AppRequest.getExercises(new AppRequestCallback() {
                @Override
                public void onResponse(final Object response) {
                    BackgroundExecutor.processOnBackground(new Runnable() {
                        @Override
                        public void run() {
                            if (response instanceof JSONObject) {
                                mExercise = new ExerciseObject((JSONObject) response);
                                SingleDBManager.getSharedInstance().addInBackground(mExercise);
                            }
                        }
                    });
                }
            });
        }
    }

    /**
     * userWorkoutExercise must be non-null. This copies notes, superset flag, name, points,
     * calories and fields, and returns false in every case.
     */
    public boolean fillFormWithUserWorkoutExerciseObject(UserWorkoutExerciseObject userWorkoutExercise, boolean findExerciseObject) {
        mUserWorkoutExercise = userWorkoutExercise;

        notes = mUserWorkoutExercise.getNotes();
        isSuperSet = userWorkoutExercise.isSuperSet();
        name = userWorkoutExercise.getName();
        mTotalPoints = userWorkoutExercise.getTotal_points();
        mCalories = userWorkoutExercise.getTotal_calories();
        fields = userWorkoutExercise.getFields();

        return false;
    }

    public ExerciseObject getExercise() {
        return mExercise;
    }

    /**
     * Returns the object attached by fillFormWithUserWorkoutExerciseObject, not the
     * userWorkoutBlockExercise field set by the constructor.
     */
    public UserWorkoutExerciseObject getUserWorkoutBlockExercise() {
        return mUserWorkoutExercise;
    }

    public String getImageUrl() {
        // Gives an empty string rather than null when no exercise is attached.
        return mExercise != null ? mExercise.getImageURL() : "";
    }

    public ArrayList<UserWorkoutBlockExerciseSetForm> getSetForms() {
        return mSetForms;
    }

    public long getTotalPoints() { return mTotalPoints; }

    public String getNotes() {
        // Notes are run through StringUtils.stringSanitize on every read, while setNotes stores
        // them as given.
        return StringUtils.stringSanitize(notes);
    }

    public int getTotalCalories() {
        return mCalories;
    }

    public double getDistance(){
        return mDistance;
    }

    public long getRest() {
        return mRest;
    }

    public boolean isSuperSet() {
        return isSuperSet;
    }

    public void setCalories(int calories) {
        mCalories = calories;
    }

    public static enum WorkoutExerciseFormCompletionStatus {
        IN_PROGRESS,
        COMPLETED,
        NOT_STARTED
    }

    /**
     * suggestedDict must be non-null, and "sets" must be an Integer or the cast throws. Reps and
     * weights are taken per index i, so those lists need at least "sets" entries. Time is a single
     * value applied to every set. Example: sets 2, fields ["reps"] and reps [10, 8] give two
     * suggestions shown as "10" and "8".
     */
    private void setupSuggestions() {
        suggestions = new ArrayList<>();
        Integer sets = (Integer) suggestedDict.get("sets");
        if (sets == null) { sets = 0; }

        for (int i=0; i < sets; i++) {
            UserWorkoutBlockExerciseSetForm setForm = new UserWorkoutBlockExerciseSetForm();

            setForm.setFields(new ArrayList<String>(fields));
            setForm.setCurrentDistanceUnitType(defaultDistanceUnitType);

            if(setForm.getFields().contains("reps") && suggestedDict.containsKey("reps")) {
                setForm.setRepNumber(((List<Integer>) suggestedDict.get("reps")).get(i));

                if(altExercise != null) {
                    // An alt exercise supplies its own rep text, such as a range; otherwise the
                    // number itself is shown.
                    setForm.setRepDisplay(altExercise.getRepStrings().get(i));
                } else {
                    setForm.setRepDisplay(""+setForm.getRepNumber());
                }
            }

            if(setForm.getFields().contains("weight") && suggestedDict.containsKey("weights")) {
                setForm.setWeight(((List<Double>) suggestedDict.get("weights")).get(i));
            }

            if(setForm.getFields().contains("time") && suggestedDict.containsKey("time")) {
                setForm.setTime((Integer) suggestedDict.get("time"));
            }

            if(setForm.getFields().contains("distance")) {
                setForm.setDistance(NumberUtils.toDouble(suggestedDict.get("distance")+"",0));
            }

            // A set whose values are all zero is dropped. For example, fields ["time"] with time 0
            // yields no suggestions at all.
            if(setForm.getRepNumber() > 0 || setForm.getWeight() > 0 || setForm.getTime() > 0 || setForm.getDistance()>0) {
                suggestions.add(setForm);
            }

        }
    }

    public void setNotes(String notes) {
        this.notes = notes;
    }

    public List<String> getFields() {
        return fields;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        if (!super.equals(o)) return false;

        UserWorkoutExerciseForm that = (UserWorkoutExerciseForm) o;

        if (mExercise != null ? !mExercise.equals(that.mExercise) : that.mExercise != null)
            return false;
        if (mSetForms != null ? !mSetForms.equals(that.mSetForms) : that.mSetForms != null)
            return false;
        if (mUserWorkoutExercise != null ? !mUserWorkoutExercise.equals(that.mUserWorkoutExercise) : that.mUserWorkoutExercise != null)
            return false;

        return true;
    }

    @Override
    public int hashCode() {
        int result = super.hashCode();
        long temp;
        result = 31 * result + (mExercise != null ? mExercise.hashCode() : 0);
        result = 31 * result + (mUserWorkoutExercise != null ? mUserWorkoutExercise.hashCode() : 0);
        result = 31 * result + (int) (mTotalTime ^ (mTotalTime >>> 32));
        result = 31 * result + (int) (mRest ^ (mRest >>> 32));
        temp = Double.doubleToLongBits(mWeight);
        result = 31 * result + (int) (temp ^ (temp >>> 32));
        result = 31 * result + mCalories;
        result = 31 * result + mReps;
        temp = Double.doubleToLongBits(mDistance);
        result = 31 * result + (int) (temp ^ (temp >>> 32));
        result = 31 * result + (int) (mTotalPoints ^ (mTotalPoints >>> 32));
        result = 31 * result + (notes != null ? notes.hashCode() : 0);
        return result;
    }

    @Override
    public boolean filter(String constraint) {
        if (mExercise != null) {
            return mExercise.filter(constraint);
        }

        return getName().toLowerCase().contains(constraint.toLowerCase());
    }

    /**
     * null or unparseable text gives 0.0, so "abc" returns 0.0 and "7" returns 7.0.
     */
    public static Double parseDouble(String val) {
        if (val == null) return 0.0;

        try {
            return Double.parseDouble(val);
        } catch (NumberFormatException e) {
            try {
                return (double) Integer.parseInt(val);
            } catch (NumberFormatException e2) {
                return 0.0;
            }
        }
    }

    public String exerciseSummary(){
        // Only counts above 1 use the plural, so one set gives "1 set: ..." and an empty list
        // gives "0 set: ".
        Integer numberOfSets = mSetForms.size();
        String sets = numberOfSets > 1 ? "sets" : "set";

        String str = numberOfSets + " " + sets + ": ";

        List<String> summaries = new ArrayList<>();

        for (UserWorkoutBlockExerciseSetForm setForm : mSetForms) {
            summaries.add(setForm.setSummary());
        }

        // Joins each set's own summary with commas, for example "2 sets: a, b".
        return str + StringUtils.join(summaries, ", ");
    }
}
