package com.jallafen.android.common.push;

import com.google.firebase.iid.FirebaseInstanceId;
import com.jallafen.android.common.caches.UserInfoCache;
import com.jallafen.android.common.requests.AppRequest;
import com.jallafen.android.common.requests.RequestHelper;
import com.jallafen.android.common.responses.AppRequestCallback;

/**
 * Push messages (FCMMessagingService) reach the signed-in user's device once the server knows its
 * token.
 */
public class PushUtils {

    /**
     * Registers this device's push token for the signed-in user; nothing happens while signed out
     * or without a token.
     */
    public static void checkPushRegistration() {
        String token = FirebaseInstanceId.getInstance().getToken();

        if (token == null || !UserInfoCache.isLoggedIn()) {
            return;
        }

        AppRequest.execute(RequestHelper.REGISTER_PUSH, true, new AppRequestCallback<Object>() {
            @Override
            public void onResponse(Object response) {
            }
        }, "", token);
    }
}
