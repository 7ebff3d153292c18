/*
 * Turns vertical drags on the list into two gestures. Dragging down while the first row shows
 * grows the header, and dragging up at the last row raises the footer's bottom margin.
 * onTouchEvent feeds each move to updateHeaderHeight or updateFooterHeight, which also switch
 * between the normal and ready states. On finger up, or any other action, onTouchEvent starts a
 * refresh or a load and resets the sizes. The list stays its own scroll listener, so it can
 * forward scroll events, plus onXScrolling calls, to the listener given to setOnScrollListener.
 * Until a header or footer is set, drags only scroll.
 */
package com.alvitra.patient.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;

/**
 * ListView that refreshes when its header is pulled down past the header's content height, and
 * loads more when its footer is pulled up, or tapped, while loading more is enabled. Each starts
 * once and stays on (refreshing, loading) until stopRefresh or stopLoadMore. The header and the
 * footer are set with setHeaderView and setFooterView.
 */
public class PullToRefreshListView extends ListView implements AbsListView.OnScrollListener {

	/**
	 * The header and footer move this many times less than the finger.
	 */
	private final static float OFFSET_RADIO = 1.8f;
	/**
	 * How far, in dp, the footer must be pulled up to load more.
	 */
	private final static int PULL_LOAD_MORE_DELTA = 50;

	/**
	 * Raw Y of the last event, or -1 between gestures, so the first event of a gesture seeds it
	 * even when no ACTION_DOWN reached this view.
	 */
	private float mLastY = -1;
	/**
	 * The caller's listener; the list itself stays registered with the superclass so both see
	 * scroll events.
	 */
	private OnScrollListener mScrollListener;
	private IXListViewListener mListViewListener;

	private XListViewHeader mHeaderView;
	private XListViewFooter mFooterView;
	private boolean mEnablePullRefresh = true;
	/**
	 * True from the start of a refresh until stopRefresh; while true, pulling no longer changes
	 * the header's state.
	 */
	private boolean mPullRefreshing = false;
	private boolean mEnablePullLoad = false;
	/**
	 * True from startLoadMore until stopLoadMore or until loading is disabled.
	 */
	private boolean mPullLoading = false;

	public PullToRefreshListView(Context context) {
		super(context);
		// Registers through super because the override below only stores the caller's listener.
		super.setOnScrollListener(this);
	}

