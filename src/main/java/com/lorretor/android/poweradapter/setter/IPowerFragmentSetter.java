package com.lorretor.android.poweradapter.setter;

import android.os.Bundle;

/**
 * A pager fragment that takes its arguments and data object from the adapter that creates it.
 */
public interface IPowerFragmentSetter<OBJECT_CLASS> {
    void setFragmentArguments(Bundle bundle, OBJECT_CLASS object);
}
