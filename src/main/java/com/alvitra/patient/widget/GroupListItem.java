/*
 * List item that carries a group position type (title, top, default, bottom, item divider or group
 * divider) together with its layout in a GroupItemViewType. GroupListItemCollection reads and
 * rewrites that type when it arranges groups. Every constructor starts at LIST_ITEM_DEFAULT.
 */
package com.alvitra.patient.widget;

import android.app.Fragment;
import android.os.Bundle;
import android.view.View;

public class GroupListItem<T> extends InteractiveListItem<T> {
    public enum GroupItemType {
        LIST_ITEM_TITLE,
        LIST_ITEM_TOP,
        LIST_ITEM_DEFAULT,
        LIST_ITEM_BOTTOM,
        LIST_ITEM_DIVIDER,
        LIST_DIVIDER,
    }

    protected GroupViewTypeManager.GroupItemViewType mItemViewType;

    /**
     * Changes the type on the existing view-type object rather than replacing the object.
     */
    protected void setGroupItemType(GroupItemType groupItemType) {
        mItemViewType.mGroupItemType = groupItemType;
    }

    protected GroupViewTypeManager.GroupItemViewType getItemViewType() {
        return mItemViewType;
    }

    /**
     * Items built without an enabled flag are disabled.
     */
    public GroupListItem(T t, int layoutResId) {
        this(t, layoutResId, false);
    }

    public GroupListItem(T t, int layoutResId, boolean enabled) {
        super(t, layoutResId, enabled);
        mItemViewType = new GroupViewTypeManager.GroupItemViewType(GroupItemType.LIST_ITEM_DEFAULT, layoutResId);
    }

    public GroupListItem(T t, int layoutResId, boolean enabled, Class<? extends Fragment> fragment, Bundle fragmentArg, boolean isRetainFragment) {
        super(t, layoutResId, enabled, fragment, fragmentArg, isRetainFragment);
        mItemViewType = new GroupViewTypeManager.GroupItemViewType(GroupItemType.LIST_ITEM_DEFAULT, layoutResId);
    }

    /**
     * The fragment is wrapped in retain mode, so the same instance is reused.
     */
    public GroupListItem(T t, int layoutResId, Fragment fragment) {
        this(t, layoutResId, new FragmentCreator(fragment));
    }

    /**
     * The item is enabled exactly when a creator is given.
     */
    public GroupListItem(T t, int layoutResId, FragmentCreator fragmentCreator) {
        super(t, layoutResId, (fragmentCreator != null), fragmentCreator);
        mItemViewType = new GroupViewTypeManager.GroupItemViewType(GroupItemType.LIST_ITEM_DEFAULT, layoutResId);
    }

    @Override
    public void prepareView(View view) {
        super.prepareView(view);
    }

    @Override
    public View getLayoutView() {
        return super.getLayoutView();
    }

}
