package com.lorretor.android.parser;

/**
 * An object that handles some JSON keys itself. The parser asks first, for every key; true means
 * the key is handled and the parser leaves it. The setter writes the field named like the key.
 */
public interface FieldParsible {
    boolean parseField(String name, Setter setter, Object value);
}
