/*
 * Lazily creates one shared Executor that posts to the main looper. A task is queued even when
 * execute is called on the main thread, so it never runs inside the caller.
 */
package com.jallafen.android.common.utils;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Executor;

/**
 * Runs tasks on the main thread.
 */
public class MainThreadExecutor implements Executor {

    private static MainThreadExecutor instance;

    private final Handler handler = new Handler(Looper.getMainLooper());

    public static synchronized MainThreadExecutor getInstance() {
        if (instance == null) {
            instance = new MainThreadExecutor();
        }

        return instance;
    }

    @Override
    public void execute(Runnable runnable) {
        handler.post(runnable);
    }
}
