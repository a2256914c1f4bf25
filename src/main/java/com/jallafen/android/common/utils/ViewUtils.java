/*
 * Fills a LinearLayout from an Adapter without recycling: every fill removes all children and asks
 * the adapter for fresh views, passing null as convertView.
 */
package com.jallafen.android.common.utils;

import android.database.DataSetObserver;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.LinearLayout;

public class ViewUtils {

    /**
     * Adds one child per adapter item, and refills the layout whenever the adapter's data changes.
     */
    public static void fillLinearLayout(final LinearLayout layout, final Adapter adapter, final ViewGroup.LayoutParams params) {
        fill(layout, adapter, params);

        // The observer is never unregistered, so it keeps the layout referenced and refills it for
        // as long as the adapter lives.
        adapter.registerDataSetObserver(new DataSetObserver() {
            @Override
            public void onChanged() {
                fill(layout, adapter, params);
            }

            @Override
            public void onInvalidated() {
                fill(layout, adapter, params);
            }
        });
    }

    private static void fill(LinearLayout layout, Adapter adapter, ViewGroup.LayoutParams params) {
        layout.removeAllViews();

        for (int i = 0; i < adapter.getCount(); i++) {
            layout.addView(adapter.getView(i, null, layout), params);
        }
    }
}
