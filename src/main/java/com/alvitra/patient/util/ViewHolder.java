/*
 * get keeps no state of its own: the cache lives in each row's tag, a SparseArray from child id to
 * view, created on the row's first lookup.
 */
package com.alvitra.patient.util;

import android.util.SparseArray;
import android.view.View;

/**
 * Finds a child of a list row once and keeps it in the row's tag, so later lookups for a recycled
 * row skip findViewById. A row whose tag holds something else is searched every time.
 */
public class ViewHolder {

    @SuppressWarnings("unchecked")
    public static <T extends View> T get(View view, int id) {
        Object tag = view.getTag();
        if (tag == null) {
            tag = new SparseArray<View>();
            view.setTag(tag);
        } else if (!(tag instanceof SparseArray)) {
            // A tag holding something else is left in place.
            return (T) view.findViewById(id);
        }
        SparseArray<View> viewHolder = (SparseArray<View>) tag;
        View childView = viewHolder.get(id);
        if (childView == null) {
            childView = view.findViewById(id);
            // A missing child is cached as null, so later calls search for it again.
            viewHolder.put(id, childView);
        }
        return (T) childView;
    }
}
