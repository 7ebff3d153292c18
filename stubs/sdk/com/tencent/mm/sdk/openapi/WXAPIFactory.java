// Stand-in for the WeChat SDK's WXAPIFactory (no registry serves the old WeChat SDK). Own code
// written from the app's callers, a sign-in/share/pay stand-in: WeChat counts as installed only if
// its package is on the device; without it nothing is sent, so no sign-in and no payment happens.
// handleIntent passes on a response only if the intent carries one under EXTRA_RESP_TYPE and
// EXTRA_RESP_ERRCODE (nothing here ever sends such an intent; it is for tests).
package com.tencent.mm.sdk.openapi;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;

public class WXAPIFactory {

    /** For tests: the response type (5 is a payment) of a response the intent carries. */
    public static final String EXTRA_RESP_TYPE = "stand_in_wx_resp_type";
    /** For tests: the BaseResp.ErrCode of a response the intent carries. */
    public static final String EXTRA_RESP_ERRCODE = "stand_in_wx_resp_errcode";

    private static final String WECHAT_PACKAGE = "com.tencent.mm";

    public static IWXAPI createWXAPI(final Context context, String appId) {
        final Context app = context.getApplicationContext() == null ? context : context.getApplicationContext();
        return new IWXAPI() {
            @Override
            public boolean registerApp(String id) {
                return isWXAppInstalled();
            }

            @Override
            public boolean isWXAppInstalled() {
                try {
                    app.getPackageManager().getPackageInfo(WECHAT_PACKAGE, 0);
                    return true;
                } catch (PackageManager.NameNotFoundException e) {
                    return false;
                }
            }

            @Override
            public boolean isWXAppSupportAPI() {
                return isWXAppInstalled();
            }

            @Override
            public boolean sendReq(BaseReq req) {
                // There is no WeChat to talk to.
                return false;
            }

            @Override
            public boolean handleIntent(Intent intent, IWXAPIEventHandler handler) {
                if (intent == null || !intent.hasExtra(EXTRA_RESP_TYPE)) {
                    return false;
                }
                final int type = intent.getIntExtra(EXTRA_RESP_TYPE, 0);
                BaseResp resp = new BaseResp() {
                    @Override
                    public int getType() {
                        return type;
                    }
                };
                resp.errCode = intent.getIntExtra(EXTRA_RESP_ERRCODE, BaseResp.ErrCode.ERR_COMM);
                handler.onResp(resp);
                return true;
            }
        };
    }
}
