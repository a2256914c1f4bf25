package com.lorretor.android.poweradapter.expandable;

import java.util.Map;

/**
 * Base class for {@link android.widget.ExpandableListAdapter} (backed by {@link android.widget.ExpandableListView},
 * for example) that are built from a {@link java.util.Map} of groups where each group
 * only ever has one child item.
 *
 * @param <MAP_CLASS> The {@link java.util.Map} class containing your data (that actually gets passed into this adapter).
 * @param <GROUP_CLASS> The type of object used to represent a group (a key in the map).
 * @param <CHILD_CLASS> The type of object used to represent a child.
 */
public abstract class PowerExpandableSingleObjectAdapter<MAP_CLASS extends Map<GROUP_CLASS, CHILD_CLASS>, GROUP_CLASS, CHILD_CLASS>
        extends PowerExpandableAdapter<GROUP_CLASS, CHILD_CLASS> {
    /** Backing store for our data. */
    protected MAP_CLASS mMap;

    /** Construct a new PowerExpandableSingleObjectAdapter with no data. */
    public PowerExpandableSingleObjectAdapter() {

    }

    /**
     * Construct a new PowerExpandableSingleObjectAdapter with {@code map} as a backing store.
     *
     * @param map The data to use for this adapter instance.
     */
    public PowerExpandableSingleObjectAdapter(MAP_CLASS map) {
        setMap(map);
    }

    /**
     * Set {@code map} as a backing store for this PowerExpandableSingleObjectAdapter.
     *
     * @param map The data to use for this adapter.
     */
    public void setMap(MAP_CLASS map) {
        mMap = map;
    }

    @Override
    public int getGroupCount() {
        return mMap == null ? 0 : mMap.keySet().size();
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        // Each group has exactly one child when its value is non-null, and none otherwise.
        return mMap != null && mMap.get(getGroup(groupPosition)) != null ? 1 : 0;
    }

    @Override
    public GROUP_CLASS getGroup(int groupPosition) {
        int pos = 0;
        for (GROUP_CLASS group : mMap.keySet()) {
            if (pos == groupPosition) {
                return group;
            }
            pos++;
        }
        return null;
    }

    /**
     * Get the position of the group that "owns" {@code child}.
     *
     * @param child The CHILD_CLASS to find the owning group of.
     * @return The position of the group which "holds" {@code child}, or the number of groups if none does.
     */
    public int getGroup(CHILD_CLASS child) {
        // When no group holds child, this returns the group count, not -1. For example, with 3
        // groups and no match, the result is 3.
        int pos = 0;

        for (GROUP_CLASS group : mMap.keySet()) {
            // Null keys and null values are skipped. The stored value's equals is used, so child
            // may be null.
            if (group != null && mMap.get(group) != null && mMap.get(group).equals(child)) {
                break;
            }
            pos++;
        }

        return pos;
    }

    @Override
    public CHILD_CLASS getChild(int groupPosition, int childPosition) {
        // childPosition is ignored, since a group holds at most one child.
        return mMap.get(getGroup(groupPosition));
    }

    @Override
    public boolean hasChild(GROUP_CLASS group) {
        // A null or empty map reports true for any group.
        return areGroupsEmpty() || mMap.get(group) != null;
    }

    @Override
    public boolean areGroupsEmpty() {
        return mMap == null || mMap.keySet().size() == 0;
    }

    @Override
    public int getGroupPosition(GROUP_CLASS group) {
        int pos = 0;
        // Keys are compared with g.equals(group), so a null key in the map throws.
        for (GROUP_CLASS g : mMap.keySet()) {
            if (g.equals(group)) {
                return pos;
            }
            pos++;
        }
        return -1;
    }

    @Override
    public int getChildPosition(GROUP_CLASS group, CHILD_CLASS object) {
        mMap.get(group);

        // Any non-null object is reported at position 0 without checking which group holds it.
        if (object != null) {
            return 0;
        }
        return -1;
    }
}
