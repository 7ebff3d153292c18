/*
 * List item whose interactivity depends only on whether it holds a FragmentCreator. The plain
 * constructor leaves the creator null. The fragment-class constructor builds one from the class,
 * the arguments and the retain flag. The third constructor takes a ready creator.
 */
package com.alvitra.patient.widget;

import android.app.Fragment;
import android.os.Bundle;

/**
 * List item that may lead somewhere: it holds the FragmentCreator of its target, if any.
 */
public class InteractiveListItem<T> extends GenericListItem<T> {

    FragmentCreator mFragmentCreator;

    public InteractiveListItem(T t, int layoutResId, boolean enabled) {
        super(t, layoutResId, enabled);
    }

    public InteractiveListItem(T t, int layoutResId, boolean enabled, Class<? extends Fragment> fragment, Bundle fragmentArg, boolean isRetainFragment) {
        this(t, layoutResId, enabled, new FragmentCreator(fragment, fragmentArg, isRetainFragment));
    }

    public InteractiveListItem(T t, int layoutResId, boolean enabled, FragmentCreator fragmentCreator) {
        super(t, layoutResId, enabled);
        mFragmentCreator = fragmentCreator;
    }

    @Override
    public boolean isInteractive() {
        return mFragmentCreator != null;
    }
}
