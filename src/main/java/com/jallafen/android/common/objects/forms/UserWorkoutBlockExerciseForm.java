/*
 * Holds the editable state of one exercise inside a user's workout block: its per-set forms, the
 * value fields it records, rest, notes, alternates, suggested sets and running totals. There are
 * four constructors, building it from a bare exercise, a planned exercise, an already recorded
 * exercise or an alternate. Each of the last three first runs the bare-exercise constructor, then
 * overwrites the identity and fields, replaces the set forms and rebuilds the suggestions.
 * calculateTotals folds the set-form values into the exercise totals only once the exercise is
 * started, and formStatus reports progress to the view from the same flag and set forms. toJSON
 * writes the exercise-level values plus each set form's own JSON.
 */
package com.jallafen.android.common.objects.forms;

import com.activeandroid.annotation.Ignore;
import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.jallafen.android.common.adapters.PowerObjectViewFilterAdapter;
import com.jallafen.android.common.formstrategies.CalorieStrategy;
import com.jallafen.android.common.models.AltExercise;
import com.jallafen.android.common.models.Exercise;
import com.jallafen.android.common.models.PlanWorkoutBlockExercise;
import com.jallafen.android.common.models.UserWorkoutBlockExercise;
import com.jallafen.android.common.models.UserWorkoutBlockExerciseSet;
import com.jallafen.android.common.objects.AppObject;
import com.jallafen.android.common.utils.ExerciseSuggestionUtils;
import com.lorretor.android.util.StringUtils;
import com.google.common.base.Joiner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.math.NumberUtils;

@Ignore
public class UserWorkoutBlockExerciseForm extends AppObject implements PowerObjectViewFilterAdapter.Filterable {

    /**
     * Values returned by formStatus: NOT_STARTED while the started flag is false, IN_PROGRESS if
     * any set form has no positive value, COMPLETED otherwise.
     */
    public enum WorkoutExerciseFormCompletionStatus {
        IN_PROGRESS,
        COMPLETED,
        NOT_STARTED
    }

    private PlanWorkoutBlockExercise planWorkoutBlockExercise;

    /**
     * Ordered set forms, numbered from 1 by list position in every constructor; toJSON reads the
     * first entry, so the list needs at least one set before serializing.
     */
    private ArrayList<UserWorkoutBlockExerciseSetForm> mSetForms;

    private String defaultDistanceUnitType;

    /**
     * Names drawn from "reps", "weight", "time" and "distance"; each set and suggestion form
     * receives its own copy of this list.
     */
    private List<String> fields;

    private Long exerciseId;

    protected Long difficultyLevelId;

    protected Integer exerciseAverageRepTime;

    private String notes;

    private String planWorkoutExerciseNotes;

    private List<AltExercise> alternateExercises;

    private AltExercise altExercise;

    /**
     * Exercise totals below are recomputed by calculateTotals or copied from a recorded exercise;
     * calories can also be overwritten through setCalories.
     */
    private long mRest;

    private long mTotalTime;

    private long mTotalPoints;

    private double mWeight;

    private int mCalories;

    private int mReps;

    private double mDistance;

    private List<UserWorkoutBlockExerciseSetForm> suggestions = new ArrayList<>();

    /**
     * Gates both calculateTotals and formStatus; it is true after the recorded-exercise
     * constructor or setDidStartExercise(true).
     */
    private boolean didStartExercise;

    /**
     * Map read by setupSuggestions under the keys "sets", "reps", "weights", "time" and
     * "distance".
     */
    private Map<String, Object> suggestedDict;

    private Integer blockViewCount = 0;

