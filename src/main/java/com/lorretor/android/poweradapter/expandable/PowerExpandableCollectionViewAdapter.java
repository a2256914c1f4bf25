package com.lorretor.android.poweradapter.expandable;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import java.util.List;
import java.util.Map;

/**
 * {@link PowerExpandableCollectionAdapter} that creates its group and child views itself, through
 * their public {@code (Context)} constructors, and leaves filling them to the subclass.
 *
 * @param <GROUP_VIEW> The view class used for a group row.
 * @param <CHILD_VIEW> The view class used for a child row.
 */
public abstract class PowerExpandableCollectionViewAdapter<MAP_CLASS extends Map<GROUP_CLASS, LIST_CLASS>, LIST_CLASS extends List<CHILD_CLASS>, GROUP_CLASS, CHILD_CLASS, GROUP_VIEW extends View, CHILD_VIEW extends View>
        extends PowerExpandableCollectionAdapter<MAP_CLASS, LIST_CLASS, GROUP_CLASS, CHILD_CLASS> {

    private Class<GROUP_VIEW> mGroupViewClass;
    private Class<CHILD_VIEW> mChildViewClass;

    public PowerExpandableCollectionViewAdapter(Class<GROUP_VIEW> groupViewClass, Class<CHILD_VIEW> childViewClass) {
        mGroupViewClass = groupViewClass;
        mChildViewClass = childViewClass;
    }

    /** Fills the group row {@code view} with {@code group}. */
    public abstract void setGroupViewData(int groupPosition, GROUP_VIEW view, GROUP_CLASS group, boolean isExpanded);

    /** Fills the child row {@code view} with {@code child}. */
    public abstract void setChildViewData(int groupPosition, int childPosition, CHILD_VIEW view, CHILD_CLASS child, boolean isLastChild);

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        GROUP_VIEW view = mGroupViewClass.isInstance(convertView)
                ? mGroupViewClass.cast(convertView) : newView(mGroupViewClass, parent.getContext());
        setGroupViewData(groupPosition, view, getGroup(groupPosition), isExpanded);
        return view;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        CHILD_VIEW view = mChildViewClass.isInstance(convertView)
                ? mChildViewClass.cast(convertView) : newView(mChildViewClass, parent.getContext());
        setChildViewData(groupPosition, childPosition, view, getChild(groupPosition, childPosition), isLastChild);
        return view;
    }

    private static <V extends View> V newView(Class<V> viewClass, Context context) {
        try {
            return viewClass.getConstructor(Context.class).newInstance(context);
        } catch (Exception e) {
            throw new RuntimeException("Cannot create " + viewClass.getName(), e);
        }
    }
}
