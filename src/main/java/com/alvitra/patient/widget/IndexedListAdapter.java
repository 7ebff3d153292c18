/*
 * Abstract adapter that joins GenericListAdapter with SectionIndexer; its constructor only hands
 * the row collection on to GenericListAdapter.
 */
package com.alvitra.patient.widget;

import android.widget.SectionIndexer;

/**
 * GenericListAdapter for an IndexableListView: subclasses name the sections and map them to rows.
 */
public abstract class IndexedListAdapter extends GenericListAdapter implements SectionIndexer {

    public IndexedListAdapter(IGenericListItemCollection pData) {
        super(pData);
    }
}
