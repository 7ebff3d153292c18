/*
 * Adds nothing to YuanJiaoImageView: both constructors pass straight through, so it clips and
 * draws in the same way.
 */
package com.alvitra.patient.view;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The rounded-corner picture of the mall's banner cards: a YuanJiaoImageView.
 */
public class YuanJiaoImageView2 extends YuanJiaoImageView {

    public YuanJiaoImageView2(Context context) {
        super(context);
    }

    public YuanJiaoImageView2(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
