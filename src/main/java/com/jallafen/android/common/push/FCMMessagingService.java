/*
 * Receives Firebase data messages and turns each one into a system notification, but only when
 * user settings are cached and push notifications are switched on. Messages are grouped by a type
 * derived from their contents: the group for that type is read from NotificationDataCache, the new
 * message is added to it, and the group is written back. The notification shows the group's count
 * and combined text, and uses the type's hash as its id, so each type fills one notification that
 * is replaced on every update. Tapping it opens MainActivity with the message url.
 */
package com.jallafen.android.common.push;

import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;
import android.util.Log;

import com.jallafen.android.common.R;
import com.jallafen.android.common.activities.MainActivity;
import com.jallafen.android.common.caches.NotificationDataCache;
import com.jallafen.android.common.caches.UserSettingsCache;
import com.jallafen.android.common.responses.NotificationResponseHelper;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

public class FCMMessagingService extends FirebaseMessagingService {

    private NotificationManagerCompat mManager;

    private static final String TAG = "FCMMessagingService";

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        // With no cached settings the preference cannot be read, so the message is dropped, just
        // as when push notifications are off.
        if (!UserSettingsCache.getSharedInstance().hasData()) {
            return;
        } else if (!UserSettingsCache.getSharedInstance().getData().isPush_notifications()) {
            return;
        }
        Log.d(TAG, "Message Data: " + remoteMessage.getData());
        sendNotification(new DSInnerNotification(remoteMessage.getData()));
    }

    private void sendNotification(DSInnerNotification notification) {
        mManager = NotificationManagerCompat.from(this);

        Intent intent = new Intent();
        intent.putExtra("notificationUrl", notification.getUrl());
        intent.setComponent(new ComponentName(this, MainActivity.class));
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // The current time, cut to an int, serves as the request code so each message gets its own
        // PendingIntent instead of reusing an earlier one that carries an old url extra.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, (int)System.currentTimeMillis(), intent, 0);

        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this)
                .setSmallIcon(R.drawable.status_bar_icon)
                .setContentText(notification.getMessage())
                .setContentTitle(notification.getTitle())
                .setAutoCancel(true) // Remove notification after it is tapped
                .setContentIntent(pendingIntent);

        final String notificationType = NotificationResponseHelper.getNotificationTypeForNotification(notification);
        final NotificationDataCache notificationDataCache = NotificationDataCache.getSharedInstance();
        DSNotification allNotifications = notificationDataCache.getData().get(notificationType);
        // The first message of a type starts an empty group.
        if (allNotifications == null) {
            allNotifications = new DSNotification();
        }
        boolean didAddNotification = allNotifications.addNotification(notification);

        // Update number of notifications
        final int notificationNumber = allNotifications.getNotificationCount();

        // Update notification builder with new group of notifications
        final String text = allNotifications.getContentText();
        notificationBuilder.setNumber(notificationNumber).setStyle(new NotificationCompat.BigTextStyle().bigText(text));

        // The group is written back even when addNotification returned false.
        notificationDataCache.put(notificationType, allNotifications);

        // Update notification only if didAddNotification
        if (didAddNotification) {
            // The same type always gives the same id, so the new build replaces the one already
            // shown; when nothing was added, nothing is posted or updated.
            mManager.notify(notificationType.hashCode(), notificationBuilder.build());
        }
    }
}
