/*
 * Paging ListView built around one footer TextView, which shows the paging state and is also the
 * tap target. Scrolling to rest at the footer, or tapping it, calls loadMore, which blocks further
 * loads with isLoading and calls the owner's listener. The owner must call onBottomComplete when
 * the page is in, or no further page is asked for.
 */
package com.alvitra.patient.view;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TextView;

/**
 * ListView that asks for the next page when it is scrolled to the bottom (or its footer is
 * tapped). The owner loads the page, calls onBottomComplete, and tells with setOnBottomStyle
 * whether more pages may follow.
 */
public class DropDownListView extends ListView implements AbsListView.OnScrollListener {

    private TextView footerView;
    private OnClickListener onBottomListener;
    /**
     * Starts true, so the first time the bottom is reached a page loads before the owner has said
     * anything.
     */
    private boolean hasMore = true;
    /**
     * Set while a page loads, so repeated scrolls or taps do not ask for the same page twice.
     */
    private boolean isLoading;

    public DropDownListView(Context context) {
        super(context);
        init(context);
    }

    public DropDownListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public DropDownListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    private void init(Context context) {
        footerView = new TextView(context);
        int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 12, getResources().getDisplayMetrics());
        footerView.setPadding(padding, padding, padding, padding);
        footerView.setGravity(Gravity.CENTER);
        footerView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        footerView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                loadMore();
            }
        });
        // isSelectable false keeps the footer out of item clicks and selection. It is added in the
        // constructor, before any adapter is set, which older Android versions require.
        addFooterView(footerView, null, false);
        // The list listens to itself; a caller that sets another scroll listener replaces this
        // one, and scrolling then no longer loads.
        setOnScrollListener(this);
        setOnBottomStyle(true);
    }

    public void setOnBottomListener(OnClickListener listener) {
        onBottomListener = listener;
    }

    /**
     * true shows the footer as "load more" and allows loading; false shows that nothing is left.
     */
    public void setOnBottomStyle(boolean hasMore) {
        this.hasMore = hasMore;
        footerView.setText(hasMore ? "点击加载更多" : "没有更多了");
    }

    public void onBottomComplete() {
        isLoading = false;
        // Restores the footer text for the hasMore last set, so a call to setOnBottomStyle(false)
        // during a load shows the no-more text once the load completes.
        footerView.setText(hasMore ? "点击加载更多" : "没有更多了");
    }

    private void loadMore() {
        // All three must hold: nothing is asked when no page remains, when one is already loading
        // or when no listener is set.
        if (hasMore && !isLoading && onBottomListener != null) {
            isLoading = true;
            footerView.setText("加载中…");
            onBottomListener.onClick(footerView);
        }
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        // getCount includes the footer: with 20 items the count is 21 and the footer is position
        // 20, so this holds when the footer is the last visible row as scrolling stops.
        if (scrollState == SCROLL_STATE_IDLE && getLastVisiblePosition() == getCount() - 1) {
            loadMore();
        }
    }

    /**
     * Required by OnScrollListener; loading waits until scrolling stops.
     */
    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
    }
}
