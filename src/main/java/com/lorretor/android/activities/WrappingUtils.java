/*
 * Static helpers that choose the support or framework fragment API from the runtime type of the
 * activity or fragment, so callers such as ActivityModule can hold either kind as Object.
 */
package com.lorretor.android.activities;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

/**
 * Hides whether an activity uses support or framework fragments.
 */
public class WrappingUtils {
    public static void invalidateOptionsMenu(Activity activity) {
        activity.invalidateOptionsMenu();
    }

    public static Object findFragmentByTag(Activity activity, String tag) {
        // A FragmentActivity is searched only through its support manager; the result may be null.
        if (activity instanceof FragmentActivity) {
            return ((FragmentActivity) activity).getSupportFragmentManager().findFragmentByTag(tag);
        }
        return activity.getFragmentManager().findFragmentByTag(tag);
    }

    public static void setFragmentArguments(Object fragment, Bundle args) {
        // An object that is neither fragment type is ignored without error.
        if (fragment instanceof android.support.v4.app.Fragment) {
            ((android.support.v4.app.Fragment) fragment).setArguments(args);
        } else if (fragment instanceof android.app.Fragment) {
            ((android.app.Fragment) fragment).setArguments(args);
        }
    }
}
