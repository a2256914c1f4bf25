/*
 * Null-tolerant string helpers for emptiness checks, sanitising, joining and capitalising.
 */
package com.lorretor.android.util;

import java.util.Collection;
import java.util.Iterator;

public class StringUtils {
    public static boolean stringNotNullOrEmpty(String s) {
        return s != null && s.length() > 0;
    }

    public static boolean stringNullOrEmpty(String s) {
        return !stringNotNullOrEmpty(s);
    }

    /**
     * Never returns null: null and the literal "null" become "", other values are trimmed.
     */
    public static String stringSanitize(String s) {
        if (s == null) {
            return "";
        }
        s = s.trim();
        // Example: "  null " trims to "null" and so returns "".
        return "null".equals(s) ? "" : s;
    }

    public static String join(Collection<?> items, String separator) {
        StringBuilder builder = new StringBuilder();
        for (Iterator<?> it = items.iterator(); it.hasNext(); ) {
            builder.append(it.next());
            // The separator goes only between items: [a, b, c] with ", " gives "a, b, c"; an empty
            // collection gives "".
            if (it.hasNext()) {
                builder.append(separator);
            }
        }
        return builder.toString();
    }

    public static String capitalizeFirstLetter(String s) {
        if (stringNullOrEmpty(s)) {
            // Null and "" come back unchanged.
            return s;
        }
        // toUpperCase uses the default locale.
        return s.substring(0, 1).toUpperCase() + s.substring(1);
    }
}
