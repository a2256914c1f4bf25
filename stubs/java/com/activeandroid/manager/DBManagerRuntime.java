// Stand-in for the ActiveAndroid ORM fork (com.activeandroid): a small replacement over android.database.sqlite.
package com.activeandroid.manager;

public class DBManagerRuntime {

    /**
     * Starts the database thread of the shared manager unless it is running; safe to call again.
     */
    public static void restartManagers() {
        SingleDBManager.getSharedInstance().getQueue().start();
    }
}
