// Stand-in for the ActiveAndroid ORM fork (com.activeandroid): a small replacement over android.database.sqlite.
package com.activeandroid;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

/**
 * Base of the stored classes. It has no fields of its own, so subclasses serialise as before.
 */
public abstract class Model {

    public String getId() {
        return null;
    }

    /**
     * Inserts the row, replacing a stored row with the same key. Does nothing for a class marked
     * @Ignore.
     */
    public void save() {
        TableInfo table = TableInfo.get(getClass());
        if (table == null) {
            return;
        }
        table.getDatabase().insertWithOnConflict(TableInfo.quote(table.getName()), null, table.toValues(this),
                SQLiteDatabase.CONFLICT_REPLACE);
    }

    /**
     * Sets the stored fields from the cursor's current row, matching columns by name.
     */
    public void loadFromCursor(Cursor cursor) {
        TableInfo table = TableInfo.get(getClass());
        if (table != null) {
            table.load(this, cursor);
        }
    }
}
