/*
 * A lazily created shared instance vibrates once for the given milliseconds. The system vibrator
 * is fetched on every call, and nothing happens on a device without one.
 */
package com.jallafen.android.common.utils;

import android.content.Context;
import android.os.Vibrator;

import com.jallafen.android.common.app.Application;

public class VibratorUtils {

    private static VibratorUtils sharedInstance;

    public static synchronized VibratorUtils getSharedInstance() {
        if (sharedInstance == null) {
            sharedInstance = new VibratorUtils();
        }

        return sharedInstance;
    }

    public void vibrate(long millis) {
        Vibrator vibrator = (Vibrator) Application.getInstance().getSystemService(Context.VIBRATOR_SERVICE);

        if (vibrator != null && vibrator.hasVibrator()) {
            vibrator.vibrate(millis);
        }
    }
}
