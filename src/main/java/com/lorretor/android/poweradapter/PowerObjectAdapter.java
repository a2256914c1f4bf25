package com.lorretor.android.poweradapter;

import android.widget.BaseAdapter;

import com.lorretor.android.poweradapter.object.IPowerObjectAdapter;

import java.util.List;

/**
 * Base class for {@link android.widget.Adapter}s (backed by {@link android.widget.ListView}, for example)
 * that are built from a {@link java.util.Collection} of objects.
 *
 * @param <LIST_CLASS> the type of collection used to hold your data (ie. ArrayList).
 * @param <OBJECT_CLASS> the type of object used for each element in your collection.
 */
public abstract class PowerObjectAdapter<LIST_CLASS extends List<OBJECT_CLASS>, OBJECT_CLASS>
        extends BaseAdapter
        implements IPowerObjectAdapter<OBJECT_CLASS> {

    /** Backing store for your data. */
    protected LIST_CLASS mObjects;

    /**
     * Construct a new PowerObjectAdapter with a null object backing store. You may want to at some point
     * during the lifecycle of this object store your data.
     */
    public PowerObjectAdapter() {}

    /**
     * Construct a new PowerObjectAdapter with the given {@code objects} to use as backing store.
     *
     * @param objects Your data to back this adapter.
     */
    public PowerObjectAdapter(LIST_CLASS objects) {
        setObjects(objects);
    }

    /**
     * Set the given {@code objects} as the backing store used for this PowerObjectAdapter.
     *
     * @param objects Your data to use as a backing store.
     */
    public void setObjects(LIST_CLASS objects) {
        mObjects = objects;
    }

    /**
     * Gets the backing store used for this PowerObjectAdapter.
     *
     * @return The {@code LIST_CLASS} backing store of this PowerObjectAdapter, null if we have no data.
     */
    public LIST_CLASS getObjects() {
        return mObjects;
    }

    @Override
    public int getCount() {
        // A null backing store reports zero rows instead of throwing, so the adapter can be
        // attached before any data is set.
        return mObjects == null ? 0 : mObjects.size();
    }

    @Override
    public OBJECT_CLASS getItem(int i) {
        // Unlike getCount(), there is no null check: mObjects must be set and i must be in
        // 0..size-1, or the List throws.
        return mObjects.get(i);
    }

    @Override
    public long getItemId(int i) {
        // The position doubles as the id, so an id follows the row slot, not the object in it.
        return i;
    }

    /**
     * Position ids change as items are inserted or removed, so they are not stable.
     */
    @Override
    public boolean hasStableIds() {
        return false;
    }

    /**
     * Get whether or not we have any data to display. If our {@link #mObjects} collection is
     * null or {@link java.util.Collection#isEmpty()} is true, we are considered empty.
     *
     * @return True if we have no data, false otherwise.
     */
    @Override
    public boolean isEmpty() {
        return mObjects == null || mObjects.isEmpty();
    }

    /**
     * Get the "position" of {@code object} in our backing collection. Just because we use a
     * {@link java.util.List} behind the scenes, doesn't necessarily mean that {@link android.widget.AbsListView}s
     * will maintain the order of our backing store.
     *
     * @param object The {@code OBJECT_CLASS} to get the position of in our backing store.
     * @return The position of {@code object} in our backing store, -1 if {@code object} is not
     *         in this PowerObjectAdapter's {@link java.util.List}.
     */
    public int getItemPosition(OBJECT_CLASS object) {
        int pos = 0;
        // mObjects must be non-null, and elements are compared with obj.equals(object), so they
        // must be non-null too. The first equal element wins.
        for (OBJECT_CLASS obj : mObjects) {
            if (obj.equals(object)) {
                return pos;
            }
            pos++;
        }
        return -1;
    }

    @Override
    public void clear() {
        // Every mutator does nothing, and sends no notification, while the backing store is null,
        // so setObjects() must come first.
        if (mObjects != null) {
            mObjects.clear();
            notifyDataSetChanged();
        }
    }

    @Override
    public void insertObject(OBJECT_CLASS object, int position) {
        if (mObjects != null) {
            mObjects.add(position, object);
            notifyDataSetChanged();
        }
    }

    public void insertAll(LIST_CLASS objects) {
        if (mObjects != null) {
            // Appends at the end; objects must be non-null.
            mObjects.addAll(objects);
            notifyDataSetChanged();
        }
    }

    @Override
    public void removeObject(OBJECT_CLASS object) {
        if (mObjects != null) {
            mObjects.remove(object);
            notifyDataSetChanged();
        }
    }
}
