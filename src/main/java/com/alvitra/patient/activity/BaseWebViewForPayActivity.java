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

import com.alvitra.patient.MyApplication;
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
import com.alvitra.patient.utility.StringUtil;
import com.alvitra.patient.utility.ToastUtil;
import com.pingplusplus.android.Pingpp;
import com.umeng.analytics.MobclickAgent;

import org.json.JSONObject;

/**
 * Uses fields it does not declare, such as mWebView, the title views, url, title, mPageUrl,
 * jsBridgeShare and myHandler.
 */
public class BaseWebViewForPayActivity extends BaseWebViewActivity {
    public static final String USER_CARDS = "wap/vipcards/usercards/";
    public static final String SHARE_COMMODITY_ID = "commodity_id";
    public static final String SINA_WEIBO_SHARE_IS_CLOSE_PACKAGE = "sina_is_show";
    public static final String GROUP_IS_SHOW = "group_is_show";
    /**
     * Set by callPay before the charge request and loaded in onActivityResult once payment reports
     * success.
     */
    private String mSuccessUrl;
    /**
     * True only between a share-button tap and the end of the next return_jsonstr, which clears it
     * so later bridge replies share only when the page asks for auto share.
     */
    boolean isManualShare;
    /**
     * Lets the next return_jsonstr UI update keep the share button visible once after a tap; that
     * update then resets it.
     */
    boolean isClickShare = false;
    /**
     * Taken from the page's share JSON; when true, back finishes the activity directly.
     */
    boolean isBackForceClose = false;
    private boolean isSinaShowShare = false;
    private boolean isGroupShow = false;
    /**
     * Defaults to 0 when the extra is absent.
     */
    private long mCommodityId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before the title is set and the page is loaded, since it fills title and url
        // from the intent.
        checkParam();
        mTitleView.setText(title);
        mRightView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Both flags are set before shareCall so the page's reply is treated as a manual
                // share.
                isManualShare = true;
                isClickShare = true;
                shareCall();
            }
        });
        mWebView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Returning true stops the WebView from loading the URL itself; only unmatched
                // URLs fall through with false.
                boolean handled = true;
                if (url != null && url.startsWith("uppay://")) {
                    // Hand the payment scheme over to an external app
                    try {
                        view.getContext().startActivity(new Intent("android.intent.action.VIEW", Uri.parse(url)));
                    } catch (ActivityNotFoundException e) {
                        // If no app can open the scheme, the error is logged and the URL still
                        // counts as handled, so the WebView does not try to load it.
                        LogWrapper.getInstance().e(LogWrapper.getTraceInfo(), e);
                    }
                } else {
                    if (url != null && url.startsWith("kkh://ToChatPage")) {
                        // Opens a chat with the service account key held by the application
                        // object.
                        long doctorKKHPK = MyApplication.getInstance().getKKHServicePK();
                        ConversationDetailActivity.startActivity(view.getContext(), String.valueOf(doctorKKHPK), true);
                    } else if (url != null && url.startsWith("kkh://CartToMall")) {
                        // Cart and coupon links both open MainActivity on tab id 2.
                        Intent it = new Intent(BaseWebViewForPayActivity.this, MainActivity.class);
                        it.putExtra("TAG_CURRENT_TAB_ID", 2);
                        startActivity(it);
                    } else if (url != null && url.startsWith("kkh://CouponToMall")) {
                        Intent it = new Intent(BaseWebViewForPayActivity.this, MainActivity.class);
                        it.putExtra("TAG_CURRENT_TAB_ID", 2);
                        startActivity(it);
                    } else {
                        handled = false;
                    }
                }
                return handled;
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                // Tracks the URL now loading; the loading overlay stays visible until
                // onPageFinished hides it.
                mPageUrl = url;
                mLoadingLayout.setVisibility(View.VISIBLE);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                mLoadingLayout.setVisibility(View.GONE);
            }
        });
        // One inner class is registered under two names; as an inner class, each instance reads
        // and writes the same activity fields.
        mWebView.addJavascriptInterface(new JSInterface(), "PINGPP_ANDROID_SDK");
        mWebView.addJavascriptInterface(new JSInterface(), "js_bridge");
        mWebView.loadUrl(url);
    }

    private void checkParam() {
        url = getIntent().getStringExtra("WEB_VIEW_URL");
        title = getIntent().getStringExtra("WEB_VIEW_ACTION_BAR_TITLE");
        isSinaShowShare = getIntent().getBooleanExtra(SINA_WEIBO_SHARE_IS_CLOSE_PACKAGE, false);
        isGroupShow = getIntent().getBooleanExtra(GROUP_IS_SHOW, false);
        mCommodityId = getIntent().getLongExtra(SHARE_COMMODITY_ID, 0);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean consumed;
        // Back with page history steps back inside the web view; otherwise the default key
        // handling runs.
        if (mWebView.canGoBack() && keyCode == KeyEvent.KEYCODE_BACK) {
            mWebView.goBack();
            consumed = true;
        } else {
            consumed = super.onKeyDown(keyCode, event);
        }
        return consumed;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == Constant.REQUEST_CODE_PAYMENT) {
            if (resultCode == Activity.RESULT_OK) {
                // pay_result holds one of the values listed below.
                String result = data.getExtras().getString("pay_result");
                //判断结果跳转页面
                /* 处理返回值
                 * "success" - payment succeed
                 * "fail"    - payment failed
                 * "cancel"  - user canceld
                 * "invalid" - payment plugin not installed
                 */
                if (result.equalsIgnoreCase("success")) {
                    // After success, the left title button is rebound to finish, so it closes the
                    // screen from the success page.
                    mWebView.loadUrl(mSuccessUrl);
                    mLeftView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            finish();
                        }
                    });
                }
                // A toast is shown for every RESULT_OK result, success included.
                ToastUtil.showShort(convertPayResultString(result));
            } else if (resultCode == Activity.RESULT_CANCELED) {
                // Any other result code shows nothing.
                ToastUtil.showShort("用户取消");
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        KeyboardHideManager.hideKeyboardByForce();
    }

    /**
     * Matches four exact, case-sensitive values; anything else, including null, gives the
     * unknown-error message, and "invalid" reports that the WeChat client is missing.
     */
    private String convertPayResultString(String payResult) {
        String result;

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

    private void postChargeData(String chargeUrl, String chargeData) {
        // Posts charge_data to the page-supplied URL behind a centered loading indicator; on
        // success the whole response JSON is passed to Pingpp.createPayment as the charge.
        KKHVolleyClient.newConnection(chargeUrl)
                .addParameter("charge_data", chargeData)
                .doPost(new KKHIOAgent(this, KKHIOAgent.CENTER_LOADING) {
                    @Override
                    public void success(JSONObject result) {
                        Pingpp.createPayment(BaseWebViewForPayActivity.this, result.toString());
                    }

                    @Override
                    public void failure(boolean isError, int errorCode, String errorInfo, JSONObject errorDetail) {
                        // Runs the base failure handling first, then shows the server's error
                        // text.
                        super.failure(isError, errorCode, errorInfo, errorDetail);
                        ToastUtil.showShort(errorInfo);
                    }
                })
        ;
    }

    /**
     * Its methods are called by page JavaScript on the WebView's bridge thread, not the UI thread,
     * so view changes go through myHandler.
     */
    class JSInterface {
        /**
         * 调用 Pingpp SDK 进行支付
         *
         * @param chargeUrl  创建 Charge 所对应的 URL 地址
         * @param chargeData 创建 Charge 所用的 JSON 数据
         */
        @SuppressWarnings("unused")
        @JavascriptInterface
        public void callPay(String chargeUrl, String chargeData, String successUrl) {
            // The charge is posted only when isOwnPage() returns true; otherwise the call is
            // ignored.
            if (!isOwnPage()) {
                return;
            }
            mSuccessUrl = successUrl;
            postChargeData(chargeUrl, chargeData);
        }

        @SuppressWarnings("unused")
        @JavascriptInterface
        public void need_share() {
            // Posted to the UI thread because bridge calls arrive on another thread; it reveals
            // the share button.
            myHandler.post(new Runnable() {
                @Override
                public void run() {
                    mRightView.setText("分享");
                    mRightView.setVisibility(View.VISIBLE);
                }
            });
        }

        @SuppressWarnings("unused")
        @JavascriptInterface
        public void return_jsonstr(String message) {
            try {
                JSONObject js = new JSONObject(message);
                // Replaces the shared jsBridgeShare field; the share sheet opens when the user
                // tapped share or the page requests auto share.
                jsBridgeShare = new JsBridgeShare(js);
                isBackForceClose = jsBridgeShare.isBackForceClose();
                if (isManualShare) {
                    // showShare runs here on the bridge thread, so its synchronous image load does
                    // not block the UI.
                    showShare(jsBridgeShare);
                } else if (jsBridgeShare.isNeedAutoShare()) {
                    showShare(jsBridgeShare);
                }
                myHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        mTitleView.setText(jsBridgeShare.getArticleTitle());
                        // A reply that did not come from a tap hides the share button; a tap reply
                        // keeps it and consumes the flag.
                        if (!isClickShare) {
                            mRightView.setVisibility(View.INVISIBLE);
                        } else {
                            isClickShare = false;
                        }
                        if (StringUtil.isNotBlank(jsBridgeShare.getArticleTitle())) {
                            // The activity title is set only for a non-blank article title and
                            // while the handler still has an activity.
                            Activity activity = myHandler.getActivity();
                            if (activity != null) activity.setTitle(jsBridgeShare.getArticleTitle());
                        }
                    }
                });
            } catch (Exception e) {
                // Parse or share errors are only logged; the flag below is still cleared.
                LogWrapper.getInstance().e(LogWrapper.getTraceInfo(), e);
            }
            isManualShare = false;
        }
    }

    private void shareCall() {
        // Records an analytics event, then calls the page's greenapple_share through a javascript:
        // URL; its answer arrives via return_jsonstr.
        MobclickAgent.onEvent(myHandler.activity, "Shop_Commodity_Share");
        String call = "javascript:greenapple_share()";
        mWebView.loadUrl(call);
    }

    @Override
    public void onBackPressed() {
        // The page can request that back closes the screen instead of the usual back handling.
        if (isBackForceClose) {
            finish();
        } else
            super.onBackPressed();
    }

    /**
     * Copies the bridge data into a Share and shows the share panel with the platforms the page
     * allows.
     */
    private void showShare(final JsBridgeShare jsBridgeShare) {
        ShareSDKManager shareSDKManager = new ShareSDKManager();
        final Share share = new Share();
        share.setTitle(jsBridgeShare.getTitle());
        share.setTitleUrl(jsBridgeShare.getUrl());
        share.setUrl(jsBridgeShare.getUrl());
        share.setText(jsBridgeShare.getDescription());
        share.setUsp(jsBridgeShare.getUsp());
        share.setComId(jsBridgeShare.getComId());

        share.setNeedShareAppMessage(jsBridgeShare.isNeedShareAppMessage());
        share.setNeedShareGroupchat(jsBridgeShare.isNeedShareGroupchat());
        share.setNeedShareTimeline(jsBridgeShare.isNeedShareTimeline());
        share.setNeedShareWeibo(jsBridgeShare.isNeedShareWeibo());

        // Sina Weibo is removed from the panel unless the page allows it.
        if (!share.isNeedShareWeibo()) {
            shareSDKManager.addHiddenPlatform(SinaWeibo.NAME);
        }

        // A page image is loaded synchronously; if loading returns null, the URL is passed
        // instead, and with no image URL the bundled wechat_invite drawable is used.
        if (StringUtil.isNotBlank(jsBridgeShare.getImgUrl())) {
            Bitmap sharedBm = ImageManager.loadImageSync(jsBridgeShare.getImgUrl());
            if (sharedBm == null) {
                share.setImageUrl(jsBridgeShare.getImgUrl());
            } else {
                share.setBitmap(sharedBm);
            }
        } else {
            Bitmap defaultBm = BitmapFactory.decodeResource(getResources(), R.drawable.wechat_invite);
            share.setBitmap(defaultBm);
        }
        SharedLog sharedLog = new SharedLog();
        share.setSharedLog(sharedLog);
        // isGroupShow is recomputed on each share from the title text: only the "商品详情" title turns
        // it on.
        if (mTitleView.getText().toString().equals("商品详情")) {
            isGroupShow = true;
        } else {
            isGroupShow = false;
        }

        // The second argument enables the group-chat option in the panel.
        shareSDKManager.showDefine(share, share.isNeedShareGroupchat(), new ShareSDKManager.ShareListener() {
            @Override
            public void onSuccesss() {
            }

            @Override
            public void OnClickDefinePlant() {
                // After a 100 ms delay, opens GroupListActivity with the share URL and commodity
                // id, sliding in from the bottom.
                myHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        Intent intent = new Intent(BaseWebViewForPayActivity.this, GroupListActivity.class);
                        intent.putExtra("group_message_url", jsBridgeShare.getUrl());
                        intent.putExtra("commodity_id", share.getComId());
                        startActivity(intent);
                        overridePendingTransition(R.anim.setmeal_slide_bottom_in, R.anim.setmeal_slide_bottom_in_stay);
                    }
                }, 100);
            }

            @Override
            public void OnSharePlantform(String name) {

            }
        });
    }
}
