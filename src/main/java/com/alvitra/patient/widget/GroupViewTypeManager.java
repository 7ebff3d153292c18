/*
 * Gives each distinct pair of group place and layout id a view type number in registration order.
 * Pairs past the shared capacity, and pairs never registered, map to ITEM_VIEW_TYPE_IGNORE.
 */
package com.alvitra.patient.widget;

import android.widget.AdapterView;

import java.util.ArrayList;
import java.util.List;

/**
 * Numbers the (group place, layout) pairs of GroupListItems in the order they are registered, with
 * a fixed capacity like LayoutViewTypeManager.
 */
public class GroupViewTypeManager {

    List<GroupItemViewType> viewTypes = new ArrayList<GroupItemViewType>();

    public static class GroupItemViewType {
        GroupListItem.GroupItemType mGroupItemType;
        int mLayoutResId;

        public GroupItemViewType(GroupListItem.GroupItemType groupItemType, int layoutResId) {
            mGroupItemType = groupItemType;
            mLayoutResId = layoutResId;
        }

        @Override
        public boolean equals(Object o) {
            if (!(o instanceof GroupItemViewType)) {
                return false;
            }
            GroupItemViewType other = (GroupItemViewType) o;
            // Two types are equal when they have the same group item type reference and the same
            // layout id; hashCode combines the same two fields.
            return mGroupItemType == other.mGroupItemType && mLayoutResId == other.mLayoutResId;
        }

        @Override
        public int hashCode() {
            return 31 * mGroupItemType.hashCode() + mLayoutResId;
        }
    }

    /**
     * A copy is registered, because items change their own type object later.
     */
    public void addViewType(GroupItemViewType type) {
        // contains uses equals, so a repeated pair is ignored and keeps the number it was first
        // given.
        if (!viewTypes.contains(type)) {
            viewTypes.add(new GroupItemViewType(type.mGroupItemType, type.mLayoutResId));
        }
    }

    public void addViewType(GroupListItem.GroupItemType type, int resId) {
        addViewType(new GroupItemViewType(type, resId));
    }

    public int getViewType(GroupItemViewType type) {
        int index = viewTypes.indexOf(type);
        // With a capacity of N, the first N registered pairs get 0 to N-1. Any later pair, and any
        // unregistered one, gets ITEM_VIEW_TYPE_IGNORE, so the list does not recycle those rows.
        return index < 0 || index >= LayoutViewTypeManager.MAX_VIEW_TYPE_COUNT ? AdapterView.ITEM_VIEW_TYPE_IGNORE : index;
    }

    public int getViewTypeCount() {
        // The fixed capacity is reported no matter how many pairs are registered, so the count
        // stays the same as types are added.
        return LayoutViewTypeManager.MAX_VIEW_TYPE_COUNT;
    }
}
