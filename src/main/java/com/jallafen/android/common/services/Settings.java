/*
 * Holds settings loaded from the API's /settings endpoint, namely a registration flag, a tab list
 * and translation strings, and triggers a Messenger event each time they are replaced. The
 * constructor registers for the seed-finished event, makes one request with the XOR cache policy
 * and then calls refresh, which makes another with the cache ignored. refresh also runs after
 * every seed. Until a response arrives, the getters return the defaults: false, an empty list and
 * an I18n with no strings.
 */
package com.jallafen.android.common.services;

import android.util.Log;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.jallafen.android.common.R;
import com.jallafen.android.common.app.Application;

import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Settings implements Messenger.Observer {
    private static final String TAG = "Settings";

    public static final String SERVICES_SETTINGS_DATA_CHANGED = "services::settings::data::changed";

    private static Settings instance;

    private Boolean allowRegistration = false;
    /**
     * The raw-List double cast lets a JSONArray serve as List<String> without checking its
     * elements.
     */
    private List<String> tabs = (List<String>) (List) new JSONArray();
    private I18n i18n = new I18n(new JSONObject());

    public static synchronized Settings getInstance() {
        if (null == instance) {
            instance = new Settings();
            Log.i(TAG, "Settings");
        }

        return instance;
    }

    /**
     * Both requests apply their response through updateSettings, so whichever answers last decides
     * the values. Errors are dropped and leave the current values in place.
     */
    public Settings() {
        Messenger.getInstance().register(Resource.SERVICES_RESOURCE_SEED_FINISHED, this);

        String url = Application.getInstance().getString(R.string.api_base_url) + "/settings";

        Api.getInstance().get(url, null, Api.HTTPCachePolicy.XOR, new Api.ApiResolvedCallback() {
            @Override
            public void onResolved(Throwable error, Api.ApiResponse response) {
                if (response != null) {
                    updateSettings((JSONObject) response.getJson());
                }
            }
        });

        refresh();
    }

    @Override
    public void handleMessage(String messageName, Map<String, ?> data) {
        if (messageName.equals(Resource.SERVICES_RESOURCE_SEED_FINISHED)) {
            refresh();
        }
    }

    public void refresh() {
        String url = Application.getInstance().getString(R.string.api_base_url) + "/settings";

        Api.getInstance().get(url, null, Api.HTTPCachePolicy.Ignore, new Api.ApiResolvedCallback() {
            @Override
            public void onResolved(Throwable error, Api.ApiResponse response) {
                if (response != null) {
                    updateSettings((JSONObject) response.getJson());
                }
            }
        });
    }

    public Boolean getAllowRegistration() { return allowRegistration; }

    public List<String> getTabs() { return tabs; }

    public I18n getI18n() { return i18n; }

    public class I18n {
        JSONObject data;

        public I18n(JSONObject data) {
            this.data = data;
        }

        /**
         * Replaces each %{a.b} placeholder with the string found at that dotted path, then applies
         * String.format. For example, key "%{tabs.home} (%d)" with data {"tabs":{"home":"Home"}}
         * and argument 3 gives "Home (3)". An unresolved path becomes "", and a '%' inside a
         * looked-up value is read as a format specifier.
         */
        public String format(String key, Object... arguments) {
            String result = key;

            Pattern pattern = Pattern.compile("%\\{([^}]+)\\}");
            Matcher matcher = pattern.matcher(key);

            while (matcher.find()) {
                String placeholder = matcher.group(0);
                String keyPath = matcher.group(1);

                result = result.replace(placeholder, valueForKeyPath(data, keyPath));
            }

            return String.format(result, arguments);
        }
    }

    /**
     * A null body is ignored. getJSONArray and getJSONObject return null for absent keys, so a
     * response without "tabs" or "i18n" leaves tabs or the I18n data null, while a missing flag
     * reads as false.
     */
    private void updateSettings(JSONObject json) {
        if (json == null) {
            return;
        }

        allowRegistration = json.getBooleanValue("allow_registration");
        tabs = (List<String>) (List) json.getJSONArray("tabs");
        i18n = new I18n(json.getJSONObject("i18n"));

        Messenger.getInstance().trigger(SERVICES_SETTINGS_DATA_CHANGED);
    }

    /**
     * Walks the dotted path through nested objects and stops at the first String it meets. With
     * {"a":{"b":"x"}}, "a.b" gives "x". With {"a":"y"}, it gives "y" and ignores the rest of the
     * path. A missing key, a null current object or a non-string leaf gives "".
     */
    private String valueForKeyPath(JSONObject json, String keyPath) {
        JSONObject currentObject = json;
        String value;

        String[] keys = keyPath.split("\\.");

        value = "";

        for (String key : keys) {
            if (currentObject == null) {
                break;
            }

            if (currentObject.get(key) instanceof String) {
                value = (String) currentObject.get(key);

                break;
            }

            else if (currentObject.get(key) instanceof JSONObject) {
                currentObject = (JSONObject) currentObject.get(key);

                continue;
            }

            break;
        }

        return value;
    }
}
