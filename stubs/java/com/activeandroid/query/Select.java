// Stand-in for the ActiveAndroid ORM fork (com.activeandroid): a small replacement over android.database.sqlite.
package com.activeandroid.query;

import com.activeandroid.Model;

/**
 * new Select().from(Type.class).where(...).execute() reads rows as objects of Type.
 */
public class Select {
    public From from(Class<? extends Model> type) {
        return new From(type, false);
    }
}
