package com.lorretor.android.device;

import android.content.Context;
import android.content.res.Resources;
import android.os.Build;

public class DeviceInfo {
    /**
     * dp to whole pixels. A null context (a static initializer running before the application
     * exists) uses the system display metrics.
     */
    public static int dip(float dp, Context context) {
        Resources resources = context != null ? context.getResources() : Resources.getSystem();
        return (int) (dp * resources.getDisplayMetrics().density + 0.5f);
    }

    public static boolean isAboveOrEqualToApiLevel(int level) {
        return Build.VERSION.SDK_INT >= level;
    }
}
