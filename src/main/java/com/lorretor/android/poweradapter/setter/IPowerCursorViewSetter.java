package com.lorretor.android.poweradapter.setter;

import android.database.Cursor;

/**
 * A view that shows the current row of a {@link Cursor}.
 */
public interface IPowerCursorViewSetter {
    void setCursor(Cursor cursor);
}
