/*
 * Debounces taps with one process-wide timestamp, so every screen shares the same 500 ms window.
 */
package com.alvitra.patient.utility;

public class CommonUtils {
	private static final long FAST_CLICK_INTERVAL = 500;
	/**
	 * Starts at 0, so the first tap is always let through; it is written only when a tap passes.
	 */
	private static long lastClickTime;

	/**
	 * True for a tap that comes within 500 ms of the last tap let through; such a tap does not
	 * restart the interval.
	 */
	public static synchronized boolean isFastDoubleClick() {
		long now = System.currentTimeMillis();
		if (now - lastClickTime < FAST_CLICK_INTERVAL) {
			return true;
		}
		lastClickTime = now;
		return false;
	}
}
