package com.jallafen.android.common.caches;

import com.jallafen.android.common.objects.user.UserInfoObject;

/**
 * The signed-in user (with the auth token); set at sign-in, erased at logout.
 */
public class UserInfoCache extends ObjectFileCache<UserInfoObject> {

    private static UserInfoCache sharedInstance;

    UserInfoCache() {
        super("user_info");
    }

    public static synchronized UserInfoCache getSharedInstance() {
        if (sharedInstance == null) {
            sharedInstance = new UserInfoCache();
        }

        return sharedInstance;
    }

    public static boolean isLoggedIn() {
        return getSharedInstance().hasData();
    }
}
