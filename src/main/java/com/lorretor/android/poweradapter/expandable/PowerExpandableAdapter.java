package com.lorretor.android.poweradapter.expandable;

import android.widget.BaseExpandableListAdapter;

/**
 * Base class for {@link android.widget.ExpandableListAdapter}s whose groups are
 * {@code GROUP_CLASS} objects holding {@code CHILD_CLASS} children. Ids are positions.
 *
 * @param <GROUP_CLASS> The type of object used to represent a group.
 * @param <CHILD_CLASS> The type of object used to represent a child.
 */
public abstract class PowerExpandableAdapter<GROUP_CLASS, CHILD_CLASS> extends BaseExpandableListAdapter {

    /** @return True if there are no groups to show. */
    public abstract boolean areGroupsEmpty();

    /** @return True if {@code group} has children. */
    public abstract boolean hasChild(GROUP_CLASS group);

    /** @return The position of {@code group}, -1 if it is not in this adapter. */
    public abstract int getGroupPosition(GROUP_CLASS group);

    /** @return The position of {@code child} within {@code group}, -1 if it is not there. */
    public abstract int getChildPosition(GROUP_CLASS group, CHILD_CLASS child);

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return childPosition;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return false;
    }
}
