/*
 * Static text helpers shared across the app: array joining, request digests, random codes, blank
 * checks, stack-trace text, highlight spans for TextViews, display formatting and query-string
 * parsing. Both digest helpers render bytes as uppercase hex, and SHA1 hands that step to
 * toHexString. Several helpers read app state: getMobileInfo and the highlights go through the
 * application instance, and getLocationCity goes through Preference.
 */
package com.alvitra.patient.utility;

import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.widget.TextView;

import com.alvitra.patient.MyApplication;
import com.alvitra.patient.R;
import com.alvitra.patient.config.Preference;
import com.alvitra.patient.domain.Patient;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class StringUtil {

	/**
	 * Clamps negatives to 0 and indexes past the end to the last element, then joins inclusively;
	 * for {a,b,c}, begin 1, end 5 and "," the result is "b,c". An end below begin yields only
	 * ss[b].
	 */
	public static String join(String[] ss, int begin, int end, String separator) {
		int b = begin < 0 ? 0 : begin;
		int e = end < 0 ? 0 : end;
		e = end < begin ? b : e;
		String sep = separator == null ? "" : separator;
		StringBuilder buff = new StringBuilder("");
		if (null != ss) {
			b = b >= ss.length ? ss.length - 1 : b;
			e = e >= ss.length ? ss.length - 1 : e;
		}
		for (int i = b; i <= e; i++) {
			buff.append(ss[i]);
			if (i < e)
				buff.append(sep);
		}
		return buff.toString();
	}

	/**
	 * Hashes the path without its leading slash, then the nonce, then secret, with MD5 into 32
	 * uppercase hex characters; "/a/b" with 7 hashes "a/b7" followed by secret. If the algorithm
	 * is unavailable the result is an empty string.
	 */
	public static String genEncryptionKey(String urlPath, int nounce, String secret) {
		MessageDigest md = null;
		String encrytedKey = "";
		urlPath = urlPath.startsWith("/") ? urlPath.substring(1) : urlPath;
		String encrytSeed = urlPath + nounce + secret;
		try {
			md = MessageDigest.getInstance("MD5");
			byte[] seedBytes = encrytSeed.getBytes();
			md.update(seedBytes);
			byte[] encrytedBytes = md.digest();
			StringBuilder sb = new StringBuilder(encrytedBytes.length * 2);
			for (byte b : encrytedBytes) {
				sb.append(Integer.toHexString((b & 0xF0) >>> 4));
				sb.append(Integer.toHexString(b & 0x0F));
			}
			encrytedKey = sb.toString().toUpperCase();
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}
		return encrytedKey;
	}

	public static String getCharAndNumr(int length) {
		String val = "";
		Random random = new Random();
		for (int i = 0; i < length; i++) {
			// Each position is a coin flip between a letter a–z and a digit 0–9; a length of 0
			// gives an empty string.
			String charOrNum = random.nextInt(2) % 2 == 0 ? "char" : "num";
			if ("char".equalsIgnoreCase(charOrNum)) {
				// lowercase letter
				int choice = 97;
				val += (char) (choice + random.nextInt(26));
			} else if ("num".equalsIgnoreCase(charOrNum)) {
				val += String.valueOf(random.nextInt(10));
			}
		}
		return val;
	}

	/**
	 * Sorts the keys, joins them as k=v with &, URL-decodes the whole line as UTF-8 and returns
	 * its SHA-1 as 40 uppercase hex characters; {b=2, a=1} hashes "a=1&b=2".
	 */
	public static String SHA1(Map<String, String> dict) {
		MessageDigest md = null;
		String encrytedKey = "";
		Collection<String> keyset = dict.keySet();
		List<String> list = new ArrayList<String>(keyset);
		Collections.sort(list);
		StringBuffer encrytSeed = new StringBuffer();
		for (int i = 0; i < list.size(); i++) {
			if (i != 0) {
				encrytSeed.append("&");
			}
			encrytSeed.append(list.get(i)).append("=").append(dict.get(list.get(i)));
		}

		String combine = "";
		try {
			// Decoding runs after joining, so a value holding %26 puts a literal & into the hashed
			// text.
			combine = URLDecoder.decode(encrytSeed.toString(), "utf-8");
		} catch (UnsupportedEncodingException e2) {
			e2.printStackTrace();
		}
		try {
			md = MessageDigest.getInstance("SHA-1");
			byte[] seedBytes = combine.getBytes();
			md.update(seedBytes);
			byte[] encrytedBytes = md.digest();
			encrytedKey = toHexString(encrytedBytes);
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}
		return encrytedKey;
	}

	public static String toHexString(byte[] keyData) {
		if (keyData == null) {
			return null;
		}
		int expectedStringLen = keyData.length * 2;
		StringBuilder sb = new StringBuilder(expectedStringLen);
		for (byte b : keyData) {
			// The masks stop sign extension, so byte -1 (0xFF) becomes "F" then "F"; every byte
			// gives exactly two digits.
			sb.append(Integer.toHexString((b & 0xF0) >>> 4));
			sb.append(Integer.toHexString(b & 0x0F));
		}
		return sb.toString().toUpperCase();
	}

	/**
	 * True for null, the empty string, the text null in any letter case, or whitespace only; any
	 * object is tested through its toString.
	 */
	public static boolean isBlank(Object str) {
		int strLen;
		if (str == null || (strLen = str.toString().length()) == 0 || str.toString().equalsIgnoreCase("null")) {
			return true;
		}
		for (int i = 0; i < strLen; i++) {
			if ((Character.isWhitespace(str.toString().charAt(i)) == false)) {
				return false;
			}
		}
		return true;
	}

	public static boolean isNotBlank(Object str) {
		return !isBlank(str);
	}

	/**
	 * Lists only the frames, one per line, without the exception's message or cause; an Exception
	 * argument picks this overload, and other throwables take the one below.
	 */
	public static String getStackMsg(Exception e) {

		StringBuffer sb = new StringBuffer();
		StackTraceElement[] stackArray = e.getStackTrace();
		for (int i = 0; i < stackArray.length; i++) {
			StackTraceElement element = stackArray[i];
			sb.append(element.toString() + "\n");
		}
		return sb.toString();
	}

	public static String getStackMsg(Throwable e) {

		StringBuffer sb = new StringBuffer();
		StackTraceElement[] stackArray = e.getStackTrace();
		for (int i = 0; i < stackArray.length; i++) {
			StackTraceElement element = stackArray[i];
			sb.append(element.toString() + "\n");
		}
		return sb.toString();
	}

	public static String getMobileInfo() {
		StringBuffer stringBuffer = new StringBuffer();
		// Each field is a "key: value" line ending in CRLF, and the block ends with an extra blank
		// line.
		stringBuffer.append("app_version: ").append(MyApplication.getInstance().version).append("\r\n").append("device_type: ").append(MyApplication.getInstance().mobileType).append("\r\n")
				.append("device_id: ").append(MyApplication.getInstance().deviceid).append("\r\n").append("os_version: ").append(MyApplication.getInstance().osVersion).append("\r\n")
				.append("channel: ").append(MyApplication.getInstance().channelCode).append("\r\n").append("patient_pk: ").append(Patient.getPK()).append("\r\n").append("\r\n");
		return stringBuffer.toString();
	}

	/**
	 * Keeps the last run of exactly four digits or dots and prints each such run to standard
	 * output; "a 1234 b 56789" gives "1234", and no such run gives an empty string.
	 */
	public static String getDynamicPassword(String str) {
		Pattern continuousNumberPattern = Pattern.compile("[0-9\\.]+");
		Matcher m = continuousNumberPattern.matcher(str);
		String dynamicPassword = "";
		while (m.find()) {
			if (m.group().length() == 4) {
				System.out.print(m.group());
				dynamicPassword = m.group();
			}

		}
		return dynamicPassword;
	}

	public static String getTraceInfo() {
		StringBuffer sb = new StringBuffer();
		// stacks[0] is this method, so stacks[1] names its caller.
		StackTraceElement[] stacks = new Throwable().getStackTrace();
		int length = stacks.length;
		sb.append("class: ").append(stacks[1].getClassName()).append("; method: ").append(stacks[1].getMethodName()).append("; number: ").append(stacks[1].getLineNumber());
		return sb.toString();
	}

	/**
	 * Only the first match is coloured; the text is set even when the key is absent, and a null
	 * whole string leaves the view untouched.
	 */
	public static void highLight(TextView textView, String strWhole, String strKey) {
		if (null != strWhole) {
			int start = strWhole.trim().indexOf(strKey.trim());
			SpannableStringBuilder style = new SpannableStringBuilder(strWhole);
			if (start >= 0)
				style.setSpan(new ForegroundColorSpan(ResUtil.getResources().getColor(R.color.apple_green)), start, start + strKey.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			textView.setText(style);
		}
	}

	public static void highLightGray(TextView textView, String strWhole, String strKey) {
		if (null != strWhole) {
			int start = strWhole.trim().indexOf(strKey.trim());
			SpannableStringBuilder style = new SpannableStringBuilder(strWhole);
			if (start >= 0)
				style.setSpan(new ForegroundColorSpan(ResUtil.getResources().getColor(R.color.text_gray)), start, start + strKey.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			textView.setText(style);
		}
	}

	public static void highLight(TextView textView, String strWhole, ArrayList<String> strKeys) {
		// Unlike the single-key versions, blank text returns without setting the view; each key
		// colours its first match in red.
		if (StringUtil.isBlank(strWhole))
			return;
		SpannableStringBuilder style = new SpannableStringBuilder(strWhole);
		for (String strKey : strKeys) {
			int start = strWhole.trim().indexOf(strKey.trim());
			if (start >= 0)
				style.setSpan(new ForegroundColorSpan(ResUtil.getResources().getColor(R.color.text_red)), start, start + strKey.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		}
		textView.setText(style);

	}

	/**
	 * Blank input, null included, comes back as is; longer text keeps maxWidth - 1 characters plus
	 * three dots, so "abcdefg" at 5 becomes "abcd...".
	 */
	public static String maxLengthWithEllipsis(String str, int maxWidth) {
		if (StringUtil.isBlank(str)) {
			return str;
		}

		if (maxWidth < 4) {
			throw new IllegalArgumentException("Minimum abbreviation width is 4");
		}
		if (str.length() > maxWidth) {
			return str.substring(0, maxWidth - 1) + "...";
		}
		return str;
	}

	/**
	 * A name containing one of the listed regions returns just that region; otherwise a name
	 * containing either suffix character loses its last character, and blank input gives null.
	 */
	public static String formatProvince(String province) {
		if (StringUtil.isBlank(province)) {
			return null;
		} else {
			if (province.contains("西藏")) {
				return "西藏";
			}
			if (province.contains("新疆")) {
				return "新疆";
			}
			if (province.contains("内蒙古")) {
				return "内蒙古";
			}
			if (province.contains("广西")) {
				return "广西";
			}
			if (province.contains("宁夏")) {
				return "宁夏";
			}
			if (province.contains("澳门")) {
				return "澳门";
			}
			if (province.contains("香港")) {
				return "香港";
			}
			// 以下是省和市，直接剪裁
			if (province.contains("省")) {
				return province.substring(0, province.length() - 1);
			}
			if (province.contains("市")) {
				return province.substring(0, province.length() - 1);
			}
			return province;

		}
	}

	/**
	 * Only values above 9.5 lose a trailing .0: 10.0 gives "10", while 9.0 stays "9.0".
	 */
	public final static String formatSearchDoctorReview(double f) {
		String result = String.valueOf(f);
		if (f > 9.5 && result.endsWith(".0"))
			result = result.substring(0, result.length() - 2);
		return result;
	}

	public static String getLocationCity() {
		// A chosen city wins over the located one; with neither set the result is empty.
		if (StringUtil.isNotBlank(Preference.getString("tag_current_select_city"))) {
			return Preference.getString("tag_current_select_city");
		} else {
			return StringUtil.isNotBlank(Preference.getString("tag_current_location_city")) ? Preference.getString("tag_current_location_city") : "";
		}
	}

	/**
	 * Parses whatever follows the first ?, or the whole string when there is none. Each pair
	 * splits at its first =, pairs without one are skipped, later keys overwrite earlier ones and
	 * nothing is decoded; "x?a=1&b=2=3&c" gives a=1 and b=2=3.
	 */
	public static Map<String, String> getUrlToMap(String url) {

		if (url == null) {
			return null;
		}

		Map<String, String> map = new HashMap<String, String>();

		int wenhaoIndex = url.indexOf("?");
		url = url.substring(wenhaoIndex + 1);
		String[] pairs = url.split("&");

		for (int i = 0; i < pairs.length; i++) {
			String item = pairs[i];

			int index = item.indexOf("=");
			if (index < 0) {
				continue;
			}
			String key = item.substring(0, index);
			String val = item.substring(index + 1, item.length());
			map.put(key, val);
		}
		return map;
	}

	/**
	 * Each sorted k=v pair ends with &, and a fixed suffix follows the last one; each pair is also
	 * printed. Null params give an empty string.
	 */
	public static String map2String(Map<String, String> params) {
		String str = "";
		if (params != null) {
			Collection<String> keyset = params.keySet();
			List<String> list = new ArrayList<String>(keyset);
			Collections.sort(list);
			for (int i = 0; i < list.size(); i++) {
				System.out.println("key键---值: " + list.get(i) + "," + params.get(list.get(i)));
				str += list.get(i) + "=" + params.get(list.get(i)) + "&";
			}
			str += "YOUR_SIGNING_SECRET";
		}
		return str;

	}
	

	/**
	* 用正则表达式判断是否合法手机号
	* @param phoneNum 手机号
	* */
	public static boolean isPhoneNum(String phoneNum) {

		// The whole string must be 11 characters: 1, then one character from the bracketed class,
		// then nine digits.
		Pattern phonePattern = Pattern.compile("^([1][3,4,5,7,8])([0-9]{9})$");
		Matcher matcher = phonePattern.matcher(phoneNum);
		return matcher.matches();
	}
}
