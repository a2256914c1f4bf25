package com.jallafen.android.common.push;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * The pending push messages of one type, shown together in one status bar entry.
 */
public class DSNotification implements Serializable {

    private List<DSInnerNotification> notifications = new ArrayList<>();

    /**
     * Returns false, and adds nothing, for a message equal to one already held.
     */
    public boolean addNotification(DSInnerNotification notification) {
        if (notifications.contains(notification)) {
            return false;
        }

        return notifications.add(notification);
    }

    public int getNotificationCount() {
        return notifications.size();
    }

    /**
     * The messages, one per line.
     */
    public String getContentText() {
        StringBuilder text = new StringBuilder();

        for (DSInnerNotification notification : notifications) {
            if (text.length() > 0) {
                text.append("\n");
            }
            text.append(notification.getMessage());
        }

        return text.toString();
    }
}
