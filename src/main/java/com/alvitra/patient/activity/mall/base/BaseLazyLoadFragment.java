/*
 * Gates a pager page's data load on two conditions: the view has been created and the page is the
 * visible one. Both onCreateView and setUserVisibleHint go to the same check, because the pager
 * may report visibility before or after the view exists. onDestroyView resets both flags, so a
 * page whose view is rebuilt loads again once shown.
 */
package com.alvitra.patient.activity.mall.base;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.alvitra.patient.app.BaseFragment;

/**
 * Fragment of a pager that loads its data only once it is shown to the user: lazyLoad runs when
 * the view exists and the page is visible, stopLoad when a loaded page is hidden again. The
 * subclass gives its layout (setContentView) and finds its views (initLayoutView).
 */
public abstract class BaseLazyLoadFragment extends BaseFragment {

    private View mContentView;
    /**
     * True between onCreateView and onDestroyView; no load runs while it is false.
     */
    private boolean isInit = false;
    /**
     * Set after a lazyLoad, so stopLoad is called only for a page that actually loaded.
     */
    private boolean isLoad = false;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        mContentView = inflater.inflate(setContentView(), container, false);
        initLayoutView(mContentView);
        isInit = true;
        isCanLoadData();
        return mContentView;
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        isCanLoadData();
    }

    private void isCanLoadData() {
        if (!isInit) {
            return;
        }
        // lazyLoad runs every time the page becomes visible while its view exists, not only the
        // first time. For example, swiping away calls stopLoad, and swiping back calls lazyLoad
        // again.
        if (getUserVisibleHint()) {
            lazyLoad();
            isLoad = true;
        } else if (isLoad) {
            stopLoad();
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        isInit = false;
        isLoad = false;
    }

    /**
     * Looks up views inside the inflated content; mContentView is null until the first
     * onCreateView.
     */
    protected View findViewById(int id) {
        return mContentView.findViewById(id);
    }

    /**
     * Layout resource that onCreateView inflates for this page.
     */
    protected abstract int setContentView();

    protected abstract void initLayoutView(View view);

    protected abstract void lazyLoad();

    /**
     * Does nothing by default; subclasses override it to halt work when a loaded page is hidden.
     */
    protected void stopLoad() {
    }
}
