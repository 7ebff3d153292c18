/*
 * Wraps the inflated layout in a bottom-aligned container whose layout height is the header's
 * visible height. PullToRefreshListView sets that height on every move and reads it back. It also
 * reads the content height, to decide when the header is ready and how tall it stays during a
 * refresh. setState swaps the arrow for the progress view and changes the hint text.
 */
package com.alvitra.patient.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alvitra.patient.R;

/**
 * The header of a PullToRefreshListView, with normal, ready and refreshing states. Its visible
 * height follows the pull; the content inside keeps its own height and shows from the bottom.
 */
public class XListViewHeader extends LinearLayout {
	public final static int STATE_NORMAL = 0;
	public final static int STATE_READY = 1;
	public final static int STATE_REFRESHING = 2;

	private LinearLayout mContainer;
	private View mContentView;
	private ImageView mArrowImageView;
	private View mProgressBar;
	private TextView mHintTextView;
	/**
	 * Starts at STATE_NORMAL, so a first setState(STATE_NORMAL) is skipped and leaves the views as
	 * inflated.
	 */
	private int mState = STATE_NORMAL;

	public XListViewHeader(Context context) {
		super(context);
		initView(context);
	}

	public XListViewHeader(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView(context);
	}

	private void initView(Context context) {
		// Starts with no visible height: the header shows only while pulled or refreshing.
		mContainer = (LinearLayout) LayoutInflater.from(context).inflate(R.layout.xlistview_header, null);
		addView(mContainer, new LayoutParams(LayoutParams.MATCH_PARENT, 0));
		setGravity(Gravity.BOTTOM);

		mContentView = mContainer.findViewById(R.id.xlistview_header_content);
		mArrowImageView = (ImageView) mContainer.findViewById(R.id.xlistview_header_arrow);
		mProgressBar = mContainer.findViewById(R.id.xlistview_header_progressbar);
		mHintTextView = (TextView) mContainer.findViewById(R.id.xlistview_header_hint_textview);
	}

	public void setState(int state) {
		// Repeated calls with the same state do nothing, so the list can call this on every move
		// without re-setting the text.
		if (state == mState) return;
		if (state == STATE_REFRESHING) {
			mArrowImageView.setVisibility(View.INVISIBLE);
			mProgressBar.setVisibility(View.VISIBLE);
			mHintTextView.setText(R.string.xlistview_header_hint_loading);
		} else {
			mArrowImageView.setVisibility(View.VISIBLE);
			mProgressBar.setVisibility(View.INVISIBLE);
			mHintTextView.setText(state == STATE_READY ? R.string.xlistview_header_hint_ready : R.string.xlistview_header_hint_normal);
		}
		mState = state;
	}

	public int getState() {
		return mState;
	}

	/**
	 * Negative heights count as 0.
	 */
	public void setVisibleHeight(int height) {
		if (height < 0) height = 0;
		// getVisibleHeight reads this same layout height back rather than a measured one, so the
		// value is current before the next layout pass.
		LayoutParams lp = (LayoutParams) mContainer.getLayoutParams();
		lp.height = height;
		mContainer.setLayoutParams(lp);
	}

	public int getVisibleHeight() {
		return mContainer.getLayoutParams().height;
	}

	/**
	 * The height of the content, as its layout sets it: pulling beyond it makes the header ready.
	 */
	public int getContentHeight() {
		// The content's layout must give a fixed height: for wrap_content or match_parent this
		// layout param is a negative constant.
		return mContentView.getLayoutParams().height;
	}
}