    /**
     * The fields list must be filled before setupSuggestions runs, because each suggestion form
     * copies it and only fills values for fields it contains.
     */
    public UserWorkoutBlockExerciseForm(Exercise exercise) {
        this.alternateExercises = new ArrayList<>();
        this.defaultDistanceUnitType = "miles";
        this.didStartExercise = false;
        this.blockViewCount = 0;
        this.mSetForms = new ArrayList<>();
        this.alternateExercises = new ArrayList<>();
        this.fields = new ArrayList<>();
        this.mSetForms = new ArrayList<>();
        this.suggestions = new ArrayList<>();

        this.exerciseId = exercise.getExerciseId();
        this.name = exercise.getName();
        this.mReps = 0;
        this.mWeight = 0;
        this.mTotalTime = 0L;
        this.mDistance = 0;

        this.difficultyLevelId = exercise.getDifficultyLevelId();
        this.exerciseAverageRepTime = exercise.getAverageRepTime();

        this.fields = new ArrayList<>();
        this.defaultDistanceUnitType = "miles";
        // Fields are added in a fixed order, so an exercise flagged for reps and weight yields
        // ["reps", "weight"].
        if (exercise.getReps()) {
            this.fields.add("reps");
        }
        if (exercise.getWeight()) {
            this.fields.add("weight");
        }
        if (exercise.getTime()) {
            this.fields.add("time");
        }
        if (exercise.getDistance()) {
            this.fields.add("distance");
        }

        // A bare exercise starts with one empty set numbered 1, which keeps mSetForms non-empty
        // for toJSON.
        UserWorkoutBlockExerciseSetForm setForm = new UserWorkoutBlockExerciseSetForm();
        setForm.setFields(new ArrayList<>(this.fields));
        setForm.setExerciseSetNum(1L);
        setForm.setCurrentDistanceUnitType(this.defaultDistanceUnitType);
        mSetForms.add(setForm);

        suggestedDict = ExerciseSuggestionUtils.suggestedValues(this.exerciseId);
        setupSuggestions();
    }

    /**
     * The set forms built by the delegated constructor are discarded; if getSets() is 0, the form
     * ends with no sets at all.
     */
    public UserWorkoutBlockExerciseForm(PlanWorkoutBlockExercise planExercise, Exercise exercise) {
        this(exercise);
        this.planWorkoutBlockExercise = planExercise;
        this.exerciseId = planExercise.getExerciseId();
        this.name = planExercise.getName();
        this.planWorkoutExerciseNotes = planExercise.getNotes();
        this.fields = planExercise.getFields();
        this.defaultDistanceUnitType = planExercise.getDefaultDistanceUnitType();
        this.mRest = planExercise.getRest();
        // The alternates list starts with an AltExercise built from the plan exercise, followed by
        // the plan's own alternates; getActiveAlternateExercises later drops whichever entry has
        // the current exercise id.
        if (planExercise.getAlternateExercises().size() > 0) {
            AltExercise altEx = new AltExercise(planExercise);
            this.alternateExercises = new ArrayList<>();
            this.alternateExercises.add(altEx);
            this.alternateExercises.addAll(planExercise.getAlternateExercises());
        }

        ArrayList<UserWorkoutBlockExerciseSetForm> formSets = new ArrayList<>();
        // Each per-set list from the plan is indexed by set position. So every list needs at least
        // getSets() entries, holding the element types the setters below expect.
        for (int i = 0; i < planExercise.getSets(); i++) {
            UserWorkoutBlockExerciseSetForm setForm = new UserWorkoutBlockExerciseSetForm();
            // Example: getSets() of 3 gives sets numbered 1, 2 and 3, each taking the plan's value
            // at index 0, 1 or 2 from every per-set list.
            setForm.setExerciseSetNum(new Long(i + 1));
            setForm.setRepNumber(planExercise.getRepNumbers().get(i));
            setForm.setRepDisplay(planExercise.getRepStrings().get(i));
            setForm.setWeight(planExercise.getWeightNumbers().get(i));
            setForm.setDistance(planExercise.getDistanceNumbers().get(i));
            setForm.setTime(planExercise.getTimeNumbers().get(i));
            // A fresh copy per set means changing one set's fields list leaves the other sets and
            // this.fields untouched.
            setForm.setFields(new ArrayList<>(this.fields));
            setForm.setCurrentDistanceUnitType(this.defaultDistanceUnitType);
            setForm.setExerciseSetRestTime(this.mRest);
            formSets.add(setForm);
        }
        this.mSetForms = formSets;

        // Suggestions are rebuilt here because setupSuggestions reads planWorkoutBlockExercise and
        // the plan's fields, neither of which was set when the delegated constructor ran it.
        suggestedDict = ExerciseSuggestionUtils.suggestedValues(this.exerciseId, planExercise);
        setupSuggestions();
    }

