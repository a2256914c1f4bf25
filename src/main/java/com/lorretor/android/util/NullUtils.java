package com.lorretor.android.util;

public class NullUtils {
    /**
     * True if any of the objects is null.
     */
    public static boolean objectNull(Object... objects) {
        for (Object object : objects) {
            if (object == null) {
                return true;
            }
        }
        return false;
    }

    public static boolean objectNotNull(Object... objects) {
        return !objectNull(objects);
    }
}
