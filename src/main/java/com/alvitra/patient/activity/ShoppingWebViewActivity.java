/*
 * Shows a shop or membership-card web page in a WebView and links the page's JavaScript to native
 * payment and sharing. For payment, the page calls callPay, which posts the charge data to the
 * server. It passes the returned JSON to Pingpp.createPayment, and onActivityResult loads the
 * stored success URL when the result is "success". For sharing, need_share reveals the right
 * button, and tapping it asks the page to run greenapple_share(). A page reply through
 * return_jsonstr builds a JsBridgeShare and may open the share panel. The flags isManualShare and
 * isClickShare, and mSuccessUrl, are shared between bridge calls and UI callbacks.
 */
package com.alvitra.patient.activity;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import cn.sharesdk.sina.weibo.SinaWeibo;

import com.alvitra.patient.R;
import com.alvitra.patient.config.Constant;
import com.alvitra.patient.http.KKHIOAgent;
import com.alvitra.patient.http.KKHVolleyClient;
import com.alvitra.patient.log.LogWrapper;
import com.alvitra.patient.manager.KeyboardHideManager;
import com.alvitra.patient.manager.ShareSDKManager;
import com.alvitra.patient.model.JsBridgeShare;
import com.alvitra.patient.model.Share;
import com.alvitra.patient.model.SharedLog;
import com.alvitra.patient.utility.ImageManager;
import com.alvitra.patient.utility.ResUtil;
import com.alvitra.patient.utility.StringUtil;
import com.alvitra.patient.utility.ToastUtil;
import com.pingplusplus.android.Pingpp;

import org.json.JSONObject;

public class ShoppingWebViewActivity extends BaseWebViewActivity {
    public static final String PARAM_URL = "param_url";
    public static final String USER_CARDS = "wap/vipcards/usercards/";
    /**
     * Written by callPay and loaded only after a "success" payment result; it stays null until the
     * page calls callPay.
     */
    private String mSuccessUrl;
    /**
     * Set by a tap on the right button so that the next return_jsonstr leaves that button visible
     * once, then resets it to false.
     */
    boolean isClickShare = false;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initActionBar();
        url = getIntent().getStringExtra(PARAM_URL);
        title = ResUtil.getStringRes(R.string.title_my_cards);
        // Both flags are set before the JavaScript call, because the page's reply checks them.
        mRightView.setOnClickListener(v ->{
            isManualShare = true;
            isClickShare = true;
            shareCall();
        });
        mWebView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                boolean handled = false;
                if (url != null && url.startsWith("uppay://")) {
                    try {
                        view.getContext().startActivity(
                                new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                    } catch (ActivityNotFoundException e) {
                        LogWrapper.getInstance().e(LogWrapper.getTraceInfo(), e);
                    }
                    // Marked handled even when no app was found, so the WebView never tries to
                    // load the scheme itself.
                    handled = true;
                }
                return handled;
            }

