package com.lorretor.android.network;

/**
 * Told when a request is slow to answer.
 */
public interface RequestTimerCallback {
    void onSlowConnection(Request request);
}
