/*
 * ListView that adds no behaviour of its own; its three constructors pass straight to ListView, so
 * it can be built in code or inflated from XML, with or without a default style.
 */
package com.alvitra.patient.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

/**
 * List of rows grouped under index letters. With fast scroll enabled, the list's fast scroller
 * shows the sections of its adapter (an IndexedListAdapter) and jumps to them.
 */
public class IndexableListView extends ListView {

    public IndexableListView(Context context) {
        super(context);
    }

    public IndexableListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public IndexableListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
}
