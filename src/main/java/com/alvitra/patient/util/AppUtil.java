/*
 * Gathers request signing, which getUrlBuilder applies to a URL builder, and a text size rule for
 * long titles; the class keeps no state.
 */
package com.alvitra.patient.util;

import android.util.TypedValue;
import android.widget.TextView;

import com.alvitra.patient.MyApplication;
import com.alvitra.patient.utility.StringUtil;

import cn.salesuite.saf.http.rest.UrlBuilder;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

public class AppUtil {
	private static final int LONG_TITLE_LENGTH = 12;

	/**
	 * Signs params for uriPath, as KKHVolleyClient signs its requests: a new 8-character
	 * nounce, and sign2 = SHA1 over the params (values URL-encoded), nounce, path and the secret.
	 * Returns params with nounce and sign2 added; the secret is not among them.
	 */
	public static Map<String, String> getEncryptMap(Map<String, String> params, String uriPath) {
		// A fresh nounce on each call makes each signature differ even for the same params.
		String nounce = StringUtil.getCharAndNumr(8);
		// dict is only hashed; of what it holds, only nounce is handed back.
		Map<String, String> dict = new HashMap<String, String>();
		dict.put("nounce", nounce);
		dict.put("path", uriPath);
		dict.put("secret", MyApplication.getInstance().secretKey);
		for (String key : params.keySet()) {
			try {
				// Only the hashed copy is encoded, and params keeps the raw values. A param named
				// nounce, path or secret overwrites that entry in dict.
				dict.put(key, URLEncoder.encode(params.get(key), "utf-8"));
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		}
		// params is changed in place and returned, so the caller's map gains nounce and sign2;
		// sign2 is added after hashing and is not part of what it signs.
		params.put("nounce", nounce);
		params.put("sign2", StringUtil.SHA1(dict));
		return params;
	}

	/** Signs params for uriPath as getEncryptMap does and adds them to builder's query. */
	public static UrlBuilder getUrlBuilder(UrlBuilder builder, Map<String, String> params, String uriPath) {
		// Every signed entry, nounce and sign2 included, becomes a query parameter.
		for (Map.Entry<String, String> param : getEncryptMap(params, uriPath).entrySet()) {
			builder.parameter(param.getKey(), param.getValue());
		}
		return builder;
	}

	/** A title longer than 12 characters is shown at 14sp so that it fits the action bar. */
	public static void setTitleTextSize(TextView titleView, String title) {
		// Only ever sets 14sp: short or null titles leave the current size, and nothing restores a
		// size.
		if (title != null && title.length() > LONG_TITLE_LENGTH) {
			titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
		}
	}
}
