// Stand-in for the ActiveAndroid ORM fork (com.activeandroid): a small replacement over android.database.sqlite.
package com.activeandroid.interfaces;

import java.util.List;

public interface CollectionReceiver<T> {
    void onCollectionReceived(List<T> collection);
}
