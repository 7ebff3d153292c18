/*
 * Creates the WeChat API object lazily on first request, registers the app id once, and returns
 * the same object afterwards.
 */
package com.alvitra.patient.wxapi;

import com.alvitra.patient.MyApplication;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

/**
 * The app's one WeChat API object, made and registered with the app id on first use.
 */
public class WXManager {
    private static IWXAPI sIWXAPI;

    public static IWXAPI getIWXAPI() {
        if (sIWXAPI == null) {
            String appId = MyApplication.getInstance().getWXAppId();
            sIWXAPI = WXAPIFactory.createWXAPI(MyApplication.getInstance(), appId);
            sIWXAPI.registerApp(appId);
        }
        return sIWXAPI;
    }

    public static boolean isWXAppInstalledAndSupported() {
        // Short-circuits, so API support is checked only when WeChat is installed.
        return getIWXAPI().isWXAppInstalled() && getIWXAPI().isWXAppSupportAPI();
    }
}
