/*
 * Adds no behaviour to TextView: the three constructors pass straight through, so text is laid out
 * and drawn as in a plain TextView.
 */
package com.alvitra.patient.view.spantext;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * Text of a chat bubble that may hold http links; the screen finds and opens them through
 * HttpTextUtils.
 */
public class HttpTextView extends TextView {

    public HttpTextView(Context context) {
        super(context);
    }

    public HttpTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public HttpTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
}
