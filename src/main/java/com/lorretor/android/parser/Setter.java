package com.lorretor.android.parser;

/**
 * Writes one field, converting the value to the field's type.
 */
public interface Setter {
    void set(Object value);
}
