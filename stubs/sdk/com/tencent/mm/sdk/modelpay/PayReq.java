// Stand-in for the WeChat SDK's PayReq (no registry serves the old WeChat SDK). Own code written
// from the app's callers: the payment request fields.
package com.tencent.mm.sdk.modelpay;

import com.tencent.mm.sdk.modelbase.BaseReq;

public class PayReq extends BaseReq {
    public String appId;
    public String partnerId;
    public String prepayId;
    public String nonceStr;
    public String timeStamp;
    public String packageValue;
    public String sign;
}
