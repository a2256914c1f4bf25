/*
 * Wraps an inflated badge whose count label follows setNotificationCount; the view is made
 * clickable so invokeClick can fire its click listener.
 */
package com.jallafen.android.common.views.notifications;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.jallafen.android.common.R;
import com.lorretor.android.powerinflater.view.PIView;
import com.lorretor.android.powerinflater.view.PowerInflater;

/**
 * The drawer's notification action: a bell with the unread count, hidden at zero.
 */
public class NotificationBadgeView extends FrameLayout {

    @PIView
    private TextView notificationCountView;

    public NotificationBadgeView(Context context) {
        super(context);
        PowerInflater.inflate(this, context, R.layout.view_notification_badge);
        setClickable(true);
    }

    public void setNotificationCount(int count) {
        notificationCountView.setText(String.valueOf(count));
        // The text is set either way, but a count of 0 or less hides the label, so 3 shows "3" and
        // 0 shows nothing.
        notificationCountView.setVisibility(count > 0 ? View.VISIBLE : View.GONE);
    }

    /**
     * Runs the view's click listener from code, as a real tap would.
     */
    public void invokeClick() {
        performClick();
    }
}
