// Stand-in for the ActiveAndroid ORM fork (com.activeandroid): a small replacement over android.database.sqlite.
package com.activeandroid.interfaces;

public interface ObjectReceiver<T> {
    void onObjectReceived(T object);
}
