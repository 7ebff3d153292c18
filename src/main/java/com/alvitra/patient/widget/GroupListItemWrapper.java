/*
 * Adapts a GenericListItem to the GroupListItem interface. The layout, the binding and the
 * interactive check are forwarded to the wrapped item on every call.
 */
package com.alvitra.patient.widget;

import android.view.View;

/**
 * Lets a plain GenericListItem sit in a GroupListItemCollection: the wrapped item keeps its own
 * layout, binding and enabled state.
 */
public class GroupListItemWrapper extends GroupListItem {

    GenericListItem mItem;

    public GroupListItemWrapper(GenericListItem item) {
        // The data, view type and enabled flag are read once here and handed to GroupListItem, so
        // later changes on the item do not reach them.
        super(item.getData(), item.getViewType(), item.isEnabled());
        mItem = item;
    }

    @Override
    public View getLayoutView() {
        return mItem.getLayoutView();
    }

    @Override
    public void prepareView(View view) {
        mItem.prepareView(view);
    }

    @Override
    public boolean isInteractive() {
        return mItem.isInteractive();
    }
}
