// Stand-in for Google Tag Manager (com.google.android.gms.tagmanager): the data layer is kept in
// memory and sent nowhere.
package com.google.android.gms.tagmanager;

import java.util.HashMap;
import java.util.Map;

public class DataLayer {
    private final Map<String, Object> mModel = new HashMap<>();

    /**
     * Pairs the arguments up as key, value, key, value...
     */
    public static Map<String, Object> mapOf(Object... keysAndValues) {
        Map<String, Object> map = new HashMap<>();
        for (int i = 0; i + 1 < keysAndValues.length; i += 2) {
            map.put(String.valueOf(keysAndValues[i]), keysAndValues[i + 1]);
        }
        return map;
    }

    /**
     * Merges update into the data layer, with the event name under "event".
     */
    public synchronized void pushEvent(String event, Map<String, ?> update) {
        mModel.putAll(update);
        mModel.put("event", event);
    }

    /**
     * The value last pushed under key, or null.
     */
    public synchronized Object get(String key) {
        return mModel.get(key);
    }
}
