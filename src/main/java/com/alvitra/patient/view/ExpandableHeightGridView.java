/*
 * GridView that lays out every row at full height, so a surrounding ScrollView does the scrolling
 * instead of the grid.
 */
package com.alvitra.patient.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.GridView;

/**
 * GridView that is as tall as all its rows, for use inside a scrolling page.
 */
public class ExpandableHeightGridView extends GridView {

    public ExpandableHeightGridView(Context context) {
        super(context);
    }

    public ExpandableHeightGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ExpandableHeightGridView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The largest size an AT_MOST spec can carry, so every row is measured.
        int expandSpec = MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST);
        // Inside a ScrollView the parent passes an UNSPECIFIED height, for which GridView measures
        // only about one row; the AT_MOST spec makes it add up all rows. Width passes through
        // unchanged, and since every row is laid out, the cost grows with the item count.
        super.onMeasure(widthMeasureSpec, expandSpec);
    }
}
