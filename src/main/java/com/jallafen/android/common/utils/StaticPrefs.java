/*
 * Each call looks up the application's default preferences afresh. Writes use apply: the in-memory
 * value changes at once and reaches disk asynchronously, with no report if the write fails.
 */
package com.jallafen.android.common.utils;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.jallafen.android.common.app.Application;

/**
 * Static access to the app's default SharedPreferences.
 */
public class StaticPrefs {

    private static SharedPreferences getPrefs() {
        return PreferenceManager.getDefaultSharedPreferences(Application.getInstance());
    }

    /**
     * The default is used only when the key is absent; a key stored with another type throws
     * ClassCastException.
     */
    public static long getLong(String key, long defaultValue) {
        return getPrefs().getLong(key, defaultValue);
    }

    public static void putLong(String key, long value) {
        getPrefs().edit().putLong(key, value).apply();
    }

    public static boolean getBool(String key, boolean defaultValue) {
        return getPrefs().getBoolean(key, defaultValue);
    }

    public static void putBoolean(String key, boolean value) {
        getPrefs().edit().putBoolean(key, value).apply();
    }

    public static void remove(String key) {
        getPrefs().edit().remove(key).apply();
    }
}
