/*
 * Exercise record persisted as columns and filled from JSON through the inherited parser, with
 * views for display, sorting and text search. List getters return an empty list when a column is
 * null, so callers can iterate without checks. Ordering among exercises follows rank, with a zero
 * rank pushed to the end, and falls back to name order against other AppObject types. filter and
 * getAllKeywords draw on the same three sources in the same order: name, comma-separated other
 * names, then muscle groups.
 */
package com.jallafen.android.common.objects.exercise;

import android.net.Uri;

import com.activeandroid.annotation.Column;
import com.alibaba.fastjson.JSONObject;
import com.jallafen.android.common.adapters.PowerObjectViewFilterAdapter;
import com.jallafen.android.common.objects.AppObject;
import com.jallafen.android.common.requests.RequestHelper;
import com.lorretor.android.util.StringUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class ExerciseObject extends AppObject implements Serializable, PowerObjectViewFilterAdapter.Filterable {

    /**
     * Zero means unranked; getRank maps it to 999999 so such exercises sort after ranked ones.
     */
    @Column
    private int rank;
    @Column
    private int primary_muscle_group_id;
    @Column
    private int rating;
    @Column
    private String difficulty_level;
    /**
     * Full video address; getYouTubeId and getImageURL both derive from it.
     */
    @Column
    private String youtube_url;
    @Column
    private int average_rep_time;
    @Column
    private String pace;
    @Column
    private int scoring_difficulty;
    @Column
    private int met;
    @Column
    private String ex_type;
    @Column
    private long mechanics_type_id;
    @Column
    private ArrayList<String> muscle_groups;
    @Column
    private ArrayList<String> types;
    @Column
    private ArrayList<String> tips;
    @Column
    private ArrayList<String> steps;
    @Column
    private ArrayList<String> variations;
    /**
     * A single comma-separated string; getOtherNamesArray splits it.
     */
    @Column
    private String other_names;

    public List<String> getMuscleGroups() {
        if (muscle_groups != null){
            return muscle_groups;
        }else{
            // A fresh list on each call, so items added to it are not kept on the object.
            return new ArrayList<>();
        }
    }

    public List<String> getTypes(){
        if (types != null){
            return types;
        }else{
            return new ArrayList<>();
        }
    }

    public List<String> getTips(){
        if (tips != null){
            return tips;
        }else{
            return new ArrayList<>();
        }
    }

    public List<String> getSteps(){
        if (steps != null){
            return steps;
        }else{
            return new ArrayList<>();
        }
    }

    public List<String> getVariations(){
        if (variations != null){
            return variations;
        }else{
            return new ArrayList<>();
        }
    }

    public String getTypeString(){
        // Each type is followed by the separator, the last one included: ["Cardio", "Core"] gives
        // "Cardio / Core / ", and no types gives an empty string.
        String toReturn = "";
        List<String> types = getTypes();

        if (types != null){
            for (String type: types){
                toReturn += type + " / ";
            }
        }

        return toReturn;
    }

    public ExerciseObject() {
    }

    public ExerciseObject(JSONObject json) {
        super(json);
    }

    public String getLink() {
        // The share address prefix from RequestHelper.EXERCISES followed by this exercise's id.
        return RequestHelper.EXERCISES.getShareUrl() + getId();
    }

    public int getRank() {
        // Ranks 0 and 999999 compare as equal, so in sorting an unranked exercise ties with one
        // ranked 999999.
        if ( rank == 0 )
            return 999999;
        else
            return rank;
    }

    public void setRank(int rank) {
        this.rank = rank;
    }

    public int getPrimary_muscle_group_id() {
        return primary_muscle_group_id;
    }

    public void setPrimary_muscle_group_id(int primary_muscle_group_id) {
        this.primary_muscle_group_id = primary_muscle_group_id;
    }

    public int getRating() {
        return rating;
    }

    public void setRating(int rating) {
        this.rating = rating;
    }

    public String getDifficulty_level() {
        return difficulty_level;
    }

    public void setDifficulty_level(String difficulty_level) {
        this.difficulty_level = difficulty_level;
    }

    public String getYoutube_url() {
        return youtube_url;
    }

    public void setYoutube_url(String youtube_url) {
        this.youtube_url = youtube_url;
    }

    public String getYouTubeId(){
        // Reads the v query parameter of the stored address, so an address ending in ?v=abc gives
        // abc; the result is null when there is no such parameter.
        return Uri.parse(youtube_url).getQueryParameter("v");
    }

    public String getImageURL(){

        // A null or empty address means no thumbnail, and null is returned before any parsing is
        // tried.
        if ( StringUtils.stringNullOrEmpty(youtube_url) )
            return null;

        // Inserts the extracted video id into the fixed high-quality thumbnail path.
        return String.format("http://img.youtube.com/vi/%1s/hqdefault.jpg", getYouTubeId());
    }

    public int getAverage_rep_time() {
        return average_rep_time;
    }

    public String getPace() {
        return pace;
    }

    public int getScoring_difficulty() {
        return scoring_difficulty;
    }

    public int getMet() {
        return met;
    }

    public long getMechanics_type_id() {
        return mechanics_type_id;
    }

    public String getOtherNames() {
        return other_names == null ? "" : other_names;
    }

    public String[] getOtherNamesArray() {
        String[] toReturn = new String[0];

        // Splits on commas only, without trimming: "Press, Bench press" yields "Press" and " Bench
        // press"; a null column yields an empty array.
        if ( other_names != null )
            toReturn = other_names.split(",");

        return toReturn;
    }

    @Override
    public int compareTo(AppObject another) {
        // Against another exercise, compares getRank values so unranked ones land last; against
        // any other AppObject, uses the inherited name order.
        if ( another instanceof ExerciseObject )
            return Integer.valueOf(getRank()).compareTo(((ExerciseObject) another).getRank());

        return super.compareTo(another);
    }

    @Override
    public boolean equals(Object o) {
        if ( this == o )
            return true;

        if ( o == null || getClass() != o.getClass() )
            return false;

        // Checks id and name first through AppObject, then each column below; other_names is not
        // among them.
        if ( !super.equals(o) )
            return false;

        ExerciseObject that = (ExerciseObject) o;

        if ( average_rep_time != that.average_rep_time )
            return false;

        if ( mechanics_type_id != that.mechanics_type_id )
            return false;

        if ( met != that.met )
            return false;

        if ( primary_muscle_group_id != that.primary_muscle_group_id )
            return false;

        if ( rank != that.rank )
            return false;

        if ( rating != that.rating )
            return false;

        if ( scoring_difficulty != that.scoring_difficulty )
            return false;

        if ( difficulty_level != null ? !difficulty_level.equals(that.difficulty_level) : that.difficulty_level != null )
            return false;

        if ( muscle_groups != null ? !muscle_groups.equals(that.muscle_groups) : that.muscle_groups != null )
            return false;

        if ( pace != null ? !pace.equals(that.pace) : that.pace != null )
            return false;

        if ( steps != null ? !steps.equals(that.steps) : that.steps != null )
            return false;

        if ( tips != null ? !tips.equals(that.tips) : that.tips != null )
            return false;

        if ( types != null ? !types.equals(that.types) : that.types != null )
            return false;

        if ( variations != null ? !variations.equals(that.variations) : that.variations != null )
            return false;

        if ( youtube_url != null ? !youtube_url.equals(that.youtube_url) : that.youtube_url != null )
            return false;

        return true;
    }

    @Override
    public int hashCode() {
        // Mixes only fields that equals also compares, so equal exercises always get equal hashes;
        // id, name and other_names do not contribute.
        int result = rank;
        result = 31 * result + primary_muscle_group_id;
        result = 31 * result + rating;
        result = 31 * result + (difficulty_level != null ? difficulty_level.hashCode() : 0);
        result = 31 * result + (youtube_url != null ? youtube_url.hashCode() : 0);
        result = 31 * result + average_rep_time;
        result = 31 * result + (pace != null ? pace.hashCode() : 0);
        result = 31 * result + scoring_difficulty;
        result = 31 * result + met;
        result = 31 * result + (int) (mechanics_type_id ^ (mechanics_type_id >>> 32));
        result = 31 * result + (muscle_groups != null ? muscle_groups.hashCode() : 0);
        result = 31 * result + (types != null ? types.hashCode() : 0);
        result = 31 * result + (tips != null ? tips.hashCode() : 0);
        result = 31 * result + (steps != null ? steps.hashCode() : 0);
        result = 31 * result + (variations != null ? variations.hashCode() : 0);
        return result;
    }

    @Override
    public boolean filter(String constraint) {
        // Case-insensitive substring match tried on the name, then each other name, then non-null
        // muscle groups; the first hit stops the search. For example the constraint "BICEP" misses
        // the name "Curl" but matches the muscle group "Biceps".
        boolean toReturn = false;

        if ( getName().toLowerCase().contains(constraint.toLowerCase()) ) {
            toReturn = true;
        } else {
            for ( String otherName : getOtherNamesArray() ) {
                if ( otherName.toLowerCase().contains(constraint.toLowerCase()) ) {
                    toReturn = true;
                    break;
                }
            }

            if ( !toReturn ) {
                for ( String name : getMuscleGroups() )
                    if ( name != null )
                        if ( name.toLowerCase().contains(constraint.toLowerCase()) ) {
                            toReturn = true;
                            break;
                        }
            }
        }

        return toReturn;
    }

    public List<String> getAllKeywords() {
        List<String> toReturn = new ArrayList<String>();

        // Name goes first, then other names, then non-null muscle groups, each lower-cased and
        // stripped of accents, so "Élévation" becomes "elevation"; duplicates are kept.
        toReturn.add(deAccent(getName().toLowerCase()));

        for ( String name : getOtherNamesArray() )
            toReturn.add(deAccent(name.toLowerCase()));

        for ( String name : getMuscleGroups() )
            if ( name != null )
                toReturn.add(deAccent(name.toLowerCase()));

        return toReturn;
    }

    public void init(){

    }
}
