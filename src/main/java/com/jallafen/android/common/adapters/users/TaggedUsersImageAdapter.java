/*
 * Shows the pictures of the tagged people and lets a tap remove one. The constructor copies the
 * ids and queues a database job that looks up each id locally. The ids found are kept and the rest
 * are gathered as missing. Back on the main thread, either the locally found people are added at
 * once, or the missing ids are first asked of the server. Every server outcome (answer, failure or
 * auth failure) ends in loaded, which adds the people through the id-checking insertAll and hands
 * the receiver a copy of the strip. Each picture is a new StateImageView. A tap removes that
 * person and then tells mOnClick.
 */
package com.jallafen.android.common.adapters.users;

import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import com.activeandroid.interfaces.CollectionReceiver;
import com.activeandroid.manager.SingleDBManager;
import com.activeandroid.runtime.DBRequest;
import com.alibaba.fastjson.JSONArray;
import com.jallafen.android.common.R;
import com.jallafen.android.common.objects.search.UserObject;
import com.jallafen.android.common.objects.user.UserInfoObject;
import com.jallafen.android.common.requests.AppRequest;
import com.jallafen.android.common.requests.RequestHelper;
import com.jallafen.android.common.responses.AppRequestCallback;
import com.jallafen.android.common.utils.MainThreadExecutor;
import com.lorretor.android.poweradapter.PowerObjectAdapter;
import com.lorretor.android.widget.StateImageView;

import java.util.ArrayList;
import java.util.List;

/**
 * The pictures of the tagged people. It starts with the people of the given ids (from the local
 * list, the others from the server) and hands them to the receiver once loaded. A tap on a
 * picture takes that person out, then tells the click listener; each picture's tag is its person.
 */
public class TaggedUsersImageAdapter extends PowerObjectAdapter<List<UserObject>, UserObject> {

    /**
     * May be null; when set it gets a copy of the strip once loading ends.
     */
    private final CollectionReceiver<UserObject> mOnLoaded;

    /**
     * May be null; it is called with a null parent.
     */
    private final AdapterView.OnItemClickListener mOnClick;

    public TaggedUsersImageAdapter(ArrayList<Long> userIds, CollectionReceiver<UserObject> onLoaded,
                                   AdapterView.OnItemClickListener onClick) {
        super(new ArrayList<UserObject>());
        mOnLoaded = onLoaded;
        mOnClick = onClick;
        // The ids are copied, so later changes to the caller's list do not reach the queued
        // lookup. A null list means no one to load.
        load(userIds == null ? new ArrayList<Long>() : new ArrayList<Long>(userIds));
    }

    private void load(final List<Long> userIds) {
        SingleDBManager.getSharedInstance().getQueue().add(new DBRequest() {
            @Override
            public void run() {
                final List<UserObject> users = new ArrayList<UserObject>();
                final List<Long> missing = new ArrayList<Long>();
                for (Long id : userIds) {
                    // Stored ids are strings, so each Long is looked up by its decimal form: 42
                    // becomes "42".
                    UserObject user = SingleDBManager.getSharedInstance().getObjectById(UserObject.class, String.valueOf(id));
                    if (user != null) {
                        users.add(user);
                    } else {
                        missing.add(id);
                    }
                }
                MainThreadExecutor.getInstance().execute(new Runnable() {
                    @Override
                    public void run() {
                        // With ids 1, 2 and 3 and only 1 and 3 stored, users holds 1 and 3,
                        // missing holds 2, and only 2 is asked of the server.
                        if (missing.isEmpty()) {
                            loaded(users);
                        } else {
                            // The server's people are appended to the local ones, so the locally
                            // found people come first.
                            loadFromServer(users, missing);
                        }
                    }
                });
            }
        });
    }

    /**
     * People not stored locally come from the server's user records.
     */
    private void loadFromServer(final List<UserObject> users, List<Long> missing) {
        AppRequest.execute(RequestHelper.USER_INDEX, true, new AppRequestCallback<JSONArray>() {
            @Override
            public void onResponse(JSONArray response) {
                // A null answer counts as no people found.
                for (int i = 0; response != null && i < response.size(); i++) {
                    users.add(new UserObject(new UserInfoObject(response.getJSONObject(i))));
                }
                loaded(users);
            }

            @Override
            public void onFailure(Throwable error, String message) {
                // A failed request still finishes with the local people, so the receiver is told.
                loaded(users);
            }

            @Override
            public void onAuthFailure(Throwable error, String message) {
                // An auth failure is handled like any other failure.
                loaded(users);
            }
        }, "", missing.toArray());
    }

    private void loaded(List<UserObject> users) {
        insertAll(users);
        if (mOnLoaded != null) {
            // A copy, so the receiver's changes do not alter the strip.
            mOnLoaded.onCollectionReceived(new ArrayList<UserObject>(getObjects()));
        }
    }

    /**
     * Adds the people not in the strip yet (people match by id), at the end.
     */
    @Override
    public void insertAll(List<UserObject> users) {
        List<UserObject> added = new ArrayList<UserObject>();
        for (UserObject user : users) {
            // If the strip already holds id "7", a batch of 7, 9 and the same 9 object again adds
            // 9 only once.
            if (indexOfId(user.getId()) < 0 && !added.contains(user)) {
                added.add(user);
            }
        }
        super.insertAll(added);
    }

    private int indexOfId(String id) {
        for (int i = 0; i < getObjects().size(); i++) {
            // Entries without an id never match, so they never count as already present.
            if (getObjects().get(i).getId() != null && getObjects().get(i).getId().equals(id)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Marks everyone in the strip as tagged now, which orders the recent list.
     */
    public void markRecentTime() {
        // One time for everyone, so the people tagged together tie in the recent order.
        long now = System.currentTimeMillis();
        for (UserObject user : getObjects()) {
            user.setTaggedTime(now);
        }
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        final UserObject user = getItem(position);
        // A new view on every call; convertView is not reused.
        StateImageView image = new StateImageView(parent.getContext());
        image.setImage(user.getImage())
                .resize((int) parent.getResources().getDimension(R.dimen.tagged_user_width),
                        (int) parent.getResources().getDimension(R.dimen.tagged_user_height))
                .setPlaceHolder(R.drawable.profile_image_placeholder)
                .setError(R.drawable.profile_image_placeholder)
                .load();
        image.setTag(user);
        image.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The person object itself is removed, not every entry with its id.
                getObjects().remove(user);
                notifyDataSetChanged();
                if (mOnClick != null) {
                    // Both position and id are the position this picture was bound at.
                    mOnClick.onItemClick(null, v, position, position);
                }
            }
        });
        return image;
    }
}