    /**
     * Totals, notes, fields and rest come from the stored exercise rather than being recomputed;
     * the distance unit type stays at the delegated constructor's "miles".
     */
    public UserWorkoutBlockExerciseForm(UserWorkoutBlockExercise blockExercise, Exercise daoExercise) {
        this(daoExercise);
        this.exerciseId = blockExercise.getExerciseId();
        this.mCalories = blockExercise.getTotalCalories().intValue();
        this.mTotalPoints = blockExercise.getTotalPoints();
        this.mReps = blockExercise.getTotalReps().intValue();
        this.mWeight = blockExercise.getTotalWeight();
        this.mTotalTime = blockExercise.getTotalTime();
        this.name = blockExercise.getName();
        this.notes = blockExercise.getNotes();
        this.fields = blockExercise.getFields();
        this.mRest = blockExercise.getRest();
        // Marking it started lets calculateTotals sum the sets and formStatus inspect them.
        this.didStartExercise = true;

        ArrayList<UserWorkoutBlockExerciseSetForm> forms = new ArrayList<>();
        for (int i = 0; i < blockExercise.getSets().size(); i++) {
            UserWorkoutBlockExerciseSet set = blockExercise.getSets().get(i);
            // Set values come from the stored set; they are renumbered 1..n by list position and
            // given this exercise's fields and rest.
            UserWorkoutBlockExerciseSetForm form = new UserWorkoutBlockExerciseSetForm(set);
            form.setExerciseSetNum(new Long(i + 1));
            form.setFields(new ArrayList<>(this.fields));
            form.setExerciseSetRestTime(this.mRest);
            forms.add(form);
        }
        this.mSetForms = forms;

        suggestedDict = ExerciseSuggestionUtils.suggestedValues(this.exerciseId, blockExercise);
        setupSuggestions();
    }

    /**
     * Mirrors the planned-exercise constructor, but reads the AltExercise. Keeping altExercise
     * lets setupSuggestions take rep display strings from it, and the alternates list stays the
     * empty one from the delegated constructor.
     */
    public UserWorkoutBlockExerciseForm(AltExercise exercise, Exercise daoExercise) {
        this(daoExercise);
        this.altExercise = exercise;
        this.exerciseId = exercise.getExerciseId();
        this.name = exercise.getName();
        this.planWorkoutExerciseNotes = exercise.getNotes();
        this.fields = exercise.getFields();
        this.defaultDistanceUnitType = exercise.getDefaultDistanceUnitType();
        this.mRest = exercise.getRest();

        ArrayList<UserWorkoutBlockExerciseSetForm> formSets = new ArrayList<>();
        for (int i = 0; i < exercise.getSets(); i++) {
            UserWorkoutBlockExerciseSetForm setForm = new UserWorkoutBlockExerciseSetForm();
            setForm.setExerciseSetNum(new Long(i + 1));
            setForm.setRepNumber(exercise.getRepNumbers().get(i));
            setForm.setRepDisplay(exercise.getRepStrings().get(i));
            setForm.setWeight(exercise.getWeightNumbers().get(i));
            setForm.setDistance(exercise.getDistanceNumbers().get(i));
            setForm.setTime(exercise.getTimeNumbers().get(i));
            setForm.setFields(new ArrayList<>(this.fields));
            setForm.setCurrentDistanceUnitType(this.defaultDistanceUnitType);
            setForm.setExerciseSetRestTime(this.mRest);
            formSets.add(setForm);
        }
        this.mSetForms = formSets;

        suggestedDict = ExerciseSuggestionUtils.suggestedValues(this.exerciseId, exercise);
        setupSuggestions();
    }

