/*
 * Keeps the user's settings in the "user_settings" file. The getData override never returns null,
 * so hasData checks the stored value directly.
 */
package com.jallafen.android.common.caches;

import com.jallafen.android.common.objects.user.UserSettingsObject;

/**
 * The user's settings as last fetched. getData gives the defaults while nothing is stored.
 */
public class UserSettingsCache extends ObjectFileCache<UserSettingsObject> {

    private static UserSettingsCache sharedInstance;

    UserSettingsCache() {
        super("user_settings");
    }

    public static synchronized UserSettingsCache getSharedInstance() {
        if (sharedInstance == null) {
            sharedInstance = new UserSettingsCache();
        }

        return sharedInstance;
    }

    @Override
    public synchronized UserSettingsObject getData() {
        UserSettingsObject data = super.getData();

        // The default object is created anew on each call and is not stored, so changes made to it
        // are lost unless they are passed to setData.
        return data != null ? data : new UserSettingsObject();
    }

    @Override
    public synchronized boolean hasData() {
        // This must use super.getData because the overridden getData never returns null.
        return super.getData() != null;
    }
}
