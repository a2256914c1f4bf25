package com.lorretor.android.poweradapter.setter;

/**
 * A view that shows one {@code OBJECT_CLASS}.
 */
public interface IPowerViewSetter<OBJECT_CLASS> {
    void setObject(OBJECT_CLASS object);
}
