/*
 * Holds one logged workout as a database row: the @Column fields are persisted, while the exercise
 * list, the resolved gym and the split buddy array are in-memory caches filled on demand. Objects
 * come from JSON, from a PlanWorkout (reusing the plan workout id as the object id) or from a bare
 * name with a random UUID id. During JSON parsing parseField takes over the gym,
 * workout_exercises, buddys and favorite keys, and queues nested gyms and exercises for saving
 * through SingleDBManager in the background. Readers such as workoutExercises, gym and getBuddies
 * fall back to the database or to the stored strings when their cache is empty.
 */
package com.jallafen.android.common.objects.userworkouts;

import com.activeandroid.annotation.Column;
import com.activeandroid.manager.SingleDBManager;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.jallafen.android.common.models.PlanWorkout;
import com.jallafen.android.common.objects.AppObject;
import com.jallafen.android.common.objects.search.GymObject;
import com.jallafen.android.common.objects.search.UserObject;
import com.jallafen.android.common.utils.ListUtils;
import com.lorretor.android.parser.FieldParsible;
import com.lorretor.android.parser.Setter;
import com.lorretor.android.util.FZLog;
import com.lorretor.android.util.NullUtils;
import com.lorretor.android.util.StringUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class UserWorkoutObject extends AppObject implements FieldParsible {

    /**
     * Constants are declared in rating order, so each one's ordinal() equals the number it is
     * built with.
     */
    public enum Mood {
        REALLY_BAD(0),
        POOR(1),
        AVERAGE(2),
        PRETTY_GREAT(3),
        ABSOLUTELY_AWESOME(4);

        private final int mNumber;

        Mood(int number) {
            this.mNumber = number;
        }

        /**
         * Builds a label by splitting the constant name on underscores and passing each piece to
         * StringUtils.capitalizeFirstLetter; every piece, the last included, is followed by a
         * space, so PRETTY_GREAT yields two words and a trailing space.
         */
        public String description() {
            String string = "";
            String[] moods = name().split("_");
            for (String mood : moods) {
                string += StringUtils.capitalizeFirstLetter(mood) + " ";
            }
            return string;
        }

        /**
         * Inverse of the numbers given to the constants: 3 returns PRETTY_GREAT, while any value
         * outside 0 to 4, such as -1 or 5, returns null, which callers must handle.
         */
        public static Mood fromInt(int value) {
            switch(value) {
                case 0:
                    return REALLY_BAD;
                case 1:
                    return POOR;
                case 2:
                    return AVERAGE;
                case 3:
                    return PRETTY_GREAT;
                case 4:
                    return ABSOLUTELY_AWESOME;
            }
            return null;
        }

        /**
         * Returns a fresh array of all constants in declaration order, so a caller may change it
         * without affecting the enum.
         */
        public static Mood[] adapterValues() {
            Mood[] result = new Mood[values().length];
            for (int i = 0; i < values().length; i++) {
                result[i] = values()[i];
            }
            return result;
        }
    }

    @Column
    private long clientId;

    @Column
    private long user_id;

    @Column
    private long workout_date;

    @Column
    private String workout_name;

    @Column
    private String workout_plan_name;

    @Column
    private long workout_plan_id;

    @Column
    private long user_plan_id;

    public long getUser_plan_id() {
        return user_plan_id;
    }

    @Column
    private long plan_workout_id;

    @Column
    private long total_workout_time;

    @Column
    private double total_distance;

    @Column
    private int sort_order;

    @Column
    private boolean favorite;

    @Column
    private String notes;

    /**
     * Comma-separated buddy ids; getBuddies splits this into the buddys cache.
     */
    @Column
    private String buddies;

    @Column
    private long rank_time;

    @Column
    private double total_weight;

    @Column
    private long rank_weight;

    @Column
    private long rank_distance;

    @Column
    private long rank_calories;

    @Column
    private long rank_points;

    /**
     * Boxed so it can be null; gymSearchObject treats both null and 0 as having no gym id.
     */
    @Column
    private Long gym_id;

    /**
     * Holds the uid of a GymObject: parseField stores gym.getUId() here, and gym() looks the
     * object up by this string.
     */
    @Column
    private String gym;

    @Column
    private boolean pr_time;

    @Column
    private boolean pr_weight;

    @Column
    private boolean pr_distance;

    @Column
    private boolean pr_points;

    @Column
    private boolean pr_calories;

    /**
     * Mood number as given to setMood; Mood.fromInt converts it back and yields null outside 0 to
     * 4.
     */
    @Column
    private int mood;

    @Column
    private boolean completed;

    @Column
    private int total_points;

    @Column
    private int total_calories;

    @Column
    private String url;

    /**
     * Not a column: filled only by parseField, and while it is null workoutExercises reads the
     * exercises from the database instead.
     */
    private ArrayList<UserWorkoutExerciseObject> workout_exercises;

    /**
     * Cache for gym(); once set it is returned as is, even if the gym field changes later.
     */
    private GymObject mGym;

    /**
     * Whether parsed exercises are also saved to the database; true unless the two-argument JSON
     * constructor passes false.
     */
    private boolean mAddExercises = true;

    /**
     * Split form of buddies; setBuddies and parseField write both fields together, and getBuddies
     * builds it from buddies when it is still null.
     */
    private String[] buddys;

    public UserWorkoutObject() {
    }

    public UserWorkoutObject(JSONObject json) {
        processJson(json);
    }

    public UserWorkoutObject(JSONObject json, boolean addExercises) {
        // Set before processJson so the flag is already in place for any parseField call made
        // while parsing; otherwise the field initializer leaves it true.
        mAddExercises = addExercises;
        processJson(json);
    }

    public UserWorkoutObject(final PlanWorkout planWorkout) {
        // The plan workout id doubles as this object's string id, so plan workout 42 gives id
        // "42".
        this.id = ""+planWorkout.getPlanWorkoutId();
        this.name = planWorkout.getName();
        this.plan_workout_id = planWorkout.getPlanWorkoutId();
        this.workout_plan_id = planWorkout.getPlanId();
    }

    public UserWorkoutObject(String name) {
        this.name = name;
        this.id = UUID.randomUUID().toString();
    }

    public List<UserWorkoutExerciseObject> workoutExercises() {
        // With no parsed list, exercises are fetched through getManyFromCurrentUid using the
        // workout_id column.
        if (workout_exercises == null) {
            return getManyFromCurrentUid(UserWorkoutExerciseObject.class, "workout_id");
        }

        return workout_exercises;
    }

    public GymObject gym() {
        // Looks the gym up by its uid only while nothing is cached; a null or empty uid skips the
        // lookup, so the result is null unless a gym was cached earlier.
        if (mGym == null && StringUtils.stringNotNullOrEmpty(gym)) {
            mGym = SingleDBManager.getSharedInstance().getObjectById(GymObject.class, gym);
        }

        return mGym;
    }

    public GymSearchObject gymSearchObject() {
        final GymObject obj = gym();
        if (obj == null) {
            // Without a GymObject, falls back to a GymSearchObject row keyed by the numeric
            // gym_id; null and 0 both mean no gym, so the method returns null.
            if (gym_id != null && gym_id != 0) {
                return SingleDBManager.getSharedInstance().getObjectById(GymSearchObject.class, gym_id);
            }
            return null;
        }

        return new GymSearchObject(obj);
    }

    public String[] getBuddies(){
        if (buddys == null){
            // String.split drops trailing empty strings, so "7,9," as parseField writes it yields
            // two ids; null or empty text yields an empty array rather than null.
            if (StringUtils.stringNotNullOrEmpty(buddies)) {
                buddys = buddies.split(",");
            } else {
                buddys = new String[]{};
            }
        }
        return buddys;
    }

    /**
     * Rebuilds both forms from the users' ids; the list must not be null, and an empty list leaves
     * buddies empty. Ids 7 and 9 give "7,9" with no trailing comma.
     */
    public void setBuddies(final ArrayList<UserObject> buddies){
        this.buddies = "";
        buddys = new String[buddies.size()];
        for (int i = 0; i < buddies.size(); i++) {
            this.buddies += buddies.get(i).getId();
            buddys[i] = buddies.get(i).getId();
            if (i != buddies.size() - 1) {
                this.buddies += ",";
            }
        }
    }

    public void setNotes(final String notes){
        this.notes = notes;
    }

    public void setGymId(final Long gym_id){
        this.gym_id = gym_id;
    }

    public void setMood(final int mood){
        this.mood = mood;
    }

    public long getTotal_workout_time() {
        return total_workout_time;
    }

    public long getPlan_workout_id() {
        return plan_workout_id;
    }

    public double getTotal_distance() {
        return total_distance;
    }

    public double getTotal_weight() {
        return total_weight;
    }

    public boolean isFavorite() {
        return favorite;
    }

    public long getWorkout_date() {
        return workout_date;
    }

    public String getUrl() {
        return url;
    }

    public long getClientId() {
        return clientId;
    }

    public int getTotal_calories() {
        return total_calories;
    }

    public long getUser_id() {
        return user_id;
    }

    public int getSort_order() {
        return sort_order;
    }

    public int getTotal_points() {
        return total_points;
    }

    public String getNotes() {
        return notes;
    }

    public boolean isCompleted() {
        return completed;
    }

    public int getMood() {
        return mood;
    }

    public String getWorkout_plan_name() {
        return workout_plan_name;
    }

    public long getWorkout_plan_id() {
        return workout_plan_id;
    }

    public String getWorkout_name() {
        return workout_name;
    }

    public boolean isPr_time() {
        return pr_time;
    }

    public boolean isPr_weight() {
        return pr_weight;
    }

    public boolean isPr_distance() {
        return pr_distance;
    }

    public boolean isPr_points() {
        return pr_points;
    }

    public long getRank_time() {
        return rank_time;
    }

    public long getRank_weight() {
        return rank_weight;
    }

    public long getRank_distance() {
        return rank_distance;
    }

    public long getRank_calories() {
        return rank_calories;
    }

    public long getRank_points() {
        return rank_points;
    }

    public Long getGym_id() {
        return gym_id;
    }

    public String getBuddiesString() {
        return buddies;
    }

    @Override
    public boolean parseField(String name, Setter setter, Object value) {
        // Nested gym JSON becomes a GymObject that is queued for saving, and only its uid goes
        // through the setter; a value that is not an object is ignored, yet true is still
        // returned.
        if (name.equals("gym")) {
            if (value instanceof JSONObject) {
                final GymObject gym = new GymObject((JSONObject)value);
                SingleDBManager.getSharedInstance().addInBackground(gym);
                setter.set(gym.getUId());
            }
            return true;
        } else if (name.equals("workout_exercises")) {
            if (value instanceof JSONArray) {
                // Parsed exercises replace any earlier list and become the cache that
                // workoutExercises returns.
                workout_exercises = ListUtils.getListFromJson(UserWorkoutExerciseObject.class, (JSONArray)value, new ArrayList<UserWorkoutExerciseObject>());
                if (mAddExercises) {
                    SingleDBManager.getSharedInstance().addAllInBackground(workout_exercises);
                }
            }
            return true;
        } else if (name.equals("buddys")) {
            if (value instanceof JSONArray) {
                JSONArray buddys = (JSONArray)value;
                // Rebuilds both buddy fields; each id is followed by a comma, so ids 7 and 9 give
                // "7,9,", which getBuddies still splits into two ids.
                this.buddys = new String[buddys.size()];
                this.buddies = "";
                for (int i = 0; i < buddys.size(); i++) {
                    String uid;
                    try {
                        // If reading an entry fails, the error is logged, that array slot stays
                        // null and its id is left out of buddies.
                        uid = buddys.getString(i);
                        this.buddies += uid + ",";
                        this.buddys[i] = uid;
                    } catch (Throwable e) {
                        FZLog.throwable("UserWorkoutObject", e);
                    }
                }
            }
            return true;
        } else if (name.equals("favorite")) {
            // Unlike the other keys, the result for favorite depends on
            // NullUtils.objectNull(value); any name not matched above returns false.
            return NullUtils.objectNull(value);
        }

        return false;
    }

    public boolean isPr_calories() {
        return pr_calories;
    }

}
