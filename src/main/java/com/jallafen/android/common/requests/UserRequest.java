package com.jallafen.android.common.requests;

import com.jallafen.android.common.responses.AppRequestCallback;

/**
 * Requests about the signed-in user.
 */
public class UserRequest {

    /**
     * Marks the user's notifications from start to end (their times) read; nothing waits for the
     * answer.
     */
    public static void readNotifications(long start, long end) {
        AppRequest.execute(RequestHelper.NOTIFICATIONS_READ, true, new AppRequestCallback<Object>() {
            @Override
            public void onResponse(Object response) {
            }
        }, "", start, end);
    }
}