    /**
     * A null id becomes -1, so callers such as getActiveAlternateExercises can call intValue
     * without a null check.
     */
    public Long getExerciseId() {
        if (exerciseId != null) {
            return exerciseId;
        }

        return -1L;
    }

    public Long getDifficultyLevelId() {
        return difficultyLevelId;
    }

    public Integer getExerciseAverageRepTime() {
        return exerciseAverageRepTime;
    }

    public List<UserWorkoutBlockExerciseSetForm> getSuggestions() {
        return suggestions;
    }

    /**
     * calculateTotals
     *
     * Recalculates the exercise totals from its set forms. Nothing is summed until the exercise was started.
     */
    public void calculateTotals() {
        // Resetting first means an unstarted exercise reports all zeros and repeated calls never
        // accumulate.
        this.mTotalTime = 0L;
        this.mWeight = 0F;
        this.mCalories = 0;
        this.mTotalPoints = 0;
        this.mDistance = 0F;
        this.mReps = 0;

        if (!didStartExercise) {
            return;
        }

        this.mCalories = CalorieStrategy.getCaloriesForExerciseForm(this);

        for (UserWorkoutBlockExerciseSetForm wForm : this.mSetForms) {
            // Each set recomputes its own totals with this exercise's difficulty level before its
            // points and values are read.
            wForm.calculateTotals(this.getDifficultyLevelId());
            // Distance and weight are scaled by the rep count when it exceeds 1. A set with 10
            // reps and weight 50 adds 500 to mWeight and 10 to mReps, while a set with 0 reps and
            // weight 50 adds 50; time and points are added unscaled.
            Integer magnitude = 1;
            if (wForm.getRepNumber() > 1) {
                magnitude = wForm.getRepNumber();
            }

            this.mTotalPoints += wForm.getPoints();
            this.mTotalTime += wForm.getTime();
            this.mReps += wForm.getRepNumber();
            this.mDistance += (wForm.getDistance() * magnitude);
            this.mWeight += (wForm.getWeight() * magnitude);
        }
    }

    public PlanWorkoutBlockExercise getPlanWorkoutExercise() {
        return planWorkoutBlockExercise;
    }

    public ArrayList<UserWorkoutBlockExerciseSetForm> getSetForms() {
        return mSetForms;
    }

    public long getTotalPoints() {
        return mTotalPoints;
    }

    public double getTotalWeight() {
        return mWeight;
    }

    public String getNotes() {
        return StringUtils.stringSanitize(this.notes);
    }

    public String getPlanWorkoutExerciseNotes() {
        return StringUtils.stringSanitize(this.planWorkoutExerciseNotes);
    }

    public void setPlanWorkoutExerciseNotes(String notes) {
        this.planWorkoutExerciseNotes = notes;
    }

    /**
     * Takes a raw List, so element types are not checked when it is stored.
     */
    public void setAllAlternateExercises(List alternateExercises) {
        this.alternateExercises = alternateExercises;
    }

    public List<AltExercise> getAllAlternateExercises() {
        // Returns a new empty list without storing it, so the result is never null.
        if (alternateExercises == null) return new ArrayList<>();
        return alternateExercises;
    }

    public int getTotalCalories() {
        return mCalories;
    }

    public double getDistance() {
        return mDistance;
    }

    public long getRest() {
        return mRest;
    }

    public void setCalories(int calories) {
        this.mCalories = calories;
    }

    public boolean didStartExercise() {
        return didStartExercise;
    }

    public void setDidStartExercise(boolean didStartExercise) {
        this.didStartExercise = didStartExercise;
    }

    public Integer getBlockViewCount() {
        return blockViewCount;
    }

    public void setBlockViewCount(Integer blockViewCount) {
        this.blockViewCount = blockViewCount;
    }

