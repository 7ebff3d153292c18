/*
 * List-backed base for wheel text adapters. The item count is the list size and getItemData maps
 * an index to its entry, leaving subclasses to turn an entry into text.
 */
package com.alvitra.patient.view.wheelview.base;

import android.content.Context;

import com.alvitra.patient.view.wheelview.view.wheelview.AbstractWheelTextAdapter;

import java.util.List;

public abstract class BaseWheelAdapter<T> extends AbstractWheelTextAdapter {
    public static final int DEFAULT_LENGTH = -1;

    protected List<T> mList = null;

    public BaseWheelAdapter(Context context, List<T> list) {
        this(context, list, DEFAULT_LENGTH);
    }

    public BaseWheelAdapter(Context context, List<T> list, int len) {
        super(context);
        mList = list;
    }

    public T getItemData(int index) {
        // Out-of-range indexes, negative ones included, give null instead of throwing.
        if (index < 0 || index >= mList.size()) {
            return null;
        }
        return mList.get(index);
    }
    
    @Override
    public int getItemsCount() {
        return mList.size();
    }

}
