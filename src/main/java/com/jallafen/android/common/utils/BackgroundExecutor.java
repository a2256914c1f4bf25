package com.jallafen.android.common.utils;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Runs tasks one after another on a shared background thread.
 */
public class BackgroundExecutor {

    private static final ExecutorService executor = Executors.newSingleThreadExecutor();

    public static void processOnBackground(Runnable runnable) {
        executor.execute(runnable);
    }
}
