/*
 * Reads the display density at each call, so results follow the current configuration. The
 * one-argument overloads take their Context from MyApplication, so they work without an Activity.
 * getLines estimates the line count by dividing measured text width by the room left on the
 * screen.
 */
package com.alvitra.patient.utility;

import android.content.Context;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextPaint;
import android.text.style.ForegroundColorSpan;
import android.util.TypedValue;
import android.widget.TextView;

import com.alvitra.patient.MyApplication;

/**
 * Conversions between dp and px, and text measuring against the screen width.
 */
public class DisplayUtil {

	public static int dip2px(float dpValue) {
		return dip2px(MyApplication.getInstance(), dpValue);
	}

	public static int dip2px(Context context, float dpValue) {
		float density = context.getResources().getDisplayMetrics().density;
		// Adding 0.5 before the cast rounds a positive result to the nearest pixel: 10.3 dp at
		// density 3.0 gives 30.9 + 0.5 = 31.4, so 31.
		return (int) (dpValue * density + 0.5f);
	}

	public static int px2dip(float pxValue) {
		return px2dip(MyApplication.getInstance(), pxValue);
	}

	public static int px2dip(Context context, float pxValue) {
		float density = context.getResources().getDisplayMetrics().density;
		// Same rounding the other way: 46 px at density 3.0 gives 15.33 + 0.5, so 15 dp.
		return (int) (pxValue / density + 0.5f);
	}

	/**
	 * How many lines text of textSizeSp takes across the screen width less horizontalMarginDp.
	 * Each line break starts a new line. For example, text twice as wide as the room gives 2.
	 */
	public static int getLines(int textSizeSp, String text, int horizontalMarginDp) {
		if (StringUtil.isBlank(text)) {
			return 0;
		}
		TextPaint paint = new TextPaint();
		paint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, textSizeSp,
				MyApplication.getInstance().getResources().getDisplayMetrics()));
		// room is the screen width in pixels less the margin; a margin wider than the screen makes
		// it zero or negative, and each paragraph then counts as one line instead of being divided
		// by it.
		int room = SystemServiceUtil.getWidth() - dip2px(horizontalMarginDp);
		int lines = 0;
		// The limit -1 keeps trailing empty strings, so "a\n" is two paragraphs and gives at least
		// two lines.
		for (String paragraph : text.split("\n", -1)) {
			float width = paint.measureText(paragraph);
			// An empty paragraph still counts as one line; otherwise the width is rounded up, so
			// 2300 px over a room of 1000 px gives 3.
			lines += room <= 0 ? 1 : Math.max(1, (int) Math.ceil(width / room));
		}
		return lines;
	}

	/**
	 * Shows content in textView with the characters from start to end in the colour colorRes.
	 */
	public static void setColorOfTextInTextView(TextView textView, String content, int start, int end, int colorRes) {
		SpannableStringBuilder style = new SpannableStringBuilder(content);
		// start and end index into content, end exclusive; indexes outside the text make setSpan
		// throw.
		style.setSpan(new ForegroundColorSpan(ResUtil.getResources().getColor(colorRes)), start, end,
				Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		textView.setText(style);
	}
}
