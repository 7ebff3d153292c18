/*
 * List item collection with several layouts. Each added item's raw view type, its layout id for
 * GenericListItem, is registered in a LayoutViewTypeManager, and getItemViewType looks up a
 * position's raw type there.
 */
package com.alvitra.patient.widget;

public class ComplexListItemCollection<T extends IGenericListItem> extends SimpleListItemCollection<T> {

	LayoutViewTypeManager viewTypeMap = new LayoutViewTypeManager();

	@Override
	public int getViewTypeCount() {
		return viewTypeMap.getViewTypeCount();
	}

	@Override
	public int getItemViewType(int position) {
		return viewTypeMap.getViewType(getItem(position).getViewType());
	}

    /**
     * Registers a type before any item uses it, so the type count covers it from the start.
     */
    public void addViewType(int type) {
        viewTypeMap.addViewType(type);
    }

	public void addItem(T item) {
		super.addItem(item);
		viewTypeMap.addViewType(item.getViewType());
	}

	public void removeItem(T item) {
		// The item's view type stays registered; only clear() drops types.
		super.removeItem(item);
	}

	public void clear() {
		super.clear();
		viewTypeMap.clear();
	}



}
