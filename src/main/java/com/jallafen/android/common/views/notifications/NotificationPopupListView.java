/*
 * Dialog holding a notification list with an empty-state label; the caller supplies the adapter
 * and the item click listener after construction.
 */
package com.jallafen.android.common.views.notifications;

import android.app.Dialog;
import android.content.Context;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.jallafen.android.common.R;
import com.lorretor.android.powerinflater.view.PIView;
import com.lorretor.android.powerinflater.view.PowerInflater;

/**
 * The notifications list, shown as a dialog over the drawer.
 */
public class NotificationPopupListView extends Dialog {

    @PIView
    private ListView notificationListView;
    @PIView
    private TextView notificationEmptyView;

    public NotificationPopupListView(Context context) {
        super(context);
        setTitle(R.string.notification);
        // inflate binds the @PIView fields, so the list and the empty label can be used from the
        // next line on.
        setContentView(PowerInflater.inflate(this, context, R.layout.view_notification_popup));
        // While the adapter has no items, the list hides itself and shows the empty label in its
        // place.
        notificationListView.setEmptyView(notificationEmptyView);
    }

    public void setAdapter(ListAdapter adapter) {
        notificationListView.setAdapter(adapter);
    }

    public void setOnItemClickListener(AdapterView.OnItemClickListener listener) {
        notificationListView.setOnItemClickListener(listener);
    }
}
