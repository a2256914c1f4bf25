// Stand-in for the ActiveAndroid ORM fork (com.activeandroid): a small replacement over android.database.sqlite.
package com.activeandroid;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Ignore;
import com.activeandroid.annotation.IndexedKey;
import com.activeandroid.annotation.PrimaryKey;
import com.alibaba.fastjson.JSON;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The table of one model class: named after the class, one column per non-static @Column field
 * of the class and its superclasses. Strings, int, long, double and boolean values are stored as
 * they are, other values as JSON text.
 */
public final class TableInfo {
    private static final Map<Class<?>, TableInfo> sTables = new HashMap<>();

    private final Class<? extends Model> mType;
    private final String mName;
    private final List<Field> mFields = new ArrayList<>();
    private final List<String> mColumns = new ArrayList<>();
    private final List<String> mKeys = new ArrayList<>();
    private final List<String> mIndexed = new ArrayList<>();

    /**
     * Returns null for a class marked @Ignore.
     */
    public static synchronized TableInfo get(Class<? extends Model> type) {
        if (type.isAnnotationPresent(Ignore.class)) {
            return null;
        }
        TableInfo table = sTables.get(type);
        if (table == null) {
            table = new TableInfo(type);
            sTables.put(type, table);
        }
        return table;
    }

    private TableInfo(Class<? extends Model> type) {
        mType = type;
        mName = type.getSimpleName();
        List<Class<?>> chain = new ArrayList<>();
        for (Class<?> c = type; c != null && c != Model.class; c = c.getSuperclass()) {
            chain.add(0, c);
        }
        for (Class<?> c : chain) {
            for (Field field : c.getDeclaredFields()) {
                Column column = field.getAnnotation(Column.class);
                if (column == null || Modifier.isStatic(field.getModifiers())) {
                    continue;
                }
                field.setAccessible(true);
                String name = column.name().isEmpty() ? field.getName() : column.name();
                mFields.add(field);
                mColumns.add(name);
                if (field.isAnnotationPresent(PrimaryKey.class)) {
                    mKeys.add(name);
                }
                if (field.isAnnotationPresent(IndexedKey.class)) {
                    mIndexed.add(name);
                }
            }
        }
    }

    public String getName() {
        return mName;
    }

    /**
     * The column looked up by id: uid when the table has it, else the first key column.
     */
    public String getIdColumn() {
        if (mColumns.contains("uid") || mKeys.isEmpty()) {
            return "uid";
        }
        return mKeys.get(0);
    }

    /**
     * The database, with this table created in it.
     */
    public SQLiteDatabase getDatabase() {
        return ActiveAndroid.getDatabase(this);
    }

    public static String quote(String identifier) {
        return "\"" + identifier + "\"";
    }

    List<String> getCreateStatements() {
        StringBuilder sql = new StringBuilder("CREATE TABLE IF NOT EXISTS ").append(quote(mName)).append(" (");
        for (int i = 0; i < mFields.size(); i++) {
            if (i > 0) {
                sql.append(", ");
            }
            sql.append(quote(mColumns.get(i))).append(' ').append(sqlType(mFields.get(i).getType()));
        }
        if (!mKeys.isEmpty()) {
            sql.append(", PRIMARY KEY (");
            for (int i = 0; i < mKeys.size(); i++) {
                sql.append(i > 0 ? ", " : "").append(quote(mKeys.get(i)));
            }
            sql.append(") ON CONFLICT REPLACE");
        }
        sql.append(')');
        List<String> statements = new ArrayList<>();
        statements.add(sql.toString());
        for (String column : mIndexed) {
            statements.add("CREATE INDEX IF NOT EXISTS " + quote(mName + "_" + column)
                    + " ON " + quote(mName) + " (" + quote(column) + ")");
        }
        return statements;
    }

    private static String sqlType(Class<?> type) {
        if (type == String.class) {
            return "TEXT";
        }
        if (type == int.class || type == long.class || type == boolean.class
                || type == Integer.class || type == Long.class || type == Boolean.class) {
            return "INTEGER";
        }
        if (type == double.class || type == Double.class) {
            return "REAL";
        }
        return "TEXT";
    }

    ContentValues toValues(Model model) {
        ContentValues values = new ContentValues();
        try {
            for (int i = 0; i < mFields.size(); i++) {
                String column = mColumns.get(i);
                Object value = mFields.get(i).get(model);
                if (value == null) {
                    values.putNull(column);
                } else if (value instanceof String) {
                    values.put(column, (String) value);
                } else if (value instanceof Boolean) {
                    values.put(column, (Boolean) value ? 1L : 0L);
                } else if (value instanceof Integer || value instanceof Long) {
                    values.put(column, ((Number) value).longValue());
                } else if (value instanceof Double) {
                    values.put(column, (Double) value);
                } else {
                    values.put(column, JSON.toJSONString(value));
                }
            }
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
        return values;
    }

    /**
     * Sets the fields from the cursor's current row. A NULL column leaves a primitive field as it
     * is and sets any other field to null.
     */
    void load(Model model, Cursor cursor) {
        try {
            for (int i = 0; i < mFields.size(); i++) {
                Field field = mFields.get(i);
                int index = cursor.getColumnIndex(mColumns.get(i));
                if (index < 0) {
                    continue;
                }
                Class<?> type = field.getType();
                if (cursor.isNull(index)) {
                    if (!type.isPrimitive()) {
                        field.set(model, null);
                    }
                } else if (type == String.class) {
                    field.set(model, cursor.getString(index));
                } else if (type == int.class || type == Integer.class) {
                    field.set(model, cursor.getInt(index));
                } else if (type == long.class || type == Long.class) {
                    field.set(model, cursor.getLong(index));
                } else if (type == boolean.class || type == Boolean.class) {
                    field.set(model, cursor.getLong(index) != 0);
                } else if (type == double.class || type == Double.class) {
                    field.set(model, cursor.getDouble(index));
                } else {
                    field.set(model, JSON.parseObject(cursor.getString(index), field.getGenericType()));
                }
            }
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * A new object of the model class, filled from the cursor's current row.
     */
    public <T extends Model> T newFromCursor(Cursor cursor) {
        try {
            @SuppressWarnings("unchecked")
            T model = (T) mType.getDeclaredConstructor().newInstance();
            load(model, cursor);
            return model;
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
    }
}