    /**
     * formStatus
     *
     * This method returns an enum status to establish "completeness" for the view layer.  This is how empty forms are identified.
     */
    public WorkoutExerciseFormCompletionStatus formStatus() {
        if (!didStartExercise) return WorkoutExerciseFormCompletionStatus.NOT_STARTED;

        // A set counts as empty only when reps, weight, distance and time are all zero or less,
        // and the first empty set ends the check. Sets (10 reps) then (all zero) give IN_PROGRESS,
        // and a started exercise with no sets gives COMPLETED.
        for (UserWorkoutBlockExerciseSetForm setForm : mSetForms) {
            Boolean hasReps = setForm.getRepNumber() > 0;
            Boolean hasWeight = setForm.getWeight() > 0;
            Boolean hasDistance = setForm.getDistance() > 0;
            Boolean hasTime = setForm.getTime() > 0;

            if (!hasReps && !hasWeight && !hasDistance && !hasTime) {
                return WorkoutExerciseFormCompletionStatus.IN_PROGRESS;
            }
        }

        return WorkoutExerciseFormCompletionStatus.COMPLETED;
    }

    /**
     * Builds up to "sets" suggestion forms; a missing count gives none. The "reps" and "weights"
     * lists are indexed by set position, as are the plan or alternate rep strings when present, so
     * each must hold at least "sets" entries.
     */
    private void setupSuggestions() {
        this.suggestions = new ArrayList<>();
        Integer setCount = (Integer) this.suggestedDict.get("sets");
        if (setCount == null) {
            setCount = 0;
        }
        for (int i = 0; i < setCount; i++) {
            UserWorkoutBlockExerciseSetForm suggestionForm = new UserWorkoutBlockExerciseSetForm();
            suggestionForm.setFields(new ArrayList<>(this.fields));
            suggestionForm.setCurrentDistanceUnitType(this.defaultDistanceUnitType);

            if (suggestionForm.getFields().contains("reps") && this.suggestedDict.containsKey("reps")) {
                suggestionForm.setRepNumber(((List<Integer>) this.suggestedDict.get("reps")).get(i));
                // Display text comes from the plan first, then the alternate, else the suggested
                // number as plain text, for example 8 becomes "8".
                if (this.planWorkoutBlockExercise != null) {
                    suggestionForm.setRepDisplay(this.planWorkoutBlockExercise.getRepStrings().get(i));
                } else if (this.altExercise != null) {
                    suggestionForm.setRepDisplay(this.altExercise.getRepStrings().get(i));
                } else {
                    suggestionForm.setRepDisplay(suggestionForm.getRepNumber() + "");
                }
            }
            if (suggestionForm.getFields().contains("weight") && this.suggestedDict.containsKey("weights")) {
                suggestionForm.setWeight(((List<Double>) this.suggestedDict.get("weights")).get(i));
            }
            if (suggestionForm.getFields().contains("time") && this.suggestedDict.containsKey("time")) {
                // One "time" value is applied to every suggested set; the cast requires the map to
                // hold an Integer.
                suggestionForm.setTime((int) this.suggestedDict.get("time"));
            }
            if (suggestionForm.getFields().contains("distance")) {
                // The value is turned into text before parsing, so a missing key gives "null" and
                // the 0.0 default, while 2.5 parses to 2.5.
                suggestionForm.setDistance(NumberUtils.toDouble(this.suggestedDict.get("distance") + "", 0.0));
            }

            // Suggestions with no positive value are dropped, so getSuggestions can hold fewer
            // entries than the "sets" count.
            if (suggestionForm.getRepNumber() > 0 || suggestionForm.getWeight() > 0 || suggestionForm.getTime() > 0 || suggestionForm.getDistance() > 0) {
                this.suggestions.add(suggestionForm);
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
    public boolean equals(Object object) {
        if (this == object) return true;
        if (object == null || getClass() != object.getClass()) return false;
        if (!super.equals(object)) return false;

        UserWorkoutBlockExerciseForm thatObject = (UserWorkoutBlockExerciseForm) object;

        // Beyond the superclass check, equality compares only the plan exercise and the set forms.
        if (planWorkoutBlockExercise != null ? !planWorkoutBlockExercise.equals(thatObject.planWorkoutBlockExercise) : thatObject.planWorkoutBlockExercise != null)
            return false;
        if (mSetForms != null ? !mSetForms.equals(thatObject.mSetForms) : thatObject.mSetForms != null)
            return false;

        return true;
    }

    @Override
    public int hashCode() {
        int result = super.hashCode();
        long temp;
        // Uses the usual multiply-by-31 combination; long fields fold their high and low 32 bits
        // with xor, and doubles go through their bit pattern first.
        result = 31 * result + (planWorkoutBlockExercise != null ? planWorkoutBlockExercise.hashCode() : 0);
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

    // Interface implementation method
    @Override
    public boolean filter(String query) {
        // A case-insensitive substring match on the name, so an empty query matches every form.
        return getName().toLowerCase().contains(query.toLowerCase());
    }

    /**
     * Keeps alternates whose id differs from the current exercise id, comparing int values.
     * Example: alternates with ids 5, 7 and 9 and a current id of 7 give [5, 9], while a null or
     * empty list gives a new empty list.
     */
    public List<AltExercise> getActiveAlternateExercises() {
        List<AltExercise> altEx = new ArrayList<>();
        if (this.alternateExercises == null || this.alternateExercises.size() < 1) return altEx;

        for (int index=0; index < this.alternateExercises.size(); index++) {
            AltExercise alternate = this.alternateExercises.get(index);
            if (alternate.getExerciseId().intValue() != this.getExerciseId().intValue()) {
                altEx.add(alternate);
            }
        }

        return altEx;
    }

    /**
     * Example: two sets give "2 sets: " followed by each set's summary joined with ", ", and only
     * counts above 1 use the plural.
     */
    public String exerciseSummary() {
        Integer setInt = this.mSetForms.size();
        String setSet = "set";
        if (setInt > 1) {
            setSet = "sets";
        }
        String summaryString = setInt + " " + setSet + ": ";
        List<String> subSetString = new ArrayList<String>();
        for (UserWorkoutBlockExerciseSetForm form : this.mSetForms) {
            subSetString.add(form.setSummary());
        }

        summaryString += StringUtils.join(subSetString, ", ");
        return summaryString;
    }

    /**
     * The leading count comes from the plan's sets string when a plan exists, otherwise from the
     * suggestion count, while the plural always follows the suggestion count.
     */
    public String suggestionSummary() {
        if (this.suggestions.size() < 1) return "No Suggestions";

        Integer setInt = this.suggestions.size();
        String setSet = "set";
        if (setInt > 1) {
            setSet = "sets";
        }

        String setStr = this.planWorkoutBlockExercise != null ? this.planWorkoutBlockExercise.getSetsString() : setInt + "";
        String summaryString = setStr + " " + setSet + ": ";
        List<String> subSetString = new ArrayList<>();
        for (UserWorkoutBlockExerciseSetForm formSet : this.suggestions) {
            subSetString.add(formSet.suggestionSummary());
        }

        // Empty and null set summaries are removed before joining, so silent sets leave no stray
        // separators.
        subSetString.removeAll(Arrays.asList("", null));
        summaryString += Joiner.on(", ").join(subSetString);
        return summaryString;
    }

    /**
     * The "fields" array is taken from the first set form, not from this.fields, so an empty
     * mSetForms makes get(0) throw.
     */
    public JSON toJSON() {
        JSONObject json = new JSONObject();
        UserWorkoutBlockExerciseSetForm firstForm = this.mSetForms.get(0);

        json.put("exercise_id", this.exerciseId);
        json.put("notes", this.notes);
        json.put("rest", this.mRest);
        json.put("calories", this.mCalories);

        // Both arrays are stored first and fetched back by key inside the loops, which append to
        // the same instances held in the object.
        json.put("fields", new JSONArray());
        json.put("workout_exercise_sets_attributes", new JSONArray());

        for (String field : firstForm.getFields()) {
            JSONArray arr = (JSONArray) json.get("fields");
            arr.add(field);
        }

        for (UserWorkoutBlockExerciseSetForm f : this.mSetForms) {
            JSONArray arr = (JSONArray) json.get("workout_exercise_sets_attributes");
            arr.add(f.toJSON());
        }

        return json;
    }
}
