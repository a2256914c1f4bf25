package com.lorretor.android.powerinflater.bundle;

import android.os.Bundle;

import com.lorretor.android.util.FZLog;

import java.lang.reflect.Field;

/**
 * Fills the {@link PIArg} fields of a target (and of its superclasses, up to the first android.*
 * or java.* class) from a Bundle.
 */
public class Bundler {
    private static final String TAG = "Bundler";

    /**
     * Sets each {@link PIArg} field whose key is in {@code bundle} to the value stored there. A
     * field whose key is absent keeps its value, as does every field when {@code bundle} is null.
     * A missing required key, a null nonNull value or a value the field cannot hold is logged.
     */
    public static void loadBundle(Object target, Bundle bundle) {
        if (bundle == null) {
            return;
        }
        Class<?> cls = target.getClass();
        while (cls != null && !cls.getName().startsWith("android.") && !cls.getName().startsWith("java.")) {
            for (Field field : cls.getDeclaredFields()) {
                PIArg arg = field.getAnnotation(PIArg.class);
                if (arg == null) {
                    continue;
                }
                String key = arg.argName().isEmpty() ? field.getName() : arg.argName();
                if (!bundle.containsKey(key)) {
                    if (arg.required()) {
                        FZLog.e(TAG, "Missing required argument " + key);
                    }
                    continue;
                }
                Object value = bundle.get(key);
                if (value == null && arg.nonNull()) {
                    FZLog.e(TAG, "Null argument " + key);
                }
                try {
                    field.setAccessible(true);
                    field.set(target, value);
                } catch (IllegalArgumentException | IllegalAccessException e) {
                    FZLog.e(TAG, "Argument " + key + " not set: " + e);
                }
            }
            cls = cls.getSuperclass();
        }
    }
}
