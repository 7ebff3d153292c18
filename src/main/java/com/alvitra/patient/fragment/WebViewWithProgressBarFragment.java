/*
 * Inflates a WebView with a progress bar, then in onActivityCreated enables JavaScript, installs
 * WebSiteFragment's web view client and a chrome client that drives the bar, and finally posts the
 * load of url. Both views come from onCreateView, so onActivityCreated depends on it having run
 * first.
 */
package com.alvitra.patient.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.ProgressBar;

import com.alvitra.patient.R;
import com.alvitra.patient.utility.ThemeUtil;

/**
 * Shows url in a WebView with a progress bar above it that hides once the page has loaded.
 * Subclasses set url in onCreate and may add JavaScript interfaces in onActivityCreated: the page
 * is loaded after that.
 */
public class WebViewWithProgressBarFragment extends BaseFragment {

    protected String url = "";
    protected WebView mWebView;
    ProgressBar mProgressBar;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.frag_webview_progress, null);
        mWebView = (WebView) view.findViewById(R.id.webview);
        mProgressBar = (ProgressBar) view.findViewById(R.id.progress_bar);
        ThemeUtil.applyTheme(view);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.setWebViewClient(new WebSiteFragment.MyCustomWebViewClient());
        mWebView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                mProgressBar.setProgress(newProgress);
                // Below 100 the bar shows the value, at 100 it is hidden; e.g. 40 sets 40 and
                // visible, while 100 leaves it gone until a later page reports less.
                mProgressBar.setVisibility(newProgress < 100 ? View.VISIBLE : View.GONE);
            }
        });
        // Posted, so it runs after the subclass's own onActivityCreated.
        mWebView.post(new Runnable() {
            @Override
            public void run() {
                // url is read only when the runnable runs, so any value set up to then is the one
                // loaded.
                mWebView.loadUrl(url);
            }
        });
    }
}
