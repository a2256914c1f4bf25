/*
 * Picks an in-app screen for a link URL by substring tests and swaps it into the content view
 * through the given DrawerLayoutModule. URLs ending in the plans or exercises section open those
 * home screens. Other plan URLs open a single plan by its last path segment. Everything else opens
 * a web view, and each navigation then calls the listener's onLinkDone if a listener is given.
 */
package com.jallafen.android.common.utils;

import android.os.Bundle;

import com.jallafen.android.common.R;
import com.jallafen.android.common.app.Application;
import com.jallafen.android.common.fragments.WebFragment;
import com.jallafen.android.common.fragments.exercises.ExerciseHomeFragment;
import com.jallafen.android.common.fragments.plans.PlanFragment;
import com.jallafen.android.common.fragments.plans.PlansHomeFragment;
import com.jallafen.android.common.requests.WebViewRequestHelper;
import com.lorretor.android.drawerlayout.DrawerLayoutModule;

public class ParseUrlUtils {

    public static void goToFragmentFromUrl(String urlString, DrawerLayoutModule drawerLayoutModule, CustomLinkMovementMethod.OnLinkClickListener listener) {
        Bundle fragmentBundle = new Bundle();
        fragmentBundle.putBoolean("ShowBack", true);
        // Plans are tested before exercises, so a URL containing both takes the plan route.
        if (urlString.contains("workout-plans")) {
            if (urlString.endsWith("workout-plans")) {
                drawerLayoutModule.replaceFragment(PlansHomeFragment.class, fragmentBundle, true, R.id.ContentView,
                        Application.getResourceString(R.string.tag_plans));
                if (listener != null) {
                    listener.onLinkDone();
                }
            } else {
                // The last path segment is passed as the plan id or slug.
                String[] segments = urlString.split("/");
                if (segments.length < 1) {
                    return;
                }
                Bundle planBundle = new Bundle();
                // split drops trailing empty strings, so a path ending "workout-plans/strength/"
                // passes "strength". This bundle carries no ShowBack flag.
                planBundle.putString("planIdOrSlug", segments[segments.length - 1]);
                drawerLayoutModule.replaceFragment(PlanFragment.class, planBundle, true, R.id.ContentView,
                        Application.getResourceString(R.string.tag_plan));
                if (listener != null) {
                    listener.onLinkDone();
                }
            }
        } else if (urlString.contains("exercises")){
            if (urlString.endsWith("exercises")) {
                drawerLayoutModule.replaceFragment(ExerciseHomeFragment.class, fragmentBundle, true, R.id.ContentView,
                        Application.getResourceString(R.string.tag_exercises));
                if (listener != null) {
                    listener.onLinkDone();
                }
            } else {
                // Exercise detail URLs are not opened in-app; they go to the web view.
                sendToWebFragment(urlString, drawerLayoutModule, listener);
            }
        } else {
            sendToWebFragment(urlString, drawerLayoutModule, listener);
        }
    }

    protected static void sendToWebFragment(String urlString,
                                            DrawerLayoutModule drawerLayoutModule,
                                            CustomLinkMovementMethod.OnLinkClickListener listener) {
        // The fragment's arguments come from WebViewRequestHelper.DEFAULT built from the URL, and
        // the URL itself is used as the fragment tag.
        drawerLayoutModule.replaceFragment(WebFragment.class, WebViewRequestHelper.DEFAULT.getIntent(urlString), true, R.id.ContentView, urlString);
        if (listener != null) {
            listener.onLinkDone();
        }
    }
}
