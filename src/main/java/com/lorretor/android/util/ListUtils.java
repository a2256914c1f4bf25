/*
 * True only for a non-null collection holding at least one element.
 */
package com.lorretor.android.util;

import java.util.Collection;

public class ListUtils {
    public static boolean listNotNullOrEmpty(Collection<?> list) {
        return list != null && !list.isEmpty();
    }
}
