package com.lorretor.android.parser;

/**
 * Fills the fields of target from a parsed JSON object and returns target.
 */
public interface Parser<T, OBJECT, ARRAY> {
    T parse(T target, OBJECT json);
}
