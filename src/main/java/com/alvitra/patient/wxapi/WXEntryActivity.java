/*
 * Receives WeChat's replies through the API's handleIntent, which calls onReq or onResp. A
 * successful authorization posts its code on the event bus as a login event or a bind event,
 * chosen by a saved preference. Every response ends the activity.
 */
package com.alvitra.patient.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.alvitra.patient.activity.LoginWeChatActivity;
import com.alvitra.patient.config.Constant;
import com.alvitra.patient.config.Preference;
import com.alvitra.patient.domain.event.WxBindSuccessEvent;
import com.alvitra.patient.domain.event.WxLoginSuccessEvent;
import com.alvitra.patient.util.EventBusManager;
import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.modelmsg.SendAuth;
import com.tencent.mm.sdk.openapi.IWXAPIEventHandler;

/**
 * Where WeChat answers a sign-in: the code of a granted one goes to the screen that asked, as a
 * login (LoginWeChatActivity) or a bind (SettingsFragment), by TAG_WECHAT_LOGIN_OR_BIND; then it closes.
 */
public class WXEntryActivity extends Activity implements IWXAPIEventHandler {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		WXManager.getIWXAPI().handleIntent(getIntent(), this);
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Kept as the current intent so that later getIntent calls see the newest reply, not the
		// one that started the activity.
		setIntent(intent);
		WXManager.getIWXAPI().handleIntent(intent, this);
	}

	@Override
	public void onReq(BaseReq req) {
	}

	@Override
	public void onResp(BaseResp resp) {
		// Denied or cancelled sign-ins, and responses that are not authorizations, post nothing
		// and fall through to finish.
		if (resp instanceof SendAuth.Resp && resp.errCode == BaseResp.ErrCode.ERR_OK) {
			String code = ((SendAuth.Resp) resp).code;
			// A missing preference reads as the empty string, which is not LOGIN, so it is treated
			// as a bind.
			if (LoginWeChatActivity.LOGIN.equals(Preference.getString(Constant.TAG_WECHAT_LOGIN_OR_BIND, ""))) {
				EventBusManager.getInstance().post(new WxLoginSuccessEvent(code));
			} else {
				EventBusManager.getInstance().post(new WxBindSuccessEvent(code));
			}
		}
		finish();
	}
}
