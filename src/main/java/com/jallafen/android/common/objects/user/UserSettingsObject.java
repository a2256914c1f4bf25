package com.jallafen.android.common.objects.user;

import com.activeandroid.annotation.Ignore;
import com.alibaba.fastjson.JSONObject;
import com.jallafen.android.common.objects.AppObject;

/**
 * The user's settings from GET users/settings (field names are the JSON keys), kept in
 * UserSettingsCache. Both flags are off until the server says otherwise.
 */
@Ignore
public class UserSettingsObject extends AppObject {

    private boolean push_notifications;
    private boolean vibrate_on_timer_expired;

    public UserSettingsObject() {
    }

    public UserSettingsObject(JSONObject json) {
        super(json);
    }

    public boolean isPush_notifications() {
        return push_notifications;
    }

    public boolean isVibrate_on_timer_expired() {
        return vibrate_on_timer_expired;
    }
}
