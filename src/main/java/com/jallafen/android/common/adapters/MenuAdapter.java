/*
 * Shows six drawer labels in a fixed order: exercises, plans, groups, conversations, activity and
 * settings. The constructor builds the list from string resources before it registers with
 * Messenger for the settings-data-changed message. Each such message makes handleMessage build a
 * fresh list and notify the list view. Each row is the platform's one-line text item, reused when
 * the list hands one back.
 */
package com.jallafen.android.common.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.jallafen.android.common.R;
import com.jallafen.android.common.app.Application;
import com.jallafen.android.common.models.User;
import com.jallafen.android.common.services.Messenger;
import com.jallafen.android.common.services.Settings;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The drawer's items as their labels, which MenuFragment matches by text. Conversations take the
 * trainer wording when the user has a trainer or is one. Rebuilt whenever Settings' data changes.
 */
public class MenuAdapter extends BaseAdapter implements Messenger.Observer {

    private List<String> mItems;

    public MenuAdapter() {
        // The list is built before registering, so it is ready even if a message arrives at once.
        mItems = buildItems();
        Messenger.getInstance().register(Settings.SERVICES_SETTINGS_DATA_CHANGED, this);
    }

    private static List<String> buildItems() {
        List<String> items = new ArrayList<String>();
        items.add(Application.getResourceString(R.string.menu_exercises));
        items.add(Application.getResourceString(R.string.menu_plans));
        items.add(Application.getResourceString(R.string.menu_groups));
        User user = User.currentUser();
        // With no signed-in user (null) the default conversations label is used, as it is for a
        // user who has no trainer and is not one.
        if (user != null && (user.hasAssignedTrainer() || user.getIsTrainer())) {
            items.add(Application.getResourceString(R.string.menu_conversations_trainer));
        } else {
            items.add(Application.getResourceString(R.string.menu_conversations_default));
        }
        items.add(Application.getResourceString(R.string.menu_activity));
        items.add(Application.getResourceString(R.string.menu_settings));
        return items;
    }

    /**
     * Settings trigger this from their request callback, on the main thread.
     */
    @Override
    public void handleMessage(String messageName, Map<String, ?> data) {
        // The whole list is replaced rather than edited, so getCount and getItem read the new
        // labels once the change is announced.
        mItems = buildItems();
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return mItems.size();
    }

    @Override
    public String getItem(int position) {
        return mItems.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Positions never move within one list, so the position serves as the id.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            // simple_list_item_1 has a TextView as its root, which lets the cast below set the
            // label directly on the row.
            convertView = LayoutInflater.from(parent.getContext()).inflate(android.R.layout.simple_list_item_1, parent, false);
        }
        ((TextView) convertView).setText(getItem(position));
        return convertView;
    }
}
