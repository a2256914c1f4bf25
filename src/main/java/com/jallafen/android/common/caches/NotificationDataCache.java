/*
 * Persists, in the "notification_data" file, a map from notification type to the latest
 * notification of that type. getData replaces a missing or unreadable map with an empty one; put
 * overwrites the entry for its type and then writes the whole map. Every method locks the
 * instance, which is the same lock the base class uses.
 */
package com.jallafen.android.common.caches;

import com.jallafen.android.common.push.DSNotification;

import java.util.HashMap;

/**
 * The pending push messages, grouped by notification type. getData is never null.
 */
public class NotificationDataCache extends ObjectFileCache<HashMap<String, DSNotification>> {

    private static NotificationDataCache sharedInstance;

    NotificationDataCache() {
        super("notification_data");
    }

    public static synchronized NotificationDataCache getSharedInstance() {
        if (sharedInstance == null) {
            sharedInstance = new NotificationDataCache();
        }

        return sharedInstance;
    }

    @Override
    public synchronized HashMap<String, DSNotification> getData() {
        if (super.getData() == null) {
            // setData also saves, so the empty map is written to the file on first access.
            setData(new HashMap<String, DSNotification>());
        }

        return super.getData();
    }

    public synchronized void put(String type, DSNotification notification) {
        getData().put(type, notification);
        save();
    }
}
