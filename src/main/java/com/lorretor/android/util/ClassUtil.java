/*
 * Reflection helpers: a class's binary name, and a new instance made through its accessible
 * no-argument constructor.
 */
package com.lorretor.android.util;

public class ClassUtil {
    public static String getPackageClassName(Class<?> cls) {
        return cls.getName();
    }

    public static <T> T getPackageClassInstance(Class<T> cls) throws InstantiationException, IllegalAccessException {
        return cls.newInstance();
    }
}
