/*
 * Shows five fixed-height rows, with the current item in the middle. setCurrentItem clamps the
 * index, rebuilds the rows and notifies the change listeners. onTouchEvent turns vertical drags
 * into whole-row steps and short taps into picks. Each change rebuilds all five rows from the
 * adapter.
 */
package com.alvitra.patient.view.wheelview.view.wheelview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * Wheel of items from a MyWheelViewAdapter: the current item sits in the middle of five rows.
 * Dragging moves the current item one row per row height dragged; tapping a row makes it current.
 * The listeners hear of changes, taps, and the start and end of each drag.
 */
public class MyWheelView extends LinearLayout {

    /**
     * Odd, so VISIBLE_ITEMS / 2 = 2 rows sit above the current item and 2 below.
     */
    private static final int VISIBLE_ITEMS = 5;
    private static final int ITEM_HEIGHT_DP = 40;

    private MyWheelViewAdapter mViewAdapter;
    private int mCurrentItem = 0;
    /**
     * Touch state: the last y, the y at touch down, and the drag not yet turned into whole rows.
     */
    private float mLastY;
    private float mDownY;
    private float mOffset;
    private List<MyOnWheelChangedListener> changingListeners = new ArrayList<MyOnWheelChangedListener>();
    private List<MyOnWheelScrollListener> scrollingListeners = new ArrayList<MyOnWheelScrollListener>();
    private List<MyOnWheelClickedListener> clickingListeners = new ArrayList<MyOnWheelClickedListener>();

    public MyWheelView(Context context) {
        super(context);
        setOrientation(VERTICAL);
    }

    public MyWheelView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
    }

    public void setViewAdapter(MyWheelViewAdapter viewAdapter) {
        mViewAdapter = viewAdapter;
        // Resets to the first item without telling the change listeners.
        mCurrentItem = 0;
        buildRows();
    }

    public int getCurrentItem() {
        return mCurrentItem;
    }

    /**
     * Indexes outside the adapter's items are moved to the nearest end.
     */
    public void setCurrentItem(int index) {
        // With no adapter or no items the call is ignored and the index stays as it was.
        if (mViewAdapter == null || mViewAdapter.getItemsCount() == 0) {
            return;
        }
        // Clamps the index: with 7 items, 9 becomes 6 and -1 becomes 0.
        index = Math.max(0, Math.min(index, mViewAdapter.getItemsCount() - 1));
        // An unchanged index neither rebuilds the rows nor notifies anyone.
        if (index == mCurrentItem) {
            return;
        }
        int old = mCurrentItem;
        mCurrentItem = index;
        // The rows are rebuilt before the listeners run, so a listener that swaps another wheel's
        // adapter sees this wheel already updated.
        buildRows();
        for (MyOnWheelChangedListener listener : changingListeners) {
            listener.onChanged(this, old, mCurrentItem);
        }
    }

    public void addChangingListener(MyOnWheelChangedListener listener) {
        changingListeners.add(listener);
    }

    public void addScrollingListener(MyOnWheelScrollListener listener) {
        scrollingListeners.add(listener);
    }

    public void addClickingListener(MyOnWheelClickedListener listener) {
        clickingListeners.add(listener);
    }

    private int itemHeight() {
        return (int) (ITEM_HEIGHT_DP * getResources().getDisplayMetrics().density);
    }

    private void buildRows() {
        removeAllViews();
        if (mViewAdapter == null) {
            return;
        }
        // Rows from current - 2 to current + 2; at item 0 the top two rows are empty items.
        for (int i = mCurrentItem - VISIBLE_ITEMS / 2; i <= mCurrentItem + VISIBLE_ITEMS / 2; i++) {
            View row = i >= 0 && i < mViewAdapter.getItemsCount()
                    ? mViewAdapter.getItem(i, null, this) : mViewAdapter.getEmptyItem(null, this);
            // Only the middle row is drawn fully opaque.
            row.setAlpha(i == mCurrentItem ? 1f : 0.4f);
            addView(row, new LayoutParams(LayoutParams.MATCH_PARENT, itemHeight()));
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // Returning true here keeps the move and up events of the same gesture coming to
                // this view.
                mDownY = mLastY = event.getY();
                mOffset = 0;
                for (MyOnWheelScrollListener listener : scrollingListeners) {
                    listener.onScrollingStarted(this);
                }
                return true;
            case MotionEvent.ACTION_MOVE:
                mOffset += event.getY() - mLastY;
                mLastY = event.getY();
                // The cast truncates toward zero: with rows 80px high, an offset of 85 is one row
                // and 5px carries over. Dragging down gives a positive value and moves to an
                // earlier item. At either end the clamp absorbs the step, but the offset is still
                // used up.
                int rows = (int) (mOffset / itemHeight());
                if (rows != 0) {
                    mOffset -= rows * itemHeight();
                    setCurrentItem(mCurrentItem - rows);
                }
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // It counts as a tap only if the finger ended less than a quarter row from where
                // it went down.
                if (event.getAction() == MotionEvent.ACTION_UP && Math.abs(event.getY() - mDownY) < itemHeight() / 4) {
                    // Rows are counted from the view's top, and the middle one is the current
                    // item. With current 5 and rows 80px high, a tap at y 130 is row 1, which
                    // gives index 4.
                    int index = mCurrentItem + (int) (event.getY() / itemHeight()) - VISIBLE_ITEMS / 2;
                    if (mViewAdapter != null && index >= 0 && index < mViewAdapter.getItemsCount()) {
                        // The click listeners run before setCurrentItem, so they still see the old
                        // current item.
                        for (MyOnWheelClickedListener listener : clickingListeners) {
                            listener.onItemClicked(this, index);
                        }
                        setCurrentItem(index);
                    }
                }
                // The finish event is sent for both up and cancel, including after a tap.
                for (MyOnWheelScrollListener listener : scrollingListeners) {
                    listener.onScrollingFinished(this);
                }
                return true;
        }
        return super.onTouchEvent(event);
    }
}
