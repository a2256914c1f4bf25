// Stand-in for the ActiveAndroid ORM fork (com.activeandroid): a small replacement over android.database.sqlite.
package com.activeandroid.query;

import com.activeandroid.Model;

/**
 * new Delete().from(Type.class).where(...).execute() deletes the matching rows.
 */
public class Delete {
    public From from(Class<? extends Model> type) {
        return new From(type, true);
    }
}
