/*
 * Contract for the rows an adapter shows: count, item, id, view type and enabled state per
 * position, plus a dirty mark that changes set and a divider flag.
 */
package com.alvitra.patient.widget;

/**
 * The rows behind a GenericListAdapter.
 */
public interface IGenericListItemCollection<T extends IGenericListItem> {

    int getViewTypeCount();

    int getItemViewType(int position);

    int count();

    T getItem(int position);

    long getItemId(int position);

    boolean isItemEnabled(int position);

    boolean isEmpty();

    boolean areAllItemsEnabled();

    void setDirty();

    boolean hasDivider();
}
