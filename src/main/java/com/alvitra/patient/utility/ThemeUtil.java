/*
 * Keeps one shared typeface, the platform default, and sets it on text views through
 * getDefaultFont.
 */
package com.alvitra.patient.utility;

import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

public class ThemeUtil {
/**
 * Read once when the class loads, so every setSystemTypeface call reuses this same instance.
 */
static final Typeface mDefaultFont = Typeface.DEFAULT;

public static void applyTheme(ViewGroup vg) {
}

    public static void applyTheme(View view) {
}

    public static void setSystemTypeface(TextView textView)
    {
        textView.setTypeface(getDefaultFont());
    }

    public static Typeface getDefaultFont()
    {
        return mDefaultFont;
    }

}
