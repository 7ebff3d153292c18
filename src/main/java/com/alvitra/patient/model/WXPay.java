/*
 * Carries the payment parameters partnerid, prepayid, noncestr, timestamp, package and sign as
 * strings, filled by one of two paths. The JSON constructor reads them from a nested pay_params
 * object, while setWXPay reads them from a flat object and also takes out_trade_no.
 */
package com.alvitra.patient.model;

import org.json.JSONObject;

public class WXPay {

    private String outTradeNo;
    private String mPartnerId;
    private String mPrepayId;
    private String mNonceStr;
    private String mTimestamp;
    private String mPackage;
    private String mSign;


    public WXPay() {
    }

    /**
     * Requires a pay_params object; outTradeNo is left null on this path.
     */
    public WXPay(JSONObject obj) {
        JSONObject payOrder = obj.optJSONObject("pay_params");
        mPartnerId = payOrder.optString("partnerid");
        mPrepayId = payOrder.optString("prepayid");
        mNonceStr = payOrder.optString("noncestr");
        mTimestamp = payOrder.optString("timestamp");
        mPackage = payOrder.optString("package");
        mSign = payOrder.optString("sign");
    }

    /**
     * Overwrites all seven fields on an existing instance, for example one made by the empty
     * constructor; absent keys become empty strings.
     */
    public void setWXPay(JSONObject obj) {
        mPartnerId = obj.optString("partnerid");
        mPrepayId = obj.optString("prepayid");
        mNonceStr = obj.optString("noncestr");
        mTimestamp = obj.optString("timestamp");
        mPackage = obj.optString("package");
        mSign = obj.optString("sign");
        outTradeNo = obj.optString("out_trade_no");
    }

    public String getPartnerId() {
        return mPartnerId;
    }

    public String getPrepayId() {
        return mPrepayId;
    }

    public String getNonceStr() {
        return mNonceStr;
    }

    public String getTimestamp() {
        return mTimestamp;
    }

    public String getPackage() {
        return mPackage;
    }

    public String getSign() {
        return mSign;
    }

    public String getOutTradeNo() {
        return outTradeNo;
    }

}
