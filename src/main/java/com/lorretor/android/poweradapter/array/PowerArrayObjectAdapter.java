package com.lorretor.android.poweradapter.array;

import android.widget.BaseAdapter;

import com.lorretor.android.poweradapter.object.IPowerObjectAdapter;

import java.lang.reflect.Array;
import java.util.Arrays;

/**
 * PowerArrayObjectAdapter is a simpler version of {@link com.lorretor.android.poweradapter.PowerObjectAdapter}
 * with the main difference being the backing store is a plain Object[], not
 * a {@link java.util.List}.
 *
 * @param <OBJECT_CLASS> The type of object used for each element in your adapter.
 */
public abstract class PowerArrayObjectAdapter<OBJECT_CLASS>
        extends BaseAdapter
        implements IPowerObjectAdapter<OBJECT_CLASS> {

    /**
     * Contents of the backing buffer.
     */
    private OBJECT_CLASS[] mObjects;

    /**
     * Capacities below 6 grow by 12; larger ones grow by half. For example, 4 becomes 16, 12
     * becomes 18 and 20 becomes 30.
     */
    private static final int MIN_CAPACITY_INCREMENT = 12;

    /**
     * The number of valid items in the {@link #mObjects} array. Note that this can be smaller than
     * the backing buffer so the allocation step is optimized.
     */
    @SuppressWarnings("FieldCanBeLocal")
    private int size;

    /**
     * Number of items reported by getCount(). getItem() and getItemId() bound their index by it.
     */
    private int realSize;
    private Class<OBJECT_CLASS> mObjectClass;

    /**
     * Construct a new PowerArrayObjectAdapter with no data.
     */
    public PowerArrayObjectAdapter() {

    }

    @SuppressWarnings("unchecked")
    public PowerArrayObjectAdapter(Class<OBJECT_CLASS> cls) {
        mObjectClass = cls;
        // An empty array with room for MIN_CAPACITY_INCREMENT items.
        mObjects = (OBJECT_CLASS[]) Array.newInstance(cls, MIN_CAPACITY_INCREMENT);
        size = 0;
        realSize = 0;
    }

    /**
     * Construct a new PowerArrayObjectAdapter with the given {@code objects} to use as backing store.
     *
     * @param objects Your data to back this adapter.
     */
    public PowerArrayObjectAdapter(OBJECT_CLASS[] objects, Class<OBJECT_CLASS> cls) {
        mObjectClass = cls;
        setObjects(objects);
    }

    /**
     * Set the given {@code objects} as the backing store used for this PowerObjectAdapter.
     *
     * @param objects Your data to use as a backing store.
     */
    public void setObjects(OBJECT_CLASS[] objects) {
        // The caller's array is adopted, not copied. Its full length counts as items, so every
        // slot, including nulls, is a row.
        mObjects = objects;
        if (objects == null) {
            size = 0;
            realSize = 0;
        } else {
            size = mObjects.length;
            realSize = size;
        }
    }

    @Override
    public int getCount() {
        return realSize;
    }

    @Override
    public OBJECT_CLASS getItem(int i) {
        // Only the upper bound is checked here; a negative index reaches the array access, which
        // throws ArrayIndexOutOfBoundsException.
        if (i >= realSize) {
            throw new IndexOutOfBoundsException("Invalid index " + i + " from " + this.getClass().getName() + ", size is " + realSize);
        }
        return mObjects[i];
    }

    @Override
    public long getItemId(int i) {
        if (i >= realSize) {
            throw new IndexOutOfBoundsException("Invalid index " + i + " from " + this.getClass().getName() + ", size is " + realSize);
        }
        return i;
    }

    /**
     * Get the "position" of {@code object} in our backing collection.
     *
     * @param object The {@code OBJECT_CLASS} to get the position of in our backing store.
     * @return The position of {@code object} in our backing store, -1 if {@code object} is not
     *         in this PowerObjectAdapter's backing array.
     */
    public int getItemPosition(OBJECT_CLASS object) {
        int pos = 0;
        // Spare slots past the items are null, and are skipped like null items.
        for (OBJECT_CLASS obj : mObjects) {
            if (obj != null && obj.equals(object)) {
                return pos;
            }
            pos++;
        }
        return -1;
    }

    @Override
    public void clear() {
        if (size != 0) {
            // Only the used slots are nulled, so their references are released while the array is
            // kept for later inserts. Nothing is notified when size is already zero.
            Arrays.fill(mObjects, 0, size, null);
            size = 0;
            realSize = 0;
            notifyDataSetChanged();
        }
    }

    @Override
    public void removeObject(OBJECT_CLASS object) {
        // Later elements shift left over each match, and the freed last slot is nulled. The view
        // is not notified here, so callers notify.
        OBJECT_CLASS[] contentBackup = mObjects;
        int size = this.size;
        // A null target is matched by identity, since equals cannot be called on null.
        if (object != null) {
            for (int i = 0; i < size; i++) {
                if (object.equals(contentBackup[i])) {
                    size--;
                    // For example, with size 5 and a match at i=1, size drops to 4 and 3 elements
                    // (slots 2..4) move to 1..3; slot 4 is then nulled.
                    System.arraycopy(contentBackup, i + 1, contentBackup, i, size - i);
                    contentBackup[size] = null;
                    this.size = size;
                    realSize--;
                    // Slot i now holds the next element, so it is checked again.
                    i--;
                }
            }
        } else {
            for (int i = 0; i < size; i++) {
                if (contentBackup[i] == null) {
                    size--;
                    System.arraycopy(contentBackup, i + 1, contentBackup, i, size - i);
                    contentBackup[size] = null;
                    this.size = size;
                    realSize--;
                    i--;
                }
            }
        }
    }

    @Override
    public void insertObject(OBJECT_CLASS object, int index) {
        OBJECT_CLASS[] contentBackup = mObjects;

        int size = this.size;
        // index must be in 0..size. When there is spare room, the tail shifts right by one inside
        // the same array.
        if (size < contentBackup.length) {
            System.arraycopy(contentBackup, index, contentBackup, index + 1, size - index);
        } else {
            // Array.newInstance gives the new array mObjectClass as its runtime component type, so
            // a Class must have been supplied through a constructor.
            @SuppressWarnings("unchecked")
            OBJECT_CLASS[] newContent = (OBJECT_CLASS[]) Array.newInstance(mObjectClass, newCapacity(size));
            // Copying around index leaves a gap there for the new object.
            System.arraycopy(contentBackup, 0, newContent, 0, index);
            System.arraycopy(contentBackup, index, newContent, index + 1, size - index);
            mObjects = contentBackup = newContent;
        }
        contentBackup[index] = object;
        this.size = size + 1;
        realSize++;
    }

    private static int newCapacity(int currentCapacity) {
        int increment = (currentCapacity < (MIN_CAPACITY_INCREMENT / 2) ?
                MIN_CAPACITY_INCREMENT : currentCapacity >> 1);
        return currentCapacity + increment;
    }

}
