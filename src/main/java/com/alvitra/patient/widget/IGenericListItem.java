/*
 * Contract for a self-rendering list row. The dirty methods mark, test and clear a pending change,
 * getLayoutView and prepareView create and bind the row's view, and getViewType picks its
 * recycling type.
 */
package com.alvitra.patient.widget;

import android.view.View;

/**
 * One row of a GenericListAdapter: it inflates its own layout and binds itself to it.
 */
public interface IGenericListItem {

    void setCollectionWeakReference(IGenericListItemCollection<IGenericListItem> collection);

    void setDirty();

    boolean isDirty();

    void resetDirty();

    View getLayoutView();

    int getViewType();

    boolean isEnabled();

    void prepareView(View view);

    boolean isInteractive();
}
