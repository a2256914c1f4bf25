package com.jallafen.android.common.utils.timer;

import android.os.Handler;
import android.os.Looper;

/**
 * Calls the callback's onTick every interval on the main thread until stop. The callback is read
 * at each tick, so it may be set after start.
 */
public class HandlerTimer {

    private final Handler handler = new Handler(Looper.getMainLooper());
    private TimerCallback callback;
    private long interval;

    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            handler.postDelayed(this, interval);

            if (callback != null) {
                callback.onTick();
            }
        }
    };

    public void setCallback(TimerCallback callback) {
        this.callback = callback;
    }

    public void start(long intervalMillis) {
        interval = intervalMillis;
        handler.removeCallbacks(tick);
        handler.postDelayed(tick, interval);

        if (callback != null) {
            callback.onStart();
        }
    }

    public void stop() {
        handler.removeCallbacks(tick);

        if (callback != null) {
            callback.onStop();
        }
    }
}
