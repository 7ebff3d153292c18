/*
 * Thin static wrappers over android.util.Log that stamp every message with the one fixed tag GAD
 * and return Log's own result; isLoggable alone checks the tag the caller passes rather than that
 * fixed one.
 */
package com.alvitra.patient.utility;

import android.util.Log;

public class MLog {
	static final String TAG = "GAD";

	public static int v(String msg) {
		return Log.v(TAG, msg);
	}

	public static int d(String msg) {
		return Log.d(TAG, msg);
	}

	public static int i(String msg) {
		return Log.i(TAG, msg);
	}

	public static int e(String msg) {
		return Log.e(TAG, msg);
	}

	public static int e(Exception e) {
		// Some exceptions carry no message, so toString is logged instead to keep at least the
		// class name.
		return Log.e(TAG, e.getMessage() == null ? e.toString() : e.getMessage());
	}

	public static int w(String msg) {
		return Log.w(TAG, msg);
	}

	public static int wtf(String msg) {
		return Log.wtf(TAG, msg);
	}

	public static boolean isLoggable(String tag, int level) {
		return Log.isLoggable(tag, level);
	}

	public static String getStrackTraceString(Throwable tr) {
		return Log.getStackTraceString(tr);
	}

	public static int println(String msg) {
		return Log.println(0, TAG, msg);
	}

}
