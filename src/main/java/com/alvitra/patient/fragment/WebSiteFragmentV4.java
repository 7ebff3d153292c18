/*
 * Loads a URL taken from the arguments into a WebView with JavaScript enabled, under a title from
 * the titleId argument, on top of the app's own BaseFragment. A horizontal ProgressBar is built,
 * attached to the window's decor view and positioned below the action bar after the first layout
 * pass. The same bar is detached again in onDestroyView. Link taps stay in the WebView, and the
 * back arrow pops the fragment back stack.
 */
package com.alvitra.patient.fragment;

import android.app.ActionBar;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.alvitra.patient.R;
import com.alvitra.patient.activity.BaseActivity;
import com.alvitra.patient.utility.ThemeUtil;

public class WebSiteFragmentV4 extends com.alvitra.patient.app.BaseFragment {

	String url = "";
	int titleId = 0;
	WebView mWebView;
	ProgressBar progressBar;
	
	public WebSiteFragmentV4() {
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		url = getArguments().getString("url");
		// Both arguments are read once; a Bundle without titleId yields 0.
		titleId = getArguments().getInt("titleId");
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.frag_faq, null);
		mWebView = (WebView) view.findViewById(R.id.webview);
		progressBar = new ProgressBar(getActivity(), null, android.R.attr.progressBarStyleHorizontal);
		// Full width and 32 pixels high; progress starts at 10 and nothing here changes it
		// afterwards.
		final ActionBar.LayoutParams lp = new ActionBar.LayoutParams(ActionBar.LayoutParams.MATCH_PARENT, 32);
		progressBar.setLayoutParams(lp);
		progressBar.setProgress(10);
		FrameLayout decorView = (FrameLayout) getActivity().getWindow().getDecorView();
		// Attached to the window rather than the fragment view, which is why onDestroyView must
		// detach it.
		decorView.addView(progressBar);
		ViewTreeObserver observer = progressBar.getViewTreeObserver();
		observer.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				int actionbarHeight = 0;
				// The cast requires the hosting activity to be a BaseActivity; with no action bar
				// the height counts as 0.
				if (((BaseActivity)getActivity()).getSupportActionBar() != null) {
					actionbarHeight = ((BaseActivity)getActivity()).getSupportActionBar().getHeight();
				}
				// Offset is action bar height + ceil(25 × density) − 10; at density 3.0 with a 168
				// px bar that is 168 + 75 − 10 = 233 px.
				progressBar.setY((float)actionbarHeight + (float)Math.ceil(25 * (getResources().getDisplayMetrics().density)) - 10);
				ViewTreeObserver observer = progressBar.getViewTreeObserver();
				// Removed on the first call, so the position is computed only once.
				observer.removeGlobalOnLayoutListener(this);
			}
		});
		ThemeUtil.applyTheme(view);
		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		initActionBar();
		mWebView.getSettings().setJavaScriptEnabled(true);
		mWebView.setWebViewClient(new MyCustomWebViewClient());
		mWebView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
		// Loaded after the client is set, so links on the first page already go through it.
		mWebView.loadUrl(url);

		
	}

	@Override
	public void onDestroyView() {
		// The parent check skips a bar that is already detached; removing it here keeps bars from
		// piling up on the decor view, since each onCreateView adds a new one.
		if (progressBar != null && progressBar.getParent() != null) {
			((ViewGroup) progressBar.getParent()).removeView(progressBar);
		}
		super.onDestroyView();
	}

	public static class MyCustomWebViewClient extends WebViewClient {

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// Loading the URL here and returning true keeps navigation inside this WebView.
			view.loadUrl(url);
			return true;
		}
	}

	private void initActionBar() {
		getActivity().setTitle(titleId);
		ImageView mLeftView = (ImageView) getActivity().findViewById(R.id.left);
		mLeftView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Pops the back stack instead of finishing, so the host activity stays open.
				getFragmentManager().popBackStack();
			}
		});
	}
}
