/*
 * Wraps an ArrayList of items as an IGenericListItemCollection with a single view type, 0. Every
 * mutation calls setDirty, and each added item gets a back reference so it can mark the collection
 * dirty too.
 */
package com.alvitra.patient.widget;

import java.util.ArrayList;
import java.util.List;

/**
 * Ordered rows of one view type. Adding an item links it to this collection, so a change to the
 * item marks the collection dirty.
 */
public class SimpleListItemCollection<T extends IGenericListItem> implements IGenericListItemCollection<T> {

    List<T> items = new ArrayList<T>();
    boolean isDirty = false;

    public void addItem(T item) {
        // The item is linked back to this collection before it is stored.
        item.setCollectionWeakReference((IGenericListItemCollection) this);
        items.add(item);
        setDirty();
    }

    public void addItem(int position, T item) {
        item.setCollectionWeakReference((IGenericListItemCollection) this);
        items.add(position, item);
        setDirty();
    }

    public void removeItem(int position) {
        items.remove(position);
        setDirty();
    }

    public void removeItem(T item) {
        // An item that is not in the list leaves the list unchanged, but the collection is still
        // marked dirty.
        items.remove(item);
        setDirty();
    }

    public void clear() {
        items.clear();
        setDirty();
    }

    /**
     * Position of the first row whose data equals the given object, or -1.
     */
    public int indexOf(Object data) {
        for (int i = 0; i < items.size(); i++) {
            T item = items.get(i);
            // Rows that are not GenericListItems are skipped, and a null argument never matches,
            // so indexOf(null) is always -1.
            if (item instanceof GenericListItem && data != null && data.equals(((GenericListItem) item).getData())) {
                return i;
            }
        }
        return -1;
    }

    @Override
    public int getViewTypeCount() {
        return 1;
    }

    @Override
    public int getItemViewType(int position) {
        return 0;
    }

    @Override
    public int count() {
        return items.size();
    }

    @Override
    public T getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is the position, so ids shift when rows are inserted or removed above a row.
        return position;
    }

    @Override
    public boolean isItemEnabled(int position) {
        return getItem(position).isEnabled();
    }

    @Override
    public boolean isEmpty() {
        return items.isEmpty();
    }

    @Override
    public boolean areAllItemsEnabled() {
        // An empty collection reports all items enabled.
        for (T item : items) {
            if (!item.isEnabled()) {
                return false;
            }
        }
        return true;
    }

    @Override
    public void setDirty() {
        isDirty = true;
    }

    @Override
    public boolean hasDivider() {
        return false;
    }
}
