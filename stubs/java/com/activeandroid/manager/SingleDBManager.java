// Stand-in for the ActiveAndroid ORM fork (com.activeandroid): a small replacement over android.database.sqlite.
package com.activeandroid.manager;

import android.database.sqlite.SQLiteDatabase;

import com.activeandroid.ActiveAndroid;
import com.activeandroid.Model;
import com.activeandroid.TableInfo;
import com.activeandroid.query.Select;
import com.activeandroid.runtime.DBRequest;
import com.activeandroid.runtime.DBRequestQueue;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * The one manager for all model classes. Saves are queued on its background thread, so a save
 * reads the object's fields when it runs, not when it is queued.
 */
public class SingleDBManager {
    private static SingleDBManager sInstance;

    private final DBRequestQueue mQueue = new DBRequestQueue();

    protected SingleDBManager() {
    }

    public static synchronized SingleDBManager getSharedInstance() {
        if (sInstance == null) {
            sInstance = new SingleDBManager();
        }
        return sInstance;
    }

    public DBRequestQueue getQueue() {
        return mQueue;
    }

    public void addInBackground(final Model model) {
        mQueue.add(new DBRequest() {
            @Override
            public void run() {
                model.save();
            }
        });
    }

    /**
     * The collection is copied now, so the caller may change it afterwards; all elements are saved
     * in one transaction.
     */
    public void addAllInBackground(Collection<? extends Model> models) {
        final List<Model> copy = new ArrayList<Model>(models);
        mQueue.add(new DBRequest() {
            @Override
            public void run() {
                // Tables are created before the transaction, so a rollback cannot undo them.
                for (Model model : copy) {
                    TableInfo table = TableInfo.get(model.getClass());
                    if (table != null) {
                        table.getDatabase();
                    }
                }
                SQLiteDatabase db = ActiveAndroid.getDatabase();
                db.beginTransaction();
                try {
                    for (Model model : copy) {
                        model.save();
                    }
                    db.setTransactionSuccessful();
                } finally {
                    db.endTransaction();
                }
            }
        });
    }

    /**
     * Runs on the caller's thread: the first row whose uid (or first key column) equals id, or
     * null.
     */
    public <T extends Model> T getObjectById(Class<T> type, Object id) {
        TableInfo table = TableInfo.get(type);
        if (table == null) {
            return null;
        }
        return new Select().from(type).where(TableInfo.quote(table.getIdColumn()) + " = ?", id).executeSingle();
    }
}
