package com.lorretor.android.common;

import android.content.Context;

/**
 * The application-wide context for library code that has none at hand. The application sets it
 * when it starts.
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
