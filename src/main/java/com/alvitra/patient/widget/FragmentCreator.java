/*
 * Describes how an entry opens its screen: from a fragment class with arguments, from an existing
 * fragment, or from an Intent. In retain mode getInstance builds the fragment once and then
 * returns that same instance. Otherwise each call builds a new one through reflection.
 */
package com.alvitra.patient.widget;

import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;

public class FragmentCreator {
    Class<? extends Fragment> mFragmentType;
    Bundle mArg;
    boolean mRetainFragment = false;
    Fragment mFragmentInstnace = null;
    Intent mIntent;

    /**
     * Wrapping an existing fragment turns on retain mode, so getInstance returns this same object.
     */
    public FragmentCreator(Fragment fragment) {
        mFragmentType = fragment.getClass();
        mArg = null;
        mRetainFragment = true;
        mFragmentInstnace = fragment;
    }

    /**
     * Intent-only form: with no fragment class, getInstance returns null and callers must use
     * getIntent.
     */
    public FragmentCreator(Intent intent) {
        mIntent = intent;
    }

    public FragmentCreator(Class<? extends Fragment> fragmentType, Bundle arg) {
        this(fragmentType, arg, false);
    }

    public FragmentCreator(Class<? extends Fragment> fragmentType, Bundle arg, boolean isRetainFragment) {
        mFragmentType = fragmentType;
        mArg = arg;
        mRetainFragment = isRetainFragment;
    }

    public Fragment getInstance() {
        if (mRetainFragment) {
            if (mFragmentInstnace == null) {
                mFragmentInstnace = createInstance();
            }
            return mFragmentInstnace;
        }
        return createInstance();
    }

    public Intent getIntent() {
        return mIntent;
    }

    /**
     * newInstance needs an accessible no-argument constructor. On failure the stack trace is
     * printed and null is returned.
     */
    private Fragment createInstance() {
        Fragment ret = null;
        if (mFragmentType != null) {
            try {
                ret = mFragmentType.newInstance();
                ret.setArguments(mArg);
            } catch (InstantiationException e) {
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            }
        }
        return ret;
    }

    public boolean canGetInstance() {
        return mFragmentType != null || mIntent != null;
    }

    public boolean hasInstance() {
        return mFragmentInstnace != null;
    }
}
