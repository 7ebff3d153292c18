/*
 * Base list item holding a data value, a layout resource id that also serves as its raw view type,
 * and an enabled flag. setData marks the item dirty. Through a weak reference that the collection
 * installs, it also marks that collection dirty without keeping the collection reachable.
 */
package com.alvitra.patient.widget;

import android.graphics.drawable.Drawable;
import android.view.View;

import com.alvitra.patient.utility.ResUtil;
import com.alvitra.patient.utility.ThemeUtil;

import java.lang.ref.WeakReference;

public abstract class GenericListItem<T> implements IGenericListItem {

	int layoutResId = 0;
	boolean enabled = true;
    T data = null;
    boolean isDirty = false;
    WeakReference<IGenericListItemCollection<IGenericListItem>> collectionWeakReference;

    public GenericListItem(T t, int layoutResId, boolean enabled){
        data = t;
		this.layoutResId = layoutResId;
		this.enabled = enabled;
	}

    @Override
    public void setCollectionWeakReference(IGenericListItemCollection<IGenericListItem> collection) {
        collectionWeakReference = new WeakReference<IGenericListItemCollection<IGenericListItem>>(collection);
    }

    public T getData() {
        return data;
    }

    public void setData(T t) {
        data = t;
        setDirty();
    }

    @Override
    public void setDirty() {
        // If the collection was never set or has been collected, only this item is marked.
        if (collectionWeakReference != null && collectionWeakReference.get() != null) {
            collectionWeakReference.get().setDirty();
        }
        isDirty = true;
    }

    @Override
    public boolean isDirty() {
        return isDirty;
    }

    @Override
    public void resetDirty() {
        isDirty = false;
    }

    @Override
    public View getLayoutView(){
		return ResUtil.getLayoutRes(layoutResId);
	}

    @Override
	public int getViewType() {
		return layoutResId;
	}

    @Override
    public boolean isEnabled() {
        return enabled;
    }

    @Override
    public void prepareView(View view) {
        ThemeUtil.applyTheme(view);
    }

    /**
     * Picks a level on a level-aware background drawable; views without a background are left
     * alone.
     */
    public void setViewBackgroundLevel(View v, int lv) {
        Drawable background  = v.getBackground();
        if (background != null) {
            background.setLevel(lv);
        }
    }
}
