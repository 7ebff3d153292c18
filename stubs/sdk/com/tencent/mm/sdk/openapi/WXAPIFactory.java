// Stand-in for the WeChat SDK's WXAPIFactory (no registry serves the old WeChat SDK). Own code
// written from the app's callers, a sign-in/share/pay stand-in: WeChat counts as installed only if
// its package is on the device. A sign-in (SendAuth.Req) is answered as WeChat answers it, at the
// app's <package>.wxapi.WXEntryActivity, always "not signed in" (ERR_AUTH_DENIED) unless a test has
// called setSignInCodeForTests; nothing else is sent, so no payment happens. handleIntent passes on
// a response only if the intent carries one under EXTRA_RESP_TYPE and EXTRA_RESP_ERRCODE.
package com.tencent.mm.sdk.openapi;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.modelmsg.SendAuth;

public class WXAPIFactory {

    /** The response type (5 is a payment, 1 a sign-in) of a response the intent carries. */
    public static final String EXTRA_RESP_TYPE = "stand_in_wx_resp_type";
    /** The BaseResp.ErrCode of a response the intent carries. */
    public static final String EXTRA_RESP_ERRCODE = "stand_in_wx_resp_errcode";
    private static final String EXTRA_RESP_CODE = "stand_in_wx_resp_code";
    private static final String EXTRA_RESP_STATE = "stand_in_wx_resp_state";

    private static final String WECHAT_PACKAGE = "com.tencent.mm";

    private static volatile String signInCodeForTests;

    /** For tests only: the next sign-in is answered as signed in, with this authorization code. */
    public static void setSignInCodeForTests(String code) {
        signInCodeForTests = code;
    }

    /**
     * The appId is ignored in this stub, unlike the WeChat SDK, which binds the returned API to
     * that app id.
     */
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
                if (!(req instanceof SendAuth.Req) || !isWXAppInstalled()) {
                    return false;
                }
                String code = signInCodeForTests;
                signInCodeForTests = null;
                app.startActivity(new Intent().setClassName(app, app.getPackageName() + ".wxapi.WXEntryActivity")
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                        .putExtra(EXTRA_RESP_TYPE, SendAuth.Resp.TYPE)
                        .putExtra(EXTRA_RESP_ERRCODE, code == null ? BaseResp.ErrCode.ERR_AUTH_DENIED : BaseResp.ErrCode.ERR_OK)
                        .putExtra(EXTRA_RESP_CODE, code)
                        .putExtra(EXTRA_RESP_STATE, ((SendAuth.Req) req).state));
                return true;
            }

            @Override
            public boolean handleIntent(Intent intent, IWXAPIEventHandler handler) {
                if (intent == null || !intent.hasExtra(EXTRA_RESP_TYPE)) {
                    return false;
                }
                final int type = intent.getIntExtra(EXTRA_RESP_TYPE, 0);
                BaseResp resp;
                if (type == SendAuth.Resp.TYPE) {
                    SendAuth.Resp auth = new SendAuth.Resp();
                    auth.code = intent.getStringExtra(EXTRA_RESP_CODE);
                    auth.state = intent.getStringExtra(EXTRA_RESP_STATE);
                    resp = auth;
                } else {
                    // A payment answer (type 5) arrives as a plain BaseResp rather than the SDK's
                    // PayResp, so it carries only its type and errCode.
                    resp = new BaseResp() {
                        @Override
                        public int getType() {
                            return type;
                        }
                    };
                }
                resp.errCode = intent.getIntExtra(EXTRA_RESP_ERRCODE, BaseResp.ErrCode.ERR_COMM);
                // Only responses built from this stub's own extras reach the handler, and onReq is
                // never called, unlike the WeChat SDK, which passes requests from WeChat to onReq.
                handler.onResp(resp);
                return true;
            }
        };
    }
}
