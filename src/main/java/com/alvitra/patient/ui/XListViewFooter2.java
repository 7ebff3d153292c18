/*
 * Acts as a list footer: it inflates either the default footer layout or one passed in, and keeps
 * references to its content area, progress bar and hint text. setState shows the hint for the
 * normal and ready states and the progress bar for loading. hide collapses the content to height 0
 * and show restores wrap_content. isHide reads that height, and the bottom-margin methods read and
 * set the content's bottom margin.
 */
package com.alvitra.patient.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alvitra.patient.R;

public class XListViewFooter2 extends LinearLayout {
	public final static int STATE_NORMAL = 0;
	public final static int STATE_READY = 1;
	public final static int STATE_LOADING = 2;
	
	private Context mContext;
	private View mContentView;
	private View mProgressBar;
	private TextView mHintView;
	private LinearLayout footViewLayout;
	
	public XListViewFooter2(Context context) {
		super(context);
		initViews(context);
	}
	
	public XListViewFooter2(Context context, int layout) {
		super(context);
		// Field initializers run before this constructor body, so this assignment replaces the
		// default layout id.
		default_footer_view_id = layout;
		initViews(context, layout);
	}
	
	/**
	 * @param context
	 * @param attrs
	 */
	public XListViewFooter2(Context context, AttributeSet attrs) {
		super(context, attrs);
		initViews(context);
	}
	
	/**
	 * This initializer runs after super() and before each constructor body, so the one-argument
	 * and AttributeSet constructors inflate this default layout.
	 */
	private int default_footer_view_id = R.layout.xlistview_footer2;
	
	private void initViews(Context context) {
		mContext = context;
		LinearLayout moreView = initFooterViewLayout(default_footer_view_id);
		addView(moreView);
		
		moreView.setLayoutParams(new LayoutParams(
                LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
		
		// These ids must exist in whichever layout was inflated; if one is missing, findViewById
		// returns null and later state calls fail on it.
		mContentView = moreView.findViewById(R.id.xlistview_footer_content);
		mProgressBar = moreView.findViewById(R.id.xlistview_footer_progressbar);
		mHintView = (TextView)moreView.findViewById(R.id.xlistview_footer_hint_textview);		
		
		footViewLayout = moreView;
	}
	
	/**
	 * Same steps as the other initViews, except that the layout id is passed in.
	 */
	private void initViews(Context context, int footerViewId) {
		mContext = context;
		LinearLayout moreView = initFooterViewLayout(footerViewId);
		addView(moreView);
		
		moreView.setLayoutParams(new LayoutParams(
                LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
		
		mContentView = moreView.findViewById(R.id.xlistview_footer_content);
		mProgressBar = moreView.findViewById(R.id.xlistview_footer_progressbar);
		mHintView = (TextView)moreView.findViewById(R.id.xlistview_footer_hint_textview);		
		
		footViewLayout = moreView;
	}
	
	private LinearLayout initFooterViewLayout(int footerViewId) {
		LayoutInflater inflater = LayoutInflater.from(mContext);
		// The layout is inflated with no parent, so its root layout params are dropped; that is
		// why initViews sets params explicitly after addView.
		return (LinearLayout)inflater.inflate(footerViewId, null);
	}
	
	public void setState(int state) {
		// Both views are hidden first so that only the branch's choice shows; any unknown state
		// value falls through to the normal hint.
		mHintView.setVisibility(View.INVISIBLE);
		mProgressBar.setVisibility(View.INVISIBLE);

		if (state == STATE_READY) {
			mHintView.setVisibility(View.VISIBLE);
			mHintView.setText(R.string.xlistview_footer_hint_ready);
		} else if (state == STATE_LOADING) {
			mProgressBar.setVisibility(View.VISIBLE);
		} else {
			mHintView.setVisibility(View.VISIBLE);
			mHintView.setText(R.string.xlistview_footer_hint_normal);
		}
	}
	
	/**
	 * 设置FootView静止的时候显示的文字内容
	 * @param resId
	 */
	public void setNormalState(int resId){
		mProgressBar.setVisibility(View.INVISIBLE);
		mHintView.setVisibility(View.VISIBLE);
		mHintView.setText(resId);
	}
	
	public void setBottomMargin(int height) {
		// Negative heights are ignored, while 0 clears the margin.
		if (height < 0) return ;
        // The cast assumes the content view's parent is a LinearLayout.
        LayoutParams lp = (LayoutParams)mContentView.getLayoutParams();
        lp.bottomMargin = height;
        mContentView.setLayoutParams(lp);
	}
	
	public int getBottomMargin() {
		LayoutParams lp = (LayoutParams)mContentView.getLayoutParams();
		return lp.bottomMargin;
	}
	
	/**
	 * normal and loading use GONE, which frees the hidden view's space, whereas setState uses
	 * INVISIBLE, which keeps it.
	 */
	public void normal() {
		mHintView.setVisibility(View.VISIBLE);
		mProgressBar.setVisibility(View.GONE);
	}
	
	public void loading() {
		mHintView.setVisibility(View.GONE);
		mProgressBar.setVisibility(View.VISIBLE);
	}
	
	public void hide() {
		LayoutParams lp = (LayoutParams)mContentView.getLayoutParams();
		// Setting the height to 0 is what isHide checks, so isHide stays true from hide until show
		// restores WRAP_CONTENT.
		lp.height = 0;
		mContentView.setLayoutParams(lp);
		mContentView.setVisibility(View.GONE);
	}
	
	public void show() {
		LayoutParams lp = (LayoutParams)mContentView.getLayoutParams();
		lp.height = LayoutParams.WRAP_CONTENT;
		mContentView.setLayoutParams(lp);
		mContentView.setVisibility(View.VISIBLE);
	}
	
	public boolean isHide(){
		LayoutParams lp = (LayoutParams)mContentView.getLayoutParams();
		return lp.height == 0;
	}

	public LinearLayout getFootViewLayout() {
		return footViewLayout;
	}

}
