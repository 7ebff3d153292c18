/*
 * Reads the display width from the context's resources, not from any view's measured size.
 */
package com.alvitra.patient.util;

import android.content.Context;

public class ScreenUtil {

	/** Screen width in pixels. */
	public static int getScreenWidth(Context context) {
		return context.getResources().getDisplayMetrics().widthPixels;
	}
}
