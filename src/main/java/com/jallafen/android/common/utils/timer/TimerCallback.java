/*
 * HandlerTimer calls onStart from start, onStop from stop, and onTick each interval.
 */
package com.jallafen.android.common.utils.timer;

public interface TimerCallback {
    void onTick();

    void onStart();

    void onStop();
}
