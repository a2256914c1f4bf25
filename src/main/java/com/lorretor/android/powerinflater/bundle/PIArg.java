package com.lorretor.android.powerinflater.bundle;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a field that {@link Bundler#loadBundle} fills from a Bundle, under the key
 * {@link #argName()} or, when that is empty, the field name.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface PIArg {
    String argName() default "";

    /** The key is expected in the bundle; a missing key is logged. */
    boolean required() default false;

    /** The value is expected to be non-null; a null value is logged. */
    boolean nonNull() default false;
}
