// Stand-in for QueryString (com.dachev.util): a small replacement that builds and parses URL query
// strings.
package com.dachev.util;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Keys are written in sorted order, so the same parameters always give the same text. A
 * collection value is written as repeated key[]=value pairs, and read back as a List of strings.
 */
public class QueryString {

    /**
     * Returns k=v&k2=v2, URL-encoded and without a leading '?'. Null values are left out.
     */
    public static String createQueryString(Map<String, ?> params) {
        Map<String, Object> sorted = new TreeMap<>();
        for (Map.Entry<String, ?> entry : params.entrySet()) {
            sorted.put(String.valueOf(entry.getKey()), entry.getValue());
        }
        StringBuilder query = new StringBuilder();
        for (Map.Entry<String, Object> entry : sorted.entrySet()) {
            String key = entry.getKey();
            Object value = entry.getValue();
            if (value == null) {
                continue;
            }
            if (value instanceof Collection) {
                String listKey = key.endsWith("[]") ? key : key + "[]";
                for (Object item : (Collection<?>) value) {
                    if (item != null) {
                        append(query, listKey, item);
                    }
                }
            } else {
                append(query, key, value);
            }
        }
        return query.toString();
    }

    /**
     * The parameters of the query part of url (empty when it has none). A key written as key[]
     * or more than once maps to a List of its values.
     */
    public static Map<String, Object> params(String url) {
        Map<String, Object> params = new LinkedHashMap<>();
        int start = url.indexOf('?');
        if (start < 0) {
            return params;
        }
        String query = url.substring(start + 1);
        int fragment = query.indexOf('#');
        if (fragment >= 0) {
            query = query.substring(0, fragment);
        }
        for (String pair : query.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int eq = pair.indexOf('=');
            String key = decode(eq < 0 ? pair : pair.substring(0, eq));
            String value = eq < 0 ? "" : decode(pair.substring(eq + 1));
            boolean isList = key.endsWith("[]");
            if (isList) {
                key = key.substring(0, key.length() - 2);
            }
            Object old = params.get(key);
            if (old instanceof List) {
                ((List<Object>) old).add(value);
            } else if (old != null || isList) {
                List<Object> values = new ArrayList<>();
                if (old != null) {
                    values.add(old);
                }
                values.add(value);
                params.put(key, values);
            } else {
                params.put(key, value);
            }
        }
        return params;
    }

    private static void append(StringBuilder query, String key, Object value) {
        if (query.length() > 0) {
            query.append('&');
        }
        query.append(encode(key)).append('=').append(encode(String.valueOf(value)));
    }

    private static String encode(String text) {
        try {
            return URLEncoder.encode(text, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException(e);
        }
    }

    private static String decode(String text) {
        try {
            return URLDecoder.decode(text, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException(e);
        }
    }
}
