package com.jallafen.android.common.adapters;

import com.lorretor.android.poweradapter.PowerObjectAdapter;

import java.util.List;

/**
 * A PowerObjectAdapter of objects that can be filtered by a search text.
 */
public abstract class PowerObjectViewFilterAdapter<LIST_CLASS extends List<OBJECT_CLASS>, OBJECT_CLASS extends PowerObjectViewFilterAdapter.Filterable>
        extends PowerObjectAdapter<LIST_CLASS, OBJECT_CLASS> {

    public interface Filterable {
        /**
         * Whether the object matches the constraint (the search text).
         */
        boolean filter(String constraint);
    }
}
