/*
 * True only for a non-null map holding at least one entry.
 */
package com.lorretor.android.util;

import java.util.Map;

public class MapUtils {
    public static boolean mapNotNullOrEmpty(Map<?, ?> map) {
        return map != null && !map.isEmpty();
    }
}
