package com.lorretor.android.common;

import android.content.Context;

/**
 * The application context for library code that has none at hand; the Application sets it.
 */
public class GlobalContext {
    private static Context sContext;

    public static Context getContext() {
        return sContext;
    }

    public static void setContext(Context context) {
        sContext = context;
    }
}