            public void onPageFinished(WebView view, String url) {
                mLoadingLayout.setVisibility(View.GONE);
            }

            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                // Keeps the latest loading URL in the shared mPageUrl field before showing the
                // loading layout.
                mPageUrl = url;
                mLoadingLayout.setVisibility(View.VISIBLE);
            }

        });
        // The same bridge is registered under two names, so the page can reach callPay, need_share
        // and return_jsonstr through either object.
        mWebView.addJavascriptInterface(new JSInterface(), "PINGPP_ANDROID_SDK");
        mWebView.addJavascriptInterface(new JSInterface(), "js_bridge");
        mWebView.loadUrl(url);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back steps through the WebView history first; only when there is no history does it fall
        // to the default key handling.
        if (mWebView.canGoBack() && keyCode == KeyEvent.KEYCODE_BACK) {
            mWebView.goBack();
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == Constant.REQUEST_CODE_PAYMENT) {
            if (resultCode == Activity.RESULT_OK) {
                // On "success" the page switches to mSuccessUrl and the left view now just closes
                // the screen. Every result still shows a toast; for example "invalid" maps to the
                // not-installed message.
                String result = data.getExtras().getString("pay_result");
                if (result.equalsIgnoreCase("success")) {
                    mWebView.loadUrl(mSuccessUrl);
                    mLeftView.setOnClickListener(v -> finish());
                }
                /* 处理返回值
                 * "success" - 支付成功
                 * "fail"    - 支付失败
                 * "cancel"  - 取消支付
                 * "invalid" - 支付插件未安装（一般是微信客户端未安装的情况）
                 */
                String errorMsg = convertPayResultString(result);
                ToastUtil.showShort(errorMsg);
            } else if (resultCode == Activity.RESULT_CANCELED) {
                ToastUtil.showShort("用户取消");
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        KeyboardHideManager.hideKeyboardByForce();
    }

    class JSInterface {
        @JavascriptInterface
        public void callPay(String chargeUrl, String chargeData, String successUrl) {
            // A call from a page that fails isOwnPage is ignored, so neither mSuccessUrl nor the
            // server request is touched.
            if (!isOwnPage()) {
                return;
            }
            mSuccessUrl = successUrl;
            postChargeData(chargeUrl, chargeData);
        }

        @JavascriptInterface
        public void need_share() {
            // JavascriptInterface methods run on a WebView background thread, so view changes are
            // posted to the UI thread through myHandler.
            myHandler.post(new Runnable() {
                @Override
                public void run() {
                    mRightView.setText("分享");
                    mRightView.setVisibility(View.VISIBLE);
                }
            });
            return;
        }

        @JavascriptInterface
        public void return_jsonstr(String message) {
            try {
                JSONObject jsonObject = new JSONObject(message);
                jsBridgeShare = new JsBridgeShare(jsonObject);
                // A reply after a button tap always opens the share panel; an unprompted reply
                // opens it only if the page sets its auto-share flag. showShare therefore runs on
                // the bridge thread, not the UI thread.
                if (isManualShare) {
                    showShare(jsBridgeShare);
                } else {
                    if (jsBridgeShare.isNeedAutoShare()) {
                        showShare(jsBridgeShare);
                    }
                }
                myHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        mTitleView.setText(jsBridgeShare.getArticleTitle());
                        // Unless the reply follows a tap, the share button is hidden again after
                        // every reply.
                        if (!isClickShare) {
                            mRightView.setVisibility(View.INVISIBLE);
                        }else {
                            isClickShare =false;
                        }
                        if (StringUtil.isNotBlank(jsBridgeShare.getArticleTitle())) {
                            Activity activity = myHandler.getActivity();
                            if (activity != null) {
                                activity.setTitle(jsBridgeShare.getArticleTitle());
                            }
                        }
                    }
                });
            } catch (Exception e) {
                LogWrapper.getInstance().e(LogWrapper.getTraceInfo(), e);
            }
            // Reset after every reply, even when parsing fails, so a later unprompted reply is not
            // treated as a manual share.
            isManualShare = false;
            return;
        }
    }

    /**
     * Compares with the constant on the left, so a null result also reaches the unknown-error
     * branch.
     */
    private String convertPayResultString(String payResult) {
        String result = null;
        if ("success".equals(payResult)) {
            result = "支付成功";
        } else if ("fail".equals(payResult)) {
            result = "支付失败";
        } else if ("cancel".equals(payResult)) {
            result = "用户取消";
        } else if ("invalid".equals(payResult)) {
            result = "未安装微信客户端";
        } else {
            result = "未知错误";
        }
        return result;
    }

    private void initActionBar() {
        // Replaces the default left button with the close button; its clicks go to onClick, which
        // finishes the activity.
        findViewById(R.id.left).setVisibility(View.GONE);
        View closeBtn = findViewById(R.id.close_btn);
        closeBtn.setVisibility(View.VISIBLE);
        closeBtn.setOnClickListener(this);
    }

    private void postChargeData(String chargeUrl, String chargeData) {
        // Posts the page's charge data as "charge_data" while a centered loading view is shown.
        // The server's JSON is passed unchanged to Pingpp, and onActivityResult handles the
        // outcome under Constant.REQUEST_CODE_PAYMENT.
        KKHVolleyClient.newConnection(chargeUrl).addParameter("charge_data", chargeData).doPost(new KKHIOAgent(this, KKHIOAgent.CENTER_LOADING) {
            @Override
            public void success(JSONObject json) {
                Pingpp.createPayment(ShoppingWebViewActivity.this, json.toString());
            }

            @Override
            public void failure(boolean isTimeout, int errorCode, String errorMsgToUser, JSONObject jsonObject) {
                // The base agent's failure handling runs first, then the server's user-facing
                // message is shown.
                super.failure(isTimeout, errorCode, errorMsgToUser, jsonObject);
                ToastUtil.showShort(errorMsgToUser);
            }
        });
    }
    @Override
    public void onClick(View v) {
        // The base class handles other view ids; here only the close button adds behavior.
        super.onClick(v);
        switch (v.getId()) {
            case R.id.close_btn:
                finish();
                break;
        }
    }

    private void shareCall(){
        // A javascript: URL runs the function inside the current page instead of navigating away.
        String call = "javascript:greenapple_share()";
        mWebView.loadUrl(call);
    }
    boolean isManualShare;

    private void showShare(JsBridgeShare jsBridgeShare) {
        ShareSDKManager mShareSDKManager = new ShareSDKManager();
        Share share = new Share();
        // Sina Weibo is hidden from the list of share targets.
        mShareSDKManager.addHiddenPlatform(SinaWeibo.NAME);
        share.setTitle(jsBridgeShare.getTitle());
        share.setTitleUrl(jsBridgeShare.getUrl());
        share.setUrl(jsBridgeShare.getUrl());
        share.setText(jsBridgeShare.getDescription());

        // A page image is loaded synchronously. If loading returns null, the URL itself is passed
        // on; with no image URL, the bundled invite drawable is used.
        if (StringUtil.isNotBlank(jsBridgeShare.getImgUrl())) {
            Bitmap shareBitmap = ImageManager.loadImageSync(jsBridgeShare.getImgUrl());
            if (shareBitmap == null) {
                share.setImageUrl(jsBridgeShare.getImgUrl());
            } else {
                share.setBitmap(shareBitmap);
            }
        } else {
            Bitmap shareBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.wechat_invite);
            share.setBitmap(shareBitmap);
        }

        SharedLog sharedLog = new SharedLog();
        // Each share from this screen is logged with the vip_card type.
        sharedLog.setSharedType(SharedLog.SharedType.vip_card.name());
        share.setSharedLog(sharedLog);

        mShareSDKManager.show(share);
    }

}
