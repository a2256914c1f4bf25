/*
 * Shows or hides groups of views, given directly or as ids in an Activity; each public method
 * funnels into the private varargs setVisibility, which skips null views.
 */
package com.lorretor.android.util;

import android.app.Activity;
import android.view.View;

public class ViewUtils {
    public static void setViewsVisible(View... views) {
        setVisibility(View.VISIBLE, views);
    }

    public static void setViewsGone(View... views) {
        setVisibility(View.GONE, views);
    }

    public static void setViewsVisible(Activity activity, int... ids) {
        setVisibility(activity, View.VISIBLE, ids);
    }

    public static void setViewsGone(Activity activity, int... ids) {
        setVisibility(activity, View.GONE, ids);
    }

    public static void setViewVisibilityWithCondition(boolean visible, View... views) {
        // False means GONE, not INVISIBLE, so the view also gives up its layout space.
        setVisibility(visible ? View.VISIBLE : View.GONE, views);
    }

    private static void setVisibility(Activity activity, int visibility, int... ids) {
        for (int id : ids) {
            // An id with no matching view yields null, which the null check below skips.
            setVisibility(visibility, activity.findViewById(id));
        }
    }

    private static void setVisibility(int visibility, View... views) {
        for (View view : views) {
            if (view != null) {
                view.setVisibility(visibility);
            }
        }
    }
}
