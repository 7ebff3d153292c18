package com.alvitra.patient.manager;

import android.app.Activity;
import android.graphics.Point;
import android.view.MotionEvent;
import android.view.View;

import com.alvitra.patient.activity.BaseActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * DataHolder is used to cache data temporary.
 */
class DataHolder {

    //record the finger status
    MotionEvent event;
    //save the point of finger touching
    Point startPoint;
    //the hide code which decided when to hide the keyboard
    private int hideCode;
    //an activity which the finger event belong to
    private BaseActivity base;
    /**
     * all the views which will block the keyboard from hiding when be touched;
     */
    private List<ViewData> clickableViews;
    /**
     * all the views which will not block the keyboard from hiding when be touched
     */
    private List<ViewData> unclickableViews;

    public DataHolder() {
    }

    /**
     * Only a BaseActivity is stored. Any other activity leaves the base unchanged (null on a new
     * holder), so dispatch never matches that activity.
     */
    public void setBase(Activity base) {
        if (base instanceof BaseActivity) {
            this.base = (BaseActivity) base;
        }
    }

    public BaseActivity getBase() {
        return base;
    }

    public void setHideCode(int hideCode) {
        this.hideCode = hideCode;
    }

    public int getHideCode() {
        return hideCode;
    }

    /**
     * Both lists are created on the first add, so the getters return null until then and callers
     * must check for null. This overload registers the view with hideKeyboard set to true.
     */
    public void addClickableView(View view) {
        if (getClickableViews() == null) {
            clickableViews = new ArrayList<ViewData>();
        }
        clickableViews.add(new ViewData(view, true));
    }

    public void addClickableView(View view, boolean needHideKeyboard) {
        if (getClickableViews() == null) {
            clickableViews = new ArrayList<ViewData>();
        }
        clickableViews.add(new ViewData(view, needHideKeyboard));
    }

    /**
     * Unless a flag is passed, unclickable views are registered with hideKeyboard false.
     */
    public void addUnclickableView(View view) {
        if (getmUnclickableViews() == null) {
            unclickableViews = new ArrayList<ViewData>();
        }
        unclickableViews.add(new ViewData(view, false));
    }

    public void addUnclickableView(View view, boolean needHideKeyboard) {
        if (getmUnclickableViews() == null) {
            unclickableViews = new ArrayList<ViewData>();
        }
        unclickableViews.add(new ViewData(view, needHideKeyboard));
    }

    public List<ViewData> getClickableViews() {
        return clickableViews;
    }

    public List<ViewData> getmUnclickableViews() {
        return unclickableViews;
    }
}
