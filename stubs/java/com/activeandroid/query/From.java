// Stand-in for the ActiveAndroid ORM fork (com.activeandroid): a small replacement over android.database.sqlite.
package com.activeandroid.query;

import android.database.Cursor;
import android.database.sqlite.SQLiteCursor;
import android.database.sqlite.SQLiteCursorDriver;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQuery;

import com.activeandroid.Model;
import com.activeandroid.TableInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * The table part of a Select or Delete. Where clauses are joined with AND; their arguments are
 * bound as text (booleans as 1 and 0), and a null argument as NULL, which matches nothing.
 */
public class From {
    private final Class<? extends Model> mType;
    private final boolean mDelete;
    private final StringBuilder mWhere = new StringBuilder();
    private final List<Object> mArgs = new ArrayList<>();

    From(Class<? extends Model> type, boolean delete) {
        mType = type;
        mDelete = delete;
    }

    public From where(String clause, Object... args) {
        mWhere.append(mWhere.length() > 0 ? " AND (" : "(").append(clause).append(')');
        if (args != null) {
            for (Object arg : args) {
                mArgs.add(arg instanceof Boolean ? ((Boolean) arg ? "1" : "0") : arg);
            }
        }
        return this;
    }

    /**
     * A Select returns the matching objects (an empty list when there are none); a Delete deletes
     * the matching rows and returns null.
     */
    public <T extends Model> List<T> execute() {
        TableInfo table = TableInfo.get(mType);
        if (mDelete) {
            if (table != null) {
                table.getDatabase().execSQL("DELETE FROM " + TableInfo.quote(table.getName()) + whereSql(),
                        mArgs.toArray());
            }
            return null;
        }
        return query(table, "");
    }

    /**
     * The first matching object, or null.
     */
    public <T extends Model> T executeSingle() {
        List<T> list = query(TableInfo.get(mType), " LIMIT 1");
        return list.isEmpty() ? null : list.get(0);
    }

    private String whereSql() {
        return mWhere.length() > 0 ? " WHERE " + mWhere : "";
    }

    private <T extends Model> List<T> query(TableInfo table, String suffix) {
        ArrayList<T> result = new ArrayList<>();
        if (table == null) {
            return result;
        }
        String sql = "SELECT * FROM " + TableInfo.quote(table.getName()) + whereSql() + suffix;
        // Binds each argument in the cursor factory, where a null can be bound as NULL.
        SQLiteDatabase.CursorFactory binder = new SQLiteDatabase.CursorFactory() {
            @Override
            public Cursor newCursor(SQLiteDatabase db, SQLiteCursorDriver driver, String editTable, SQLiteQuery query) {
                for (int i = 0; i < mArgs.size(); i++) {
                    Object arg = mArgs.get(i);
                    if (arg == null) {
                        query.bindNull(i + 1);
                    } else {
                        query.bindString(i + 1, String.valueOf(arg));
                    }
                }
                return new SQLiteCursor(driver, editTable, query);
            }
        };
        Cursor cursor = table.getDatabase().rawQueryWithFactory(binder, sql, null, null);
        try {
            while (cursor.moveToNext()) {
                result.add(table.<T>newFromCursor(cursor));
            }
        } finally {
            cursor.close();
        }
        return result;
    }
}
