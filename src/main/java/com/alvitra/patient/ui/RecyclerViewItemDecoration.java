/*
 * Gives every item the same offsets whatever its position, so the outer edges of the first and
 * last columns also get half a space, and the last row gets space below it.
 */
package com.alvitra.patient.ui;

import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * Keeps the given space, in pixels, between the items of a RecyclerView: half of it on each side
 * of an item and all of it below.
 */
public class RecyclerViewItemDecoration extends RecyclerView.ItemDecoration {

    private int mSpace;

    public RecyclerViewItemDecoration(int space) {
        mSpace = space;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        // Integer division: a space of 5 gives 2 on each side, so two neighbours end up 4 apart.
        outRect.left = mSpace / 2;
        outRect.right = mSpace / 2;
        outRect.bottom = mSpace;
    }
}
