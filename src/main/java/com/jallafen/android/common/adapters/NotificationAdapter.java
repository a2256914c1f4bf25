/*
 * Fetches the user's notifications on request and shows them as a list. refresh sends the request
 * through AppRequest. A JSONArray answer is turned into NotificationObjects, sorted, stored in the
 * background and set as the adapter's objects. Any other answer leaves the list as it was. An auth
 * failure empties it, and every outcome ends by running the caller's onDone. getUnreadCount counts
 * the unread rows in whatever list is held at that moment.
 */
package com.jallafen.android.common.adapters;

import android.view.View;
import android.view.ViewGroup;

import com.activeandroid.manager.SingleDBManager;
import com.alibaba.fastjson.JSONArray;
import com.jallafen.android.common.objects.user.NotificationObject;
import com.jallafen.android.common.requests.AppRequest;
import com.jallafen.android.common.requests.RequestHelper;
import com.jallafen.android.common.responses.AppRequestCallback;
import com.jallafen.android.common.views.notifications.NotificationView;
import com.lorretor.android.poweradapter.PowerObjectAdapter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The user's notifications from GET notifications, newest first, each kept as a NotificationObject
 * row. A row is a NotificationView.
 */
public class NotificationAdapter extends PowerObjectAdapter<List<NotificationObject>, NotificationObject> {

    public NotificationAdapter() {
        super(new ArrayList<NotificationObject>());
    }

    /**
     * onDone (may be null) runs once the request is answered, whatever the answer.
     */
    public void refresh(final Runnable onDone) {
        AppRequest.execute(RequestHelper.NOTIFICATIONS, true, new AppRequestCallback<Object>() {
            @Override
            public void onResponse(Object response) {
                // A null answer or one that is not an array is ignored: the current list stays,
                // but onDone still runs.
                if (response instanceof JSONArray) {
                    JSONArray json = (JSONArray) response;
                    List<NotificationObject> notifications = new ArrayList<NotificationObject>();
                    for (int i = 0; i < json.size(); i++) {
                        notifications.add(new NotificationObject(json.getJSONObject(i)));
                    }
                    // The order comes from NotificationObject's own compareTo.
                    Collections.sort(notifications);
                    // The rows are shown from the in-memory list right away; storing them does not
                    // hold up the display.
                    SingleDBManager.getSharedInstance().addAllInBackground(notifications);
                    setObjects(notifications);
                    notifyDataSetChanged();
                }
                done();
            }

            @Override
            public void onFailure(Throwable error, String message) {
                // A failed request keeps whatever list was shown before.
                done();
            }

            /**
             * Nobody is signed in, so there is nothing to list.
             */
            @Override
            public void onAuthFailure(Throwable error, String message) {
                clear();
                done();
            }

            // Each of the three callback paths calls this once, so onDone runs once per answer.
            private void done() {
                if (onDone != null) {
                    onDone.run();
                }
            }
        }, "");
    }

    public int getUnreadCount() {
        int count = 0;
        // For example, three notifications of which one is read give 2.
        for (NotificationObject notification : mObjects) {
            if (!notification.isRead()) {
                count++;
            }
        }
        return count;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled view of any other class is not reused; a new NotificationView is built.
        NotificationView view = convertView instanceof NotificationView
                ? (NotificationView) convertView : new NotificationView(parent.getContext());
        view.setObject(getItem(position));
        return view;
    }
}
