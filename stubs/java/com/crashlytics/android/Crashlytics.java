// Stand-in for Crashlytics (com.crashlytics.android): messages go to logcat; nothing is reported.
package com.crashlytics.android;

import android.util.Log;

public class Crashlytics {
    public static void log(String msg) {
        Log.d("Crashlytics", msg);
    }
}
