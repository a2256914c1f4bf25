package com.lorretor.android.poweradapter.expandable;

import java.util.List;
import java.util.Map;

/**
 * Base class for {@link android.widget.ExpandableListAdapter} (backed by {@link android.widget.ExpandableListView},
 * for example) that are built from a {@link java.util.Map} of groups which each have
 * their own {@link java.util.Collection} of "children".
 *
 * @param <MAP_CLASS> The {@link java.util.Map} class containing your data (that actually gets passed into this adapter).
 * @param <LIST_CLASS> The {@link java.util.Collection} type used for each group of your data.
 * @param <GROUP_CLASS> The type of object used to represent a group (a key in the map).
 * @param <CHILD_CLASS> The type of object used to represent a child.
 */
public abstract class PowerExpandableCollectionAdapter<MAP_CLASS extends Map<GROUP_CLASS, LIST_CLASS>, LIST_CLASS extends List<CHILD_CLASS>, GROUP_CLASS, CHILD_CLASS>
        extends PowerExpandableAdapter<GROUP_CLASS, CHILD_CLASS> {
    /**
     * Backing store for our data.
     */
    protected MAP_CLASS mMap;

    /**
     * Construct a new PowerExpandableCollectionAdapter with no data.
     */
    public PowerExpandableCollectionAdapter() {}

    /**
     * Construct a new PowerExpandableCollectionAdapter with {@code map} as a backing store.
     *
     * @param map The data to use for this adapter.
     */
    public PowerExpandableCollectionAdapter(MAP_CLASS map) {
        setMap(map);
    }

    /**
     * Set {@code map} as a backing store for this PowerExpandableCollectionAdapter.
     *
     * @param map The data to use for this adapter.
     */
    public void setMap(MAP_CLASS map) {
        mMap = map;
    }

    @Override
    public int getGroupCount() {
        // keySet().size() equals the map size.
        return mMap == null ? 0 : mMap.keySet().size();
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        if (mMap == null) return 0;
        // Positions come from the key set's iteration order, so the map needs a stable order, such
        // as LinkedHashMap. Each lookup is a linear scan.
        List<CHILD_CLASS> objects = mMap.get(getGroup(groupPosition));
        return objects != null ? objects.size() : 0;
    }

    @Override
    public GROUP_CLASS getGroup(int groupPosition) {
        int pos = 0;
        // mMap must be non-null. A position past the last group yields null.
        for (GROUP_CLASS group : mMap.keySet()) {
            if (pos == groupPosition) {
                return group;
            }
            pos++;
        }
        return null;
    }

    @Override
    public CHILD_CLASS getChild(int groupPosition, int childPosition) {
        // The group must map to a non-null list and childPosition must be within it, or this
        // throws.
        return mMap.get(getGroup(groupPosition)).get(childPosition);
    }

    @Override
    public boolean areGroupsEmpty() {
        return mMap == null || mMap.keySet().size() == 0;
    }

    @Override
    public boolean hasChild(GROUP_CLASS group) {
        // A null or empty map reports true for any group. Otherwise the result is true when the
        // group maps to a list, even an empty one.
        return areGroupsEmpty() || mMap.get(group) != null;
    }

    @Override
    public int getGroupPosition(GROUP_CLASS group) {
        int pos = 0;
        for (GROUP_CLASS g : mMap.keySet()) {
            // Keys are compared with g.equals(group), so a null key in the map throws.
            if (g.equals(group)) {
                return pos;
            }
            pos++;
        }
        return -1;
    }

    @Override
    public int getChildPosition(GROUP_CLASS group, CHILD_CLASS object) {
        List<CHILD_CLASS> children = mMap.get(group);

        if (children != null) {
            for (int i = 0; i < children.size(); i++) {
                // Children are compared with children.get(i).equals(object), so stored children
                // must be non-null.
                if (children.get(i).equals(object)) return i;
            }
        }
        return -1;
    }
}
