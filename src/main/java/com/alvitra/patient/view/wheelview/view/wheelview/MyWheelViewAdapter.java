/*
 * Contract a wheel view uses to get item views, a view for empty slots and the item count. It also
 * registers and unregisters DataSetObserver instances for data changes.
 */
package com.alvitra.patient.view.wheelview.view.wheelview;

import android.database.DataSetObserver;
import android.view.View;
import android.view.ViewGroup;

public interface MyWheelViewAdapter {
    public View getItem(int index, View convertView, ViewGroup parent);

    public int getItemsCount();
    public View getEmptyItem(View convertView, ViewGroup parent);
    
    public void registerDataSetObserver(DataSetObserver observer);
    public void unregisterDataSetObserver(DataSetObserver observer);
}
