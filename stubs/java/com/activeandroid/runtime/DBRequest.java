// Stand-in for the ActiveAndroid ORM fork (com.activeandroid): a small replacement over android.database.sqlite.
package com.activeandroid.runtime;

/**
 * Work run on the database thread, in the order queued.
 */
public abstract class DBRequest implements Runnable {
    @Override
    public abstract void run();
}
