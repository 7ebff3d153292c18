/*
 * Wheel text adapter over a fixed array; the item count is the array length and each element
 * supplies its own text.
 */
package com.alvitra.patient.view.wheelview.view.wheelview;

import android.content.Context;

public class MyArrayWheelAdapter<T> extends AbstractWheelTextAdapter{
    
    // items 
    private T list[];
    
    public MyArrayWheelAdapter(Context context, T[] items) {
        super(context);
        
        this.list = items;
    }

    @Override
    public CharSequence getItemText(int index) {
        // Out-of-range indexes give null. CharSequence items are returned as they are, and other
        // items go through toString.
        if (index >= 0 && index < list.length) {
            T item = list[index];
            if (item instanceof CharSequence) {
                return (CharSequence) item;
            }
            return item.toString();
        }
        return null;
    }

    @Override
    public int getItemsCount() {
        return list.length;
    }

}
