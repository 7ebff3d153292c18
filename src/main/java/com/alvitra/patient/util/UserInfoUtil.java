/*
 * After a failed request, checks whether the stored login is gone; if so, it ends the session and
 * replaces the calling screen with a login screen.
 */
package com.alvitra.patient.util;

import android.app.Activity;
import android.content.Intent;

import com.alvitra.patient.MyApplication;
import com.alvitra.patient.activity.LoginMobileActivity;
import com.alvitra.patient.activity.LoginWeChatActivity;
import com.alvitra.patient.domain.Patient;
import com.alvitra.patient.wxapi.WXManager;

public class UserInfoUtil {

	/**
	 * A request that needs kkid and user token failed. Without them (both read "0" when not
	 * stored) the session is logged off and the login screen opened, WeChat login when WeChat is
	 * usable, as on sign-out. Returns whether that happened.
	 */
	public static boolean checkLogout(Activity activity) {
		// Either value being "0" is enough to log off; both must be stored to keep the session.
		if (!"0".equals(Patient.getKkid()) && !"0".equals(Patient.getUserToken())) {
			return false;
		}
		MyApplication.getInstance().logoff();
		Intent intent = new Intent(activity, WXManager.isWXAppInstalledAndSupported()
				? LoginWeChatActivity.class : LoginMobileActivity.class);
		activity.startActivity(intent);
		// Finishing the calling activity means back from the login screen does not return to it.
		activity.finish();
		return true;
	}
}
