/*
 * Adds no behaviour of its own: each of its three constructors passes its arguments straight to
 * StickyListHeadersListView, so the view can be created in code or inflated from an XML layout.
 */
package com.lorretor.android.endlessviews;

import android.content.Context;
import android.util.AttributeSet;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

/**
 * Sticky-header list for endless adapters; the adapter supplies the endless rows.
 */
public class EndlessStickyListView extends StickyListHeadersListView {

    public EndlessStickyListView(Context context) {
        super(context);
    }

    public EndlessStickyListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public EndlessStickyListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
}
