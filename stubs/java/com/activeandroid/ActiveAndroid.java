// Stand-in for the ActiveAndroid ORM fork (com.activeandroid): a small replacement over android.database.sqlite.
package com.activeandroid;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import java.util.HashSet;
import java.util.Set;

/**
 * Holds the one database all models are stored in. Tables are created on first use; there is no
 * schema versioning.
 */
public final class ActiveAndroid {
    private static final String DATABASE_NAME = "activeandroid.db";

    private static Context sContext;
    private static SQLiteDatabase sDatabase;
    private static final Set<String> sCreatedTables = new HashSet<>();

    private ActiveAndroid() {
    }

    /**
     * Must run before any model is saved or queried, from Application.onCreate. Closes a database
     * opened for an earlier context.
     */
    public static synchronized void initialize(Context context) {
        if (sDatabase != null) {
            sDatabase.close();
            sDatabase = null;
        }
        sCreatedTables.clear();
        sContext = context.getApplicationContext();
    }

    public static synchronized SQLiteDatabase getDatabase() {
        if (sDatabase == null) {
            if (sContext == null) {
                throw new IllegalStateException("ActiveAndroid.initialize(Context) was not called");
            }
            sDatabase = sContext.openOrCreateDatabase(DATABASE_NAME, Context.MODE_PRIVATE, null);
        }
        return sDatabase;
    }

    /**
     * Creates the table and its indexes if this database does not have them yet.
     */
    static synchronized SQLiteDatabase getDatabase(TableInfo table) {
        SQLiteDatabase db = getDatabase();
        if (sCreatedTables.add(table.getName())) {
            for (String sql : table.getCreateStatements()) {
                db.execSQL(sql);
            }
        }
        return db;
    }
}
