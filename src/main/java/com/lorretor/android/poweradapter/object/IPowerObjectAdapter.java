package com.lorretor.android.poweradapter.object;

/**
 * Adapter backed by a collection of {@code OBJECT_CLASS} that can be changed in place.
 */
public interface IPowerObjectAdapter<OBJECT_CLASS> {
    void clear();

    void insertObject(OBJECT_CLASS object, int position);

    void removeObject(OBJECT_CLASS object);
}
