package com.lorretor.android.parser;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Field handlers registered per class and JSON key, usually from the class's static initialiser.
 * A handler registered for a class also applies to its subclasses.
 */
public class ClassFieldMap {
    private static final Map<String, FieldHandler<?, ?>> sHandlers = new ConcurrentHashMap<String, FieldHandler<?, ?>>();

    public static void putHandler(Class<?> cls, String key, FieldHandler<?, ?> handler) {
        sHandlers.put(cls.getName() + "#" + key, handler);
    }

    public static FieldHandler<?, ?> getHandler(Class<?> cls, String key) {
        for (Class<?> c = cls; c != null; c = c.getSuperclass()) {
            FieldHandler<?, ?> handler = sHandlers.get(c.getName() + "#" + key);
            if (handler != null) {
                return handler;
            }
        }
        return null;
    }
}
