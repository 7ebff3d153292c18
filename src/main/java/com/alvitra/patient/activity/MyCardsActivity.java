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
import com.alvitra.patient.domain.Patient;
import com.alvitra.patient.http.BaseVolleyClient;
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

/**
 * 我的会员卡
 */
public class MyCardsActivity extends BaseWebViewActivity {

    /**
     * Set when the user taps share, so return_jsonstr opens the panel even without auto share; it
     * is cleared after every return_jsonstr call.
     */
    boolean isManualShare;

    /**
     * Tells the next return_jsonstr callback to leave the right button visible; that callback
     * resets it, so only one callback is affected.
     */
    boolean isClickShare = false;
    public static final String USER_CARDS = "wap/vipcards/usercards/";
    /**
     * Set by callPay before the charge is posted, and loaded only after a "success" payment
     * result.
     */
    private String mSuccessUrl;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // With patient key 42, for example, "?patient_pk=42" is appended to the address from
        // createURL.
        url = String.format("%s?patient_pk=%d", BaseVolleyClient.createURL(USER_CARDS), Patient.getPK());
        title = ResUtil.getStringRes(R.string.title_my_cards);
        // Both flags are set before the script runs, so the reply in return_jsonstr is handled as
        // a manual share.
        mRightView.setOnClickListener(view -> {
            isManualShare = true;
            isClickShare = true;
            shareCall();
        });
        mWebView.setWebViewClient(new WebViewClient() {

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // handle 银联wap支付
                boolean isUnionPay = false;
                if (url != null && url.startsWith("uppay://")) {
                    try {
                        view.getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                    } catch (ActivityNotFoundException e) {
                        LogWrapper.getInstance().e(LogWrapper.getTraceInfo(), e);
                    }
                    isUnionPay = true;
                }
                return isUnionPay;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                mLoadingLayout.setVisibility(View.GONE);
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                // Records the URL of each page as it starts loading.
                mPageUrl = url;
                mLoadingLayout.setVisibility(View.VISIBLE);
            }
        });
        // The same bridge class is exposed under two names, each with its own instance, so page
        // script reaches all three methods through either object.
        mWebView.addJavascriptInterface(new JSInterface(), "PINGPP_ANDROID_SDK");
        mWebView.addJavascriptInterface(new JSInterface(), "js_bridge");
        mWebView.loadUrl(url);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back steps through the WebView history first; the activity handles the key only when
        // there is no history left.
        if (mWebView.canGoBack() && keyCode == KeyEvent.KEYCODE_BACK) {
            mWebView.goBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == Constant.REQUEST_CODE_PAYMENT) {
            if (resultCode == Activity.RESULT_OK) {
                // data and its "pay_result" extra are read without null checks.
                String result_str = data.getExtras().getString("pay_result");
                // On success, loads the URL given to callPay and makes the left view close the
                // activity.
                if (result_str.equalsIgnoreCase("success")) {
                    mWebView.loadUrl(mSuccessUrl);
                    mLeftView.setOnClickListener(view -> finish());
                }
                ToastUtil.showShort(convertPayResultString(result_str));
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

    /**
     * 将支付控件返回的结果字符串转换成中文
     */
    private String convertPayResultString(String payResult) {
        String result;
        // Matches are exact and case-sensitive; any other value, null included, maps to the
        // unknown-error text.
        if ("success".equals(payResult)) {
            result = "支付成功";
        } else if ("fail".equals(payResult)) {
            result = "支付失败";
        } else if ("cancel".equals(payResult)) {
            result = "用户取消";
        } else {
            result = "未知错误";
        }
        return result;
    }

    class JSInterface {

        @JavascriptInterface
        public void callPay(String chargeUrl, String chargeData, String successUrl) {
            // Calls are ignored when isOwnPage returns false, and mSuccessUrl is left unchanged.
            if (!isOwnPage()) {
                return;
            }
            mSuccessUrl = successUrl;
            postChargeData(chargeUrl, chargeData);
        }

        @JavascriptInterface
        public void need_share() {
            // Bridge methods are not called on the UI thread, so view changes are posted to
            // myHandler.
            myHandler.post(new Runnable() {
                @Override
                public void run() {
                    mRightView.setText("分享");
                    mRightView.setVisibility(View.VISIBLE);
                }
            });
        }

        @JavascriptInterface
        public void return_jsonstr(String message) {
            try {
                JSONObject jsonObject = new JSONObject(message);
                // Stored in a field so the posted runnable below can read it.
                jsBridgeShare = new JsBridgeShare(jsonObject);

                // A manual tap always shows the panel; otherwise it shows only when the payload
                // asks for auto share.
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
                        // After a manual tap the button stays visible once and the flag clears; in
                        // every other case the button is hidden.
                        if (!isClickShare) {
                            mRightView.setVisibility(View.INVISIBLE);
                        } else {
                            isClickShare = false;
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
            // Cleared even when parsing fails, so a later callback started by the page is not
            // treated as manual.
            isManualShare = false;
        }
    }

    /**
     * 使用ping++服务，创建支付订单
     *
     * @param url
     * @param chargeData 符合ping++规则的json
     */
    private void postChargeData(String url, String chargeData) {
        // Posts charge_data to the page's URL with a centered loading view, then passes the whole
        // JSON reply to Pingpp.createPayment; onActivityResult handles REQUEST_CODE_PAYMENT.
        KKHVolleyClient.newConnection(url).addParameter("charge_data", chargeData).doPost(new KKHIOAgent(this, KKHIOAgent.CENTER_LOADING) {
            @Override
            public void success(JSONObject json) {
                Pingpp.createPayment(MyCardsActivity.this, json.toString());
            }

            @Override
            public void failure(boolean isTimeout, int errorCode, String errorMsgToUser, JSONObject jsonObject) {
                // Keeps the base agent's failure handling before showing the server message as a
                // toast.
                super.failure(isTimeout, errorCode, errorMsgToUser, jsonObject);
                ToastUtil.showShort(errorMsgToUser);
            }
        });
    }

    private void shareCall() {
        // Runs the page's greenapple_share function; the share data comes back through
        // return_jsonstr.
        String call = "javascript:greenapple_share()";
        mWebView.loadUrl(call);
    }


    /**
     * 分享
     *
     * @param jsBridgeShare
     */
    private void showShare(JsBridgeShare jsBridgeShare) {
        ShareSDKManager shareSDKManager = new ShareSDKManager();
        Share share = new Share();
        // Sina Weibo is hidden from the platform choices.
        shareSDKManager.addHiddenPlatform(SinaWeibo.NAME);

        share.setTitle(jsBridgeShare.getTitle());
        share.setTitleUrl(jsBridgeShare.getUrl());
        share.setUrl(jsBridgeShare.getUrl());
        share.setText(jsBridgeShare.getDescription());
        if (StringUtil.isNotBlank(jsBridgeShare.getImgUrl())) {
            // Loads the image synchronously on the bridge thread; if that yields null, the share
            // falls back to the image URL.
            Bitmap bitmap = ImageManager.loadImageSync(jsBridgeShare.getImgUrl());
            if (bitmap == null) {
                share.setImageUrl(jsBridgeShare.getImgUrl());
            } else {
                share.setBitmap(bitmap);
            }
        } else {
            // With a blank image URL, the bundled drawable is shared instead.
            Bitmap bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.wechat_invite);
            share.setBitmap(bitmap);
        }

        SharedLog sharedLog = new SharedLog();
        // Tags the share log with the vip_card type.
        sharedLog.setSharedType(SharedLog.SharedType.vip_card.name());
        share.setSharedLog(sharedLog);
        shareSDKManager.show(share);
    }
}