	public PullToRefreshListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		super.setOnScrollListener(this);
	}

	public PullToRefreshListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		super.setOnScrollListener(this);
	}

	public void setHeaderView(XListViewHeader headerView) {
		mHeaderView = headerView;
		addHeaderView(headerView);
	}

	public void setFooterView(XListViewFooter footerView) {
		mFooterView = footerView;
		addFooterView(footerView);
		// A tap starts loading just as a pull does, but only while loading is enabled;
		// startLoadMore ignores taps during a load.
		footerView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mEnablePullLoad) {
					startLoadMore();
				}
			}
		});
		// Re-applies the current flag, so a footer added while loading is disabled starts hidden.
		setPullLoadEnable(mEnablePullLoad);
	}

	public void setPullRefreshEnable(boolean enable) {
		mEnablePullRefresh = enable;
	}

	public boolean getPullRefreshEnable() {
		return mEnablePullRefresh;
	}

	/**
	 * The footer shows only while loading more is enabled.
	 */
	public void setPullLoadEnable(boolean enable) {
		mEnablePullLoad = enable;
		// The flag is kept even without a footer; setFooterView applies it later.
		if (mFooterView == null) return;
		if (enable) {
			mFooterView.show();
			mFooterView.setState(XListViewFooter.STATE_NORMAL);
		} else {
			// Clearing the flag here directly means a later stopLoadMore does nothing.
			mPullLoading = false;
			mFooterView.hide();
		}
	}

	public void stopRefresh() {
		// The flag is cleared before resetHeaderHeight so the header closes to 0 instead of
		// staying at content height.
		if (mPullRefreshing) {
			mPullRefreshing = false;
			resetHeaderHeight();
			mHeaderView.setState(XListViewHeader.STATE_NORMAL);
		}
	}

	public void stopLoadMore() {
		if (mPullLoading) {
			mPullLoading = false;
			mFooterView.setState(XListViewFooter.STATE_NORMAL);
		}
	}

	public void setXListViewListener(IXListViewListener listener) {
		mListViewListener = listener;
	}

	@Override
	public void setOnScrollListener(OnScrollListener l) {
		mScrollListener = l;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (mLastY == -1) {
			mLastY = ev.getRawY();
		}
		switch (ev.getAction()) {
			case MotionEvent.ACTION_DOWN:
				mLastY = ev.getRawY();
				break;
			case MotionEvent.ACTION_MOVE:
				// Positive when the finger moves down: going from 300 to 336 gives 36, which grows
				// the header by 36 / 1.8 = 20 pixels.
				final float deltaY = ev.getRawY() - mLastY;
				mLastY = ev.getRawY();
				// The header takes the move when the list is at its top and the header is open or
				// the finger moves down, so an open header also shrinks on an upward move; only
				// otherwise does the footer get it.
				if (mHeaderView != null && mEnablePullRefresh && getFirstVisiblePosition() == 0
						&& (mHeaderView.getVisibleHeight() > 0 || deltaY > 0)) {
					updateHeaderHeight(deltaY / OFFSET_RADIO);
				} else if (mFooterView != null && mEnablePullLoad && getLastVisiblePosition() == getCount() - 1
						&& (mFooterView.getBottomMargin() > 0 || deltaY < 0)) {
					// Negated, so an upward move (negative deltaY) raises the footer's margin.
					updateFooterHeight(-deltaY / OFFSET_RADIO);
				}
				break;
			default:
				// Any action other than down or move ends the gesture, including finger up and
				// cancel.
				mLastY = -1;
				if (mHeaderView != null && getFirstVisiblePosition() == 0) {
					// A refresh starts only past content height with none running; since
					// mPullRefreshing is already set, resetHeaderHeight then leaves the header at
					// content height.
					if (mEnablePullRefresh && !mPullRefreshing
							&& mHeaderView.getVisibleHeight() > mHeaderView.getContentHeight()) {
						mPullRefreshing = true;
						mHeaderView.setState(XListViewHeader.STATE_REFRESHING);
						if (mListViewListener != null) {
							mListViewListener.onRefresh();
						}
					}
					resetHeaderHeight();
				}
				if (mFooterView != null && getLastVisiblePosition() == getCount() - 1) {
					// Loading starts past 50 dp; the margin is cleared either way.
					if (mEnablePullLoad && mFooterView.getBottomMargin() > pullLoadMoreDelta()) {
						startLoadMore();
					}
					mFooterView.setBottomMargin(0);
				}
				break;
		}
		// The event always goes on to ListView, so the list keeps scrolling and handling taps.
		return super.onTouchEvent(ev);
	}

	private int pullLoadMoreDelta() {
		// At density 2.0 this is 100 pixels; at 1.5 it is 75. Fractions are truncated.
		return (int) (PULL_LOAD_MORE_DELTA * getResources().getDisplayMetrics().density);
	}

	private void updateHeaderHeight(float delta) {
		// Each scaled step loses its fraction: a 5-pixel move gives 2.77 and adds 2. Negative
		// steps shrink the header, and setVisibleHeight stops at 0.
		mHeaderView.setVisibleHeight((int) delta + mHeaderView.getVisibleHeight());
		if (!mPullRefreshing) {
			mHeaderView.setState(mHeaderView.getVisibleHeight() > mHeaderView.getContentHeight()
					? XListViewHeader.STATE_READY : XListViewHeader.STATE_NORMAL);
		}
		// Keeps the list pinned to its first row while the header grows.
		setSelection(0);
		invokeOnScrolling();
	}

	/**
	 * While refreshing the header keeps its content showing; otherwise it closes.
	 */
	private void resetHeaderHeight() {
		mHeaderView.setVisibleHeight(mPullRefreshing ? mHeaderView.getContentHeight() : 0);
	}

	private void updateFooterHeight(float delta) {
		int height = mFooterView.getBottomMargin() + (int) delta;
		if (!mPullLoading) {
			// Pulling only toggles normal and ready; a running load keeps its loading state.
			mFooterView.setState(height > pullLoadMoreDelta() ? XListViewFooter.STATE_READY : XListViewFooter.STATE_NORMAL);
		}
		mFooterView.setBottomMargin(height);
		invokeOnScrolling();
	}

	private void startLoadMore() {
		// Guards both the tap path and the release path against a second onLoadMore.
		if (mPullLoading) return;
		mPullLoading = true;
		mFooterView.setState(XListViewFooter.STATE_LOADING);
		if (mListViewListener != null) {
			mListViewListener.onLoadMore();
		}
	}

	private void invokeOnScrolling() {
		// A plain OnScrollListener gets only the normal callbacks, not the pulls.
		if (mScrollListener instanceof OnXScrollListener) {
			((OnXScrollListener) mScrollListener).onXScrolling(this);
		}
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		if (mScrollListener != null) {
			mScrollListener.onScrollStateChanged(view, scrollState);
		}
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		if (mScrollListener != null) {
			mScrollListener.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
		}
	}

	/**
	 * Scroll listener that also hears when the header or footer is pulled.
	 */
	public interface OnXScrollListener extends OnScrollListener {
		public void onXScrolling(View view);
	}

	public interface IXListViewListener {
		public void onRefresh();

		public void onLoadMore();
	}
}
