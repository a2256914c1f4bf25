package com.lorretor.android.parser;

/**
 * Turns the JSON value of one key into the value stored in its field (see ClassFieldMap).
 */
public interface FieldHandler<FROM, TO> {
    TO handleData(FROM value);
}
