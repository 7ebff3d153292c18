/*
 * Assigns adapter view-type numbers to layout ids in the order they are registered, while always
 * reporting a fixed count of 20.
 */
package com.alvitra.patient.widget;

import android.widget.AdapterView;

import java.util.ArrayList;
import java.util.List;

/**
 * Numbers item view types (layout ids) 0, 1, 2... in the order they are registered. A ListView
 * reads the type count once, when its adapter is set, so the count is a fixed capacity; a type
 * beyond it, or never registered, is not recycled.
 */
public class LayoutViewTypeManager {

    static final int MAX_VIEW_TYPE_COUNT = 20;

    List<Integer> viewTypes = new ArrayList<Integer>();

    public void addViewType(int type) {
        // Duplicates are skipped, so each layout keeps the index it was first given.
        if (!viewTypes.contains(type)) {
            viewTypes.add(type);
        }
    }

    /**
     * Example: after addViewType(100) and addViewType(200), getViewType(200) is 1. An unregistered
     * id, or the 21st one registered (index 20), gets ITEM_VIEW_TYPE_IGNORE.
     */
    public int getViewType(int type) {
        int index = viewTypes.indexOf(type);
        return index < 0 || index >= MAX_VIEW_TYPE_COUNT ? AdapterView.ITEM_VIEW_TYPE_IGNORE : index;
    }

    public int getViewTypeCount() {
        return MAX_VIEW_TYPE_COUNT;
    }

    public void clear() {
        viewTypes.clear();
    }
}
