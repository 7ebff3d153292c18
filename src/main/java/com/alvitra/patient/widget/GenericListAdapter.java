/*
 * ListView adapter that passes every query to an item collection. Counts, ids, view types and
 * enabled state come from the collection, and each item builds and binds its own view.
 */
package com.alvitra.patient.widget;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

public class GenericListAdapter extends BaseAdapter {

    IGenericListItemCollection<IGenericListItem> mDataCollection;

    public GenericListAdapter(IGenericListItemCollection pData){
        mDataCollection = pData;
    }

    /**
     * Replacing the collection doesn't notify the list, so callers must call notifyDataSetChanged.
     */
    public void setDataCollection(IGenericListItemCollection dataCollection) {
        mDataCollection = dataCollection;
    }

    @Override
    public int getViewTypeCount() {
        return mDataCollection.getViewTypeCount();
    }

    @Override
    public int getItemViewType (int position) {
        return mDataCollection.getItemViewType(position);
    }

    @Override
	public int getCount() {
		return mDataCollection.count();
	}

	@Override
	public Object getItem(int i) {
		return mDataCollection.getItem(i);
	}

	@Override
	public long getItemId(int i) {
		return mDataCollection.getItemId(i);
	}

	@Override
	public View getView(int i, View convertView, ViewGroup viewGroup) {
        View view = convertView;
        // Reuse relies on ListView handing back only views of the same view type, so types must
        // differ wherever layouts differ.
        if (view == null) {
            view = mDataCollection.getItem(i).getLayoutView();
        }
        // Binding runs for new and recycled views alike.
        mDataCollection.getItem(i).prepareView(view);
        return view;
	}

	@Override
    public boolean isEnabled(int position) {
        return mDataCollection.isItemEnabled(position);
    }

	@Override
	public boolean isEmpty() {
		return mDataCollection.isEmpty();
	}

	@Override
	public boolean areAllItemsEnabled() {
		return mDataCollection.areAllItemsEnabled();
	}

}
