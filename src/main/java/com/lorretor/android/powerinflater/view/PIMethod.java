package com.lorretor.android.powerinflater.view;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a method that PowerInflater wires to a view (or menu item) by its name prefix:
 * setupX(view) runs once at inflation, onClickX([view]) becomes a click listener,
 * onCheckedChangedX(button, checked) a checked-change listener and onMenuItemClickX([item]) a menu
 * item handler. X, first letter lower-cased, names the id unless {@link #id()} is given.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface PIMethod {
    int id() default 0;
}
