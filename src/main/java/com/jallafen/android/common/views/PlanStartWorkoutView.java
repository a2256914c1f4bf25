/*
 * Builds a spinner listing a plan's workouts and keeps the chosen entry, so getSelectedWorkoutId()
 * can return its plan-workout id. The inner adapter groups the workouts by group id and sorts each
 * group by sort order. It then orders the groups by their first workout, and flattens everything
 * into id/text maps. setupSpinnerView attaches that adapter and seeds the selection with the first
 * entry. onItemSelected replaces the selection from then on. The Plan constructor assigns mPlan
 * before setupUI inflates the layout, because setupSpinnerView does nothing while mPlan is null.
 */
package com.jallafen.android.common.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.jallafen.android.common.R;
import com.jallafen.android.common.models.Plan;
import com.jallafen.android.common.models.PlanWorkout;
import com.lorretor.android.powerinflater.view.PIMethod;
import com.lorretor.android.powerinflater.view.PIView;
import com.lorretor.android.powerinflater.view.PowerInflater;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Shows a plan's workouts in a spinner as "Week N, Day M: name" and reports the chosen workout's
 * id. Only the Plan constructor supplies a plan; the other two leave mPlan null, and then the
 * spinner stays empty with nothing selected.
 */
public class PlanStartWorkoutView extends LinearLayout implements AdapterView.OnItemSelectedListener {
    private static final String TAG = "PlanStartWorkoutsView";

    /**
     * Holds the "id"/"text" map of the current spinner entry; it stays null while there is no
     * plan.
     */
    protected Map selectedWorkout;
    protected Plan mPlan;

    @PIView
    private Spinner spinnerView;

    public PlanStartWorkoutView(Context context, Plan plan) {
        super(context);
        mPlan = plan;
        setupUI(context);
    }

    public PlanStartWorkoutView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setupUI(context);
    }

    public PlanStartWorkoutView(Context context, AttributeSet attrs, int style) {
        super(context, attrs, style);
        setupUI(context);
    }

    protected void setupUI(Context context) {
        PowerInflater.inflate(this, context, R.layout.view_plan_start_workout);
    }

    /**
     * Receives the spinner from the inflated layout and installs the adapter built from mPlan,
     * with this view as the selection listener.
     */
    @PIMethod
    private void setupSpinnerView(Spinner spinner) {
        if (mPlan == null) return;
        PlanStartWorkoutsAdapter adapter = new PlanStartWorkoutsAdapter(mPlan, this.getContext());

        spinner.setAdapter(adapter);
        spinner.setOnItemSelectedListener(this);

        // Seeds the selection with the first entry, so getSelectedWorkoutId() has a value before
        // the user touches the spinner.
        selectedWorkout = (Map) adapter.getItem(0);
    }

    @Override public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
        // Reads the map back from the adapter by position; getItemId is not used to identify
        // entries.
        selectedWorkout = (Map) spinnerView.getAdapter().getItem(position);
    }

    @Override public void onNothingSelected(AdapterView<?> adapterView) {
    }

    public Long getSelectedWorkoutId() {
        // With no selection, for example when no plan was given, this returns 0 instead of null.
        if (selectedWorkout == null) return 0L;
        return (Long) selectedWorkout.get("id");
    }

    private class PlanStartWorkoutsAdapter extends BaseAdapter {
        protected List items;

        /**
         * Builds the flat entry list once, so the order and labels are fixed when the adapter is
         * created.
         */
        public PlanStartWorkoutsAdapter(Plan plan, final Context context) {
            // Group Workouts
            final Map<Integer, List<PlanWorkout>> workoutGroups = new HashMap<>();
            for (PlanWorkout workout : plan.getWorkouts()) {
                Long group = workout.getGroupId();

                // Groups are keyed by the int value of the workout's group id, and each list is
                // created on first sight of its key.
                List<PlanWorkout> workouts = workoutGroups.get(group.intValue());
                if (workouts == null) {
                    workouts = new ArrayList<>();
                    workoutGroups.put(group.intValue(), workouts);
                }
                workouts.add(workout);
            }
            // Sort group workouts based on sort orders
            for (Integer group : workoutGroups.keySet()) {
                // Sorts each group by ascending sort order, and that order decides the "Day"
                // numbers inside a week.
                Collections.sort(workoutGroups.get(group), new Comparator<PlanWorkout>() {
                    @Override public int compare(PlanWorkout planWorkout, PlanWorkout planWorkout2) {
                        return planWorkout.getSortOrder().compareTo(planWorkout2.getSortOrder());
                    }
                });
            }
            // Convert workoutGroups into week list and sort groups based on their sort orders
            List<List<PlanWorkout>> workoutGroupList = new ArrayList<>(workoutGroups.values());
            // Orders groups by their first workout, which is the smallest after the inner sort.
            // For example, a group with orders [3,1] becomes [1,3] and comes before a group [2],
            // so it is Week 1 with two days and [2] is Week 2, Day 1.
            Collections.sort(workoutGroupList, new Comparator<List<PlanWorkout>>() {
                @Override
                public int compare(List<PlanWorkout> lhs, List<PlanWorkout> rhs) {
                    PlanWorkout o1 = lhs.get(0);
                    PlanWorkout o2 = rhs.get(0);
                    if (o1 != null && o2 != null) {
                        return o1.getSortOrder().compareTo(o2.getSortOrder());
                    }
                    return 0;
                }
            });

            List<Map<String, Object>> items = new ArrayList<>();
            for (int i = 0; i < workoutGroupList.size(); i++) {
                List<PlanWorkout> group = workoutGroupList.get(i);
                for (int s = 0; s < group.size(); s++) {
                    final PlanWorkout workout = group.get(s);
                    // Week and day numbers are 1-based: the week comes from the group's index and
                    // the day from its index within the group.
                    final String title = "Week " + (i + 1) + ", Day " + (s + 1) + ": " + workout.getName();
                    // Each entry carries only the plan-workout id under "id" and the label under
                    // "text"; both keys are read elsewhere in this file.
                    items.add(new HashMap<String, Object>() {{
                        put("id", workout.getPlanWorkoutId());
                        put("text", title);
                    }});
                }
            }
            this.items = items;
        }

        @Override public int getCount() {
            return items.size();
        }

        @Override public Object getItem(int position) {
            return items.get(position);
        }

        @Override public long getItemId(int position) {
            // Every entry reports id 0, so callers must go by position.
            return 0;
        }

        @Override public View getDropDownView(int position, View convertView, ViewGroup parent) {
            // Reuses the dropdown row when one is passed in and inflates a new one otherwise, then
            // sets the entry's label.
            if (convertView == null) {
                LayoutInflater layoutInflater = LayoutInflater.from(parent.getContext());
                convertView = layoutInflater.inflate(android.R.layout.simple_spinner_dropdown_item, parent, false);
            }

            Map map = (Map) getItem(position);
            String item = (String) map.get("text");
            TextView textView = (TextView) convertView;
            textView.setText(item);

            return convertView;
        }

        @Override public View getView(int position, View convertView, ViewGroup parent) {
            // The closed spinner's view is inflated fresh on each call and shows the same label as
            // the dropdown.
            TextView view = (TextView) View.inflate(parent.getContext(), android.R.layout.simple_spinner_item, null);
            String item = (String) ((Map) getItem(position)).get("text");
            view.setText(item);
            return view;
        }
    }
}
