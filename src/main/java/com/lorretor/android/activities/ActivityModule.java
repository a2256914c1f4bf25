package com.lorretor.android.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import com.lorretor.android.util.ClassUtil;
import com.lorretor.android.util.FZLog;

/**
 * A piece of an activity that receives the activity's life-cycle calls (through FuzzModuleHandler).
 * On create it sets the main layout, if any, as the content view and loads the fragment the
 * launching intent names: "fragment_load" (class name), "$tag" and "fragment_extras" (arguments),
 * into the view with id ContentView. A restored activity keeps the fragments it had.
 */
public class ActivityModule {
    private static final String TAG = "ActivityModule";
    private Context mContext;
    private int mMainLayout;
    private boolean mRestored;

    public ActivityModule() {
    }

    public void setMainLayout(int layoutRes) {
        mMainLayout = layoutRes;
    }

    public Context getContext() {
        return mContext;
    }

    public void onCreate(Context context, Bundle savedState) {
        mContext = context;
        mRestored = savedState != null;
        if (mMainLayout != 0) {
            ((Activity) context).setContentView(mMainLayout);
        }
        setupContent(context);
    }

    protected void setupContent(Context context) {
        Activity activity = (Activity) context;
        Intent intent = activity.getIntent();
        if (mRestored || intent == null || !intent.hasExtra("fragment_load")) {
            return;
        }
        int contentId = activity.getResources().getIdentifier("ContentView", "id", activity.getPackageName());
        createFrag(intent.getStringExtra("fragment_load"), contentId, intent.getStringExtra("$tag"),
                intent.getBundleExtra("fragment_extras"));
    }

    protected void createFrag(String className, int containerId, String tag, Bundle extras) {
        try {
            Object fragment = ClassUtil.getPackageClassInstance(Class.forName(className));
            if (extras != null) {
                WrappingUtils.setFragmentArguments(fragment, extras);
            }
            replaceFragment(fragment, false, containerId, tag);
        } catch (Throwable t) {
            FZLog.eThrow(TAG, t);
        }
    }

    /**
     * Replaces whatever is in the container. With addToBackStack the tag also names the back stack
     * entry. Commits allowing state loss, since calls also come from posted callbacks.
     */
    public void replaceFragment(Object fragment, boolean addToBackStack, int containerId, String tag) {
        if (fragment instanceof android.support.v4.app.Fragment) {
            android.support.v4.app.FragmentTransaction ft = ((FragmentActivity) mContext)
                    .getSupportFragmentManager().beginTransaction();
            ft.replace(containerId, (android.support.v4.app.Fragment) fragment, tag);
            if (addToBackStack) {
                ft.addToBackStack(tag);
            }
            ft.commitAllowingStateLoss();
        } else if (fragment instanceof android.app.Fragment) {
            android.app.FragmentTransaction ft = ((Activity) mContext).getFragmentManager().beginTransaction();
            ft.replace(containerId, (android.app.Fragment) fragment, tag);
            if (addToBackStack) {
                ft.addToBackStack(tag);
            }
            ft.commitAllowingStateLoss();
        }
    }

    /**
     * Creates the fragment through its no-arg constructor; args may be null. If it cannot be
     * created, this is logged and nothing is replaced.
     */
    public void replaceFragment(Class<?> cls, Bundle args, boolean addToBackStack, int containerId, String tag) {
        Object fragment;
        try {
            fragment = ClassUtil.getPackageClassInstance(cls);
        } catch (Throwable t) {
            FZLog.eThrow(TAG, t);
            return;
        }
        if (args != null) {
            WrappingUtils.setFragmentArguments(fragment, args);
        }
        replaceFragment(fragment, addToBackStack, containerId, tag);
    }

    public void onConfigurationChanged(Configuration newConfig) {
    }

    public <MENU> void onCreateOptionsMenu(MENU menu) {
    }

    public <MENUITEM> boolean onOptionsItemSelected(MENUITEM item) {
        return false;
    }

    public void onPostCreate(Bundle savedState) {
    }

    public void onStart(Context context) {
    }

    public void onResume(Context context) {
    }

    public void onPause(Context context) {
    }

    public void onStop(Context context) {
    }

    public void onDestroy(Context context) {
    }

    public void onSaveInstanceState(Bundle outState) {
    }

    public void onRestoreInstanceState(Bundle inState) {
    }

    public void onLowMemory() {
    }

    public void onTrimMemory(int level) {
    }
}
