/*
 * Lists people to tag and tracks which of them are checked. With recent set, the constructor
 * queues a database read of the stored UserObjects, sorts them by tagged time with the latest
 * first, and sets them on the main thread. setTerm instead asks the server to search for a term
 * and replaces the list with the people found. The checked people live in mSelected, apart from
 * the listed objects, so checks survive a change of list. getView and onItemClick compare people
 * by id against it. A click toggles the person, redraws the checks and then calls the caller's
 * listener.
 */
package com.jallafen.android.common.adapters.users;

import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import com.activeandroid.manager.SingleDBManager;
import com.activeandroid.query.Select;
import com.activeandroid.runtime.DBRequest;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.jallafen.android.common.objects.search.UserObject;
import com.jallafen.android.common.requests.AppRequest;
import com.jallafen.android.common.requests.RequestHelper;
import com.jallafen.android.common.responses.AppRequestCallback;
import com.jallafen.android.common.utils.MainThreadExecutor;
import com.jallafen.android.common.views.GroupCell;
import com.lorretor.android.poweradapter.PowerObjectAdapter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * People to tag: the recently tagged ones (stored locally, latest first) or the server's search
 * results for a term. A click checks or unchecks the person, then goes on to the registered
 * listener.
 */
public class TaggedUsersAdapter extends PowerObjectAdapter<List<UserObject>, UserObject> implements AdapterView.OnItemClickListener {

    /**
     * Kept apart from the listed objects, so a search that replaces the list does not drop the
     * checks.
     */
    private List<UserObject> mSelected = new ArrayList<UserObject>();

    private AdapterView.OnItemClickListener mOnItemClickListener;

    /**
     * The latest term asked for; each reply compares its own term against it.
     */
    private String mTerm;

    public TaggedUsersAdapter(boolean recent) {
        super(new ArrayList<UserObject>());
        // Without recent the list stays empty until setTerm is called.
        if (recent) {
            loadRecent();
        }
    }

    private void loadRecent() {
        SingleDBManager.getSharedInstance().getQueue().add(new DBRequest() {
            @Override
            public void run() {
                // Runs on the database queue, off the main thread; the result is handed back
                // below.
                final List<UserObject> users = new Select().from(UserObject.class).execute();
                Collections.sort(users, new Comparator<UserObject>() {
                    @Override
                    public int compare(UserObject a, UserObject b) {
                        // b is compared with a, so the order is descending: tagged times 100, 300
                        // and 200 sort as 300, 200, 100.
                        return Long.valueOf(b.getTaggedTime()).compareTo(a.getTaggedTime());
                    }
                });
                // The adapter's list is changed only on the main thread, where the list view reads
                // it.
                MainThreadExecutor.getInstance().execute(new Runnable() {
                    @Override
                    public void run() {
                        setObjects(users);
                        notifyDataSetChanged();
                    }
                });
            }
        });
    }

    /**
     * Searches the server's people; the results replace the list. A reply for an older term is
     * dropped.
     */
    public void setTerm(final String term) {
        mTerm = term;
        AppRequest.execute(RequestHelper.SEARCH_USERS, true, new AppRequestCallback<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                // If setTerm("an") is followed by setTerm("ann"), a late reply for "an" finds
                // mTerm is "ann" and is dropped. A null reply is dropped too, keeping the current
                // list.
                if (response == null || !term.equals(mTerm)) {
                    return;
                }
                List<UserObject> users = new ArrayList<UserObject>();
                JSONObject results = response.getJSONObject("results");
                // A reply without results or without a user array gives an empty list, which still
                // replaces the current one.
                JSONArray found = results == null ? null : results.getJSONArray("user");
                if (found != null) {
                    for (int i = 0; i < found.size(); i++) {
                        users.add(new UserObject(found.getJSONObject(i)));
                    }
                }
                setObjects(users);
                notifyDataSetChanged();
            }
        }, "", term);
    }

    public void setOnItemClickListener(AdapterView.OnItemClickListener listener) {
        mOnItemClickListener = listener;
    }

    /**
     * Checks exactly the given people.
     */
    public void setTagged(ArrayList<UserObject> tagged) {
        // tagged must not be null. The checks are replaced, not merged.
        mSelected.clear();
        mSelected.addAll(tagged);
        notifyDataSetChanged();
    }

    /**
     * The checked people; the list itself, so changes to it change the checks.
     */
    public List<UserObject> getSelected() {
        // Changes made through this list show after the next redraw.
        return mSelected;
    }

    /**
     * The same person may come from the local list or from a search, so people match by id.
     */
    private UserObject selectedWithId(String id) {
        for (UserObject user : mSelected) {
            // People without an id never match, so they never show as checked.
            if (user.getId() != null && user.getId().equals(id)) {
                return user;
            }
        }
        return null;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        GroupCell cell = convertView instanceof GroupCell ? (GroupCell) convertView : new GroupCell(parent.getContext());
        UserObject user = getItem(position);
        cell.setUserObject(user);
        // Every row is put in select mode so its check can show.
        cell.setSelectMode(true);
        cell.setChecked(selectedWithId(user.getId()) != null);
        return cell;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        UserObject user = getItem(position);
        UserObject selected = selectedWithId(user.getId());
        // The entry already checked is removed, which may be another object for the same id.
        if (selected != null) {
            mSelected.remove(selected);
        } else {
            mSelected.add(user);
        }
        // The checks are redrawn before the caller's listener runs.
        notifyDataSetChanged();

        if (mOnItemClickListener != null) {
            mOnItemClickListener.onItemClick(parent, view, position, id);
        }
    }
}
