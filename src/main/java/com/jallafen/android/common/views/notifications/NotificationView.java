/*
 * Fills one notification row from a NotificationObject through the adapter's setter interface, so
 * a list adapter can reuse the view by calling setObject for each item. Every shown field, the
 * background included, is set on each call, so nothing from an earlier notification carries over.
 */
package com.jallafen.android.common.views.notifications;

import android.content.Context;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jallafen.android.common.R;
import com.jallafen.android.common.objects.user.NotificationObject;
import com.jallafen.android.common.utils.DateUtils;
import com.lorretor.android.poweradapter.setter.IPowerViewSetter;
import com.lorretor.android.powerinflater.view.PIView;
import com.lorretor.android.powerinflater.view.PowerInflater;
import com.lorretor.android.widget.StateImageView;

/**
 * One notification: the sender's picture, header, text and age; unread ones are shaded.
 */
public class NotificationView extends LinearLayout implements IPowerViewSetter<NotificationObject> {

    @PIView
    private StateImageView notificationImageView;
    @PIView
    private TextView notificationHeaderView;
    @PIView
    private TextView notificationTextView;
    @PIView
    private TextView notificationTimeView;

    public NotificationView(Context context) {
        super(context);
        PowerInflater.inflate(this, context, R.layout.view_notification);
    }

    @Override
    public void setObject(NotificationObject notification) {
        // The image is square, with the width dimension used for both sides.
        int pixelSize = (int) getResources().getDimension(R.dimen.ex_item_image_width);
        notificationImageView.setImage(notification.getUserimage());
        // Only an error image is set, for a failed load; no placeholder is shown while loading.
        notificationImageView.resize(pixelSize, pixelSize)
                .setError(R.drawable.profile_image_placeholder)
                .load();
        notificationHeaderView.setText(notification.getHeader());
        notificationTextView.setText(notification.getDisplay());
        // The age text is derived from the notification's time by DateUtils.
        notificationTimeView.setText(DateUtils.getNotificationTimeString(notification.getTime()));
        // Read rows get white, and unread ones get the shaded cell color.
        setBackgroundResource(notification.isRead() ? android.R.color.white : R.color.cell_normal_medium_background_color);
    }
}
