/*
 * Arranges groups of items as a sectioned list. addGroup wraps non-group items, gives each entry a
 * position type and inserts dividers between entries. View types come from a GroupViewTypeManager
 * keyed by each item's GroupItemViewType. Enabled state is read per position from the items,
 * because titles and dividers are disabled.
 */
package com.alvitra.patient.widget;

import android.view.View;
import android.widget.TextView;

import com.alvitra.patient.R;
import com.alvitra.patient.utility.ResUtil;

import java.util.ArrayList;
import java.util.List;

public class GroupListItemCollection<T extends IGenericListItem> extends SimpleListItemCollection<T> {

    GroupViewTypeManager viewTypeManager = new GroupViewTypeManager();
    /**
     * One divider instance of each kind is reused at every position where it appears.
     */
    GroupItemDivider divider = new GroupItemDivider();
    GroupDivider groupDivider = new GroupDivider();

    public GroupListItemCollection() {
        // Both divider types are registered here, so the group divider added in addGroup needs no
        // registration there.
        viewTypeManager.addViewType(divider.getItemViewType());
        viewTypeManager.addViewType(groupDivider.getItemViewType());
    }

    @Override
    public int getViewTypeCount() {
        return viewTypeManager.getViewTypeCount();
    }

    @Override
    public int getItemViewType(int position) {
        // Every stored item must be a GroupListItem. addGroup ensures this, but an item added
        // through addItem directly would fail this cast.
        GroupListItem tmp = (GroupListItem)getItem(position);
        return viewTypeManager.getViewType(tmp.getItemViewType());
    }

    public void addViewType(GroupListItem.GroupItemType type, int resId) {
        viewTypeManager.addViewType(type, resId);
    }

    public void addGroup(Group group) {
        GroupListItem item;
        boolean isAdded = false;
        for (int i = 0; i < group.size(); i++) {
            if (GroupListItem.class.isInstance(group.get(i))) {
                item = (GroupListItem)group.get(i);
            } else {
                // Plain items are wrapped so they carry a position type; they must be
                // GenericListItem instances.
                item = new GroupListItemWrapper((GenericListItem)group.get(i));
            }

            // Worked cases: [title, a, b] becomes title, a default, divider, b bottom. [a, b]
            // becomes group divider, a top, divider, b bottom. A single item [a] gets the group
            // divider and ends as bottom, because the last-item check runs after the top
            // assignment.
            switch (item.getItemViewType().mGroupItemType) {
                case LIST_ITEM_TITLE:
                    isAdded = true;
                    break;
                case LIST_ITEM_TOP:
                case LIST_ITEM_DEFAULT:
                case LIST_ITEM_BOTTOM:
                    // Resetting to default first means an item reused in another group gets its
                    // position recomputed.
                    item.setGroupItemType(GroupListItem.GroupItemType.LIST_ITEM_DEFAULT);
                    if (!isAdded) {
                        addItem((T)groupDivider);
                        item.setGroupItemType(GroupListItem.GroupItemType.LIST_ITEM_TOP);
                    }
                    if (i == group.size() - 1) {
                        item.setGroupItemType(GroupListItem.GroupItemType.LIST_ITEM_BOTTOM);
                    }
                    isAdded = true;
                    break;
                default:
                    isAdded = true;
            }

            addItem((T)item);
            viewTypeManager.addViewType(item.getItemViewType());
            // No item divider follows the last entry or a title.
            if (i != group.size() - 1
                    && item.getItemViewType().mGroupItemType != GroupListItem.GroupItemType.LIST_ITEM_TITLE
                    && hasDivider()) {
                addItem((T)divider);
                viewTypeManager.addViewType(divider.getItemViewType());
            }
        }
    }

    @Override
    public boolean areAllItemsEnabled() {
        return false;
    }

    @Override
    public boolean isItemEnabled(int position) {
        return getItem(position).isEnabled();
    }

    @Override
    public boolean hasDivider() {
        return true;
    }

    public static class GroupDivider extends GroupListItem {
        public static final int LAYOUT = R.layout.group_divider;

        public GroupDivider() {
            super(null, LAYOUT, false);
            setGroupItemType(GroupItemType.LIST_DIVIDER);
        }
    }

    public static class GroupItemDivider extends GroupListItem {
        public static final int LAYOUT = R.layout.group_item_divider;

        public GroupItemDivider() {

            super(null, LAYOUT, false);
            setGroupItemType(GroupItemType.LIST_ITEM_DIVIDER);
        }
    }

    /**
     * Replaces the default type set by the parent constructor with LIST_ITEM_TITLE, which addGroup
     * uses to skip both the group divider and the divider after the title. Titles are disabled and
     * not interactive.
     */
    public static class GroupTitle extends GroupListItem<String> {
        public static final int LAYOUT = R.layout.group_title;

        public GroupTitle(String title) {
            super(title, LAYOUT);
            mItemViewType = new GroupViewTypeManager.GroupItemViewType(GroupItemType.LIST_ITEM_TITLE, LAYOUT);
        }

        public GroupTitle(int title) {
            this(ResUtil.getStringRes(title));
        }

        @Override
        public void prepareView(View view) {
            super.prepareView(view);
            TextView titleView = (TextView) view.findViewById(R.id.title);
            titleView.setText(getData());
        }

        @Override
        public boolean isInteractive() {
            return false;
        }
    }

    /**
     * Ordered holder whose insertion order decides each entry's position type in addGroup.
     */
    public static class Group<T extends IGenericListItem> {
        List<T> list = new ArrayList<T>();

        public void addItem(T item) {
            list.add(item);
        }

        public void remove(T item) {
            list.remove(item);
        }

        public void clear() {
            list.clear();
        }

        public int size() {
            return list.size();
        }

        public T get(int pos) {
            return list.get(pos);
        }
    }

}
