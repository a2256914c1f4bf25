/*
 * Passes an activity's life-cycle calls on to its registered ActivityModules. The activity builds
 * one handler, registers modules in the order it wants them called, and forwards each of its own
 * callbacks to the matching method here. Every call, including teardown calls such as onPause and
 * onDestroy, walks the list in registration order.
 */
package com.lorretor.android.module;

import android.content.Context;
import android.os.Bundle;

import com.lorretor.android.activities.ActivityModule;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds an activity's modules in the order they were registered and forwards each life-cycle
 * call to every one of them in that order.
 */
public class FuzzModuleHandler {
    /**
     * Duplicates are kept, so a module registered twice receives every call twice.
     */
    private final List<ActivityModule> mModules = new ArrayList<ActivityModule>();

    public static FuzzModuleHandler createInstance() {
        return new FuzzModuleHandler();
    }

    /**
     * Returns this so registrations can be chained; a module registered after onCreate misses the
     * calls already made.
     */
    public FuzzModuleHandler registerModule(ActivityModule module) {
        mModules.add(module);
        return this;
    }

    public void onCreate(Context context, Bundle savedState) {
        for (ActivityModule module : mModules) {
            // Each module with a main layout calls setContentView, so when several set one, the
            // last registered wins; an exception from one module stops the loop before the later
            // modules.
            module.onCreate(context, savedState);
        }
    }

    public <MENU> void onCreateOptionsMenu(MENU menu) {
        for (ActivityModule module : mModules) {
            module.onCreateOptionsMenu(menu);
        }
    }

    public void onPostCreate(Bundle savedState) {
        for (ActivityModule module : mModules) {
            module.onPostCreate(savedState);
        }
    }

    public void onRestoreInstanceState(Bundle inState) {
        for (ActivityModule module : mModules) {
            module.onRestoreInstanceState(inState);
        }
    }

    public void onSaveInstanceState(Bundle outState) {
        for (ActivityModule module : mModules) {
            module.onSaveInstanceState(outState);
        }
    }

    public void onStart(Context context) {
        for (ActivityModule module : mModules) {
            module.onStart(context);
        }
    }

    public void onResume(Context context) {
        for (ActivityModule module : mModules) {
            module.onResume(context);
        }
    }

    public void onPause(Context context) {
        for (ActivityModule module : mModules) {
            module.onPause(context);
        }
    }

    public void onStop(Context context) {
        for (ActivityModule module : mModules) {
            module.onStop(context);
        }
    }

    public void onDestroy(Context context) {
        for (ActivityModule module : mModules) {
            module.onDestroy(context);
        }
    }

    public void onLowMemory() {
        for (ActivityModule module : mModules) {
            module.onLowMemory();
        }
    }

    public void onTrimMemory(int level) {
        for (ActivityModule module : mModules) {
            module.onTrimMemory(level);
        }
    }
}
