/*
 * Thin wrappers over android.util.Log; String.valueOf turns a null message or throwable into the
 * text "null" before logging.
 */
package com.lorretor.android.util;

import android.util.Log;

/**
 * Logging only: nothing here rethrows.
 */
public class FZLog {
    public static void d(String tag, String message) {
        Log.d(tag, String.valueOf(message));
    }

    public static void e(String tag, String message) {
        Log.e(tag, String.valueOf(message));
    }

    /**
     * Error level with the stack trace attached; throwable below logs the same at warning level.
     */
    public static void eThrow(String tag, Throwable throwable) {
        Log.e(tag, String.valueOf(throwable), throwable);
    }

    public static void throwable(String tag, Throwable throwable) {
        Log.w(tag, String.valueOf(throwable), throwable);
    }
}
