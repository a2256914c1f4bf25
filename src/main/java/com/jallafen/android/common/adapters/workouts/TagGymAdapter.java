/*
 * Holds the gyms shown in a sticky-header list together with the one selected gym. In recent mode
 * the constructor queues a database read that gathers each distinct gym from the stored workouts
 * and hands the list back on the main thread; setTerm instead fills the list from a server search.
 * Every change to the list or to the selection calls notifyDataSetChanged, so getView redraws
 * names and checkmarks. All rows share a single header whose title depends on the mode, and a row
 * click moves the selection.
 */
package com.jallafen.android.common.adapters.workouts;

import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;

import com.activeandroid.manager.SingleDBManager;
import com.activeandroid.query.Select;
import com.activeandroid.runtime.DBRequest;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.jallafen.android.common.R;
import com.jallafen.android.common.objects.userworkouts.GymSearchObject;
import com.jallafen.android.common.objects.userworkouts.UserWorkoutObject;
import com.jallafen.android.common.requests.AppRequest;
import com.jallafen.android.common.requests.RequestHelper;
import com.jallafen.android.common.responses.AppRequestCallback;
import com.jallafen.android.common.utils.MainThreadExecutor;
import com.jallafen.android.common.views.GroupCell;
import com.jallafen.android.common.views.SectionHeaderView;
import com.lorretor.android.util.StringUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;

/**
 * Gyms to pick one from: the recent ones (the gyms of the workouts in the local history, newest
 * workout first) or the server's search results for a term. A click selects the gym; the selected
 * one shows checked.
 */
public class TagGymAdapter extends BaseAdapter implements StickyListHeadersAdapter, AdapterView.OnItemClickListener {

    /**
     * Fixed at construction: it decides whether the constructor loads recent gyms and which header
     * title every row shows.
     */
    private final boolean mRecent;

    /**
     * Replaced as a whole rather than changed in place. It starts empty, so getCount is 0 until a
     * load or a search reply arrives.
     */
    private List<GymSearchObject> mGyms = new ArrayList<GymSearchObject>();

    /**
     * Matched to rows by id only, so a selected object built elsewhere still checks the row with
     * the same id.
     */
    private GymSearchObject mSelected;

    /**
     * The most recent term asked for; each search reply compares its own term against this to drop
     * stale results.
     */
    private String mTerm;

    public TagGymAdapter(boolean recent) {
        mRecent = recent;
        if (recent) {
            loadRecent();
        }
    }

    /**
     * The query and sort run as a DBRequest on the shared database queue; only the final
     * assignment goes back to the main thread.
     */
    private void loadRecent() {
        SingleDBManager.getSharedInstance().getQueue().add(new DBRequest() {
            @Override
            public void run() {
                List<UserWorkoutObject> workouts = new Select().from(UserWorkoutObject.class).execute();
                Collections.sort(workouts, new Comparator<UserWorkoutObject>() {
                    @Override
                    public int compare(UserWorkoutObject a, UserWorkoutObject b) {
                        // Compares b to a, so the sort is descending: workouts dated 200 and 100
                        // end up as 200, then 100.
                        return Long.valueOf(b.getWorkout_date()).compareTo(a.getWorkout_date());
                    }
                });
                final List<GymSearchObject> gyms = new ArrayList<GymSearchObject>();
                // Tracks the ids already taken so a gym used in several workouts appears once, at
                // the place of its newest workout. For example, workouts at A (newest), B, then A
                // again give the list A, B.
                List<String> ids = new ArrayList<String>();
                for (UserWorkoutObject workout : workouts) {
                    GymSearchObject gym = workout.gymSearchObject();
                    // Workouts with no gym are skipped.
                    if (gym != null && !ids.contains(gym.getId())) {
                        ids.add(gym.getId());
                        gyms.add(gym);
                    }
                }
                // The list is swapped and the adapter notified on the main thread, where the list
                // views read it.
                MainThreadExecutor.getInstance().execute(new Runnable() {
                    @Override
                    public void run() {
                        mGyms = gyms;
                        notifyDataSetChanged();
                    }
                });
            }
        });
    }

    /**
     * Searches the server's gyms; the results replace the list. A reply for an older term is
     * dropped.
     */
    public void setTerm(final String term) {
        mTerm = term;
        AppRequest.execute(RequestHelper.SEARCH_GYMS, true, new AppRequestCallback<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                // A null response is ignored, which leaves the previous list in place.
                if (response == null || !term.equals(mTerm)) {
                    return;
                }
                List<GymSearchObject> gyms = new ArrayList<GymSearchObject>();
                JSONObject results = response.getJSONObject("results");
                // A reply with no results object or no gym array yields an empty list, which
                // clears the earlier results.
                JSONArray found = results == null ? null : results.getJSONArray("gym");
                if (found != null) {
                    for (int i = 0; i < found.size(); i++) {
                        gyms.add(new GymSearchObject(found.getJSONObject(i)));
                    }
                }
                mGyms = gyms;
                notifyDataSetChanged();
            }
        }, "", term);
    }

    public void setSelected(GymSearchObject selected) {
        mSelected = selected;
        notifyDataSetChanged();
    }

    public GymSearchObject getSelected() {
        return mSelected;
    }

    /**
     * With no selection, or a selection without an id, no row shows checked.
     */
    private boolean isSelected(GymSearchObject gym) {
        return mSelected != null && mSelected.getId() != null && mSelected.getId().equals(gym.getId());
    }

    /**
     * Search results carry the gym's name as their term; gyms made from a Gym carry it as name.
     */
    private static String nameOf(GymSearchObject gym) {
        return StringUtils.stringNotNullOrEmpty(gym.getTerm()) ? gym.getTerm() : gym.getName();
    }

    @Override
    public int getCount() {
        return mGyms.size();
    }

    @Override
    public GymSearchObject getItem(int position) {
        return mGyms.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Positions serve as ids, so ids do not follow a gym when the list is replaced.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled view is reused only if it is a GroupCell; otherwise a new cell is made.
        GroupCell cell = convertView instanceof GroupCell ? (GroupCell) convertView : new GroupCell(parent.getContext());
        GymSearchObject gym = getItem(position);
        cell.setText(nameOf(gym));
        cell.setSelectMode(true);
        // Checked state is recomputed on every bind, so notifyDataSetChanged after setSelected
        // moves the check mark.
        cell.setChecked(isSelected(gym));
        return cell;
    }

    @Override
    public View getHeaderView(int position, View convertView, ViewGroup parent) {
        SectionHeaderView header = convertView instanceof SectionHeaderView ? (SectionHeaderView) convertView
                : new SectionHeaderView(parent.getContext(), null);
        Map<String, Object> data = new HashMap<String, Object>();
        // The title comes from mRecent, not from the position, because there is only one section.
        data.put("text", parent.getContext().getString(mRecent ? R.string.gym_recent : R.string.gym_search_results));
        header.setData(data);
        return header;
    }

    @Override
    public long getHeaderId(int position) {
        // Every row has header id 0, so the sticky list shows a single header over all rows.
        return 0;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Selecting through setSelected also notifies the adapter, so the check moves at once.
        setSelected(getItem(position));
    }
}
