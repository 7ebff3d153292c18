package com.alvitra.patient.activity;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.TextView;

import com.alvitra.patient.MyApplication;
import com.alvitra.patient.R;
import com.alvitra.patient.manager.ActionBarFactory;
import com.alvitra.patient.model.JsBridgeShare;
import com.alvitra.patient.utility.StringUtil;

/**
 * Shows the page named by the "WEB_VIEW_URL" extra under the "WEB_VIEW_ACTION_BAR_TITLE" title.
 * The back arrow steps back through the page history, then closes the screen. Subclasses set up
 * the web view and the action bar's right button further.
 */
public class BaseWebViewActivity extends BaseActivity implements View.OnClickListener {

    protected WebView mWebView;
    protected View mLoadingLayout;
    protected ImageView mLeftView;
    protected TextView mTitleView;
    protected TextView mRightView;
    protected String url;
    protected String title;
    /**
     * What the page last told the js_bridge about sharing.
     */
    protected JsBridgeShare jsBridgeShare;
    /**
     * The page that the WebView last started, set by the clients of the screens with a pay bridge.
     */
    protected volatile String mPageUrl;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_base_webview);
        ActionBarFactory.setActionBar(this, R.layout.actionbar_webview);
        mLeftView = (ImageView) findViewById(R.id.left);
        mTitleView = (TextView) findViewById(R.id.title);
        mRightView = (TextView) findViewById(R.id.right);
        mLeftView.setOnClickListener(this);
        mLoadingLayout = findViewById(R.id.loading_layout);
        mWebView = (WebView) findViewById(R.id.webview);
        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                mLoadingLayout.setVisibility(View.VISIBLE);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                mLoadingLayout.setVisibility(View.GONE);
            }
        });

        url = getIntent().getStringExtra("WEB_VIEW_URL");
        title = getIntent().getStringExtra("WEB_VIEW_ACTION_BAR_TITLE");
        mTitleView.setText(title);
        if (StringUtil.isNotBlank(url)) {
            mWebView.loadUrl(url);
        }
    }

    /**
     * A subclass may set title after this class's onCreate (MyCardsActivity does); it shows then.
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        if (StringUtil.isNotBlank(title)) {
            mTitleView.setText(title);
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.left) {
            if (mWebView.canGoBack()) {
                mWebView.goBack();
            } else {
                finish();
            }
        }
    }

    /**
     * True when the page comes from the app's own host, the one that callPay posts to with the
     * patient's signed request; pages from elsewhere get no charge.
     */
    protected boolean isOwnPage() {
        return mPageUrl != null && mPageUrl.startsWith(MyApplication.getInstance().urlhost);
    }
}
