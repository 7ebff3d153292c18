/*
 * Draws a progress ring. init gives the rim and the bar the same stroke width, and setProgress
 * stores the sweep in degrees and asks for a redraw. onDraw then fits the largest square inside
 * the padding and draws the full rim, with the bar on top of it starting from the top.
 */
package com.alvitra.patient.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.alvitra.patient.R;

/**
 * A ring that fills clockwise from the top. The progress is an angle in degrees: 360 is a full
 * ring, and larger values draw a full ring too.
 */
public class ProgressWheel extends View {
    private final Paint mRimPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mBarPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF mBounds = new RectF();
    private int mProgress = 0;

    public ProgressWheel(Context context) {
        super(context);
        init();
    }

    public ProgressWheel(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public ProgressWheel(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        // 12dp in pixels, so density 2 gives a 24px stroke; both paints use it so the bar lies
        // exactly over the rim.
        float width = 12 * getResources().getDisplayMetrics().density;
        mRimPaint.setStyle(Paint.Style.STROKE);
        mRimPaint.setStrokeWidth(width);
        mRimPaint.setColor(getResources().getColor(R.color.gray_ed));
        mBarPaint.setStyle(Paint.Style.STROKE);
        mBarPaint.setStrokeWidth(width);
        // A round cap makes each end of the bar stick out past its sweep by half the stroke width.
        mBarPaint.setStrokeCap(Paint.Cap.ROUND);
        mBarPaint.setColor(getResources().getColor(R.color.apple_green));
    }

    public void setProgress(int progress) {
        mProgress = progress;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // A stroke is centred on its path, so insetting by half the width keeps the whole ring
        // inside the square; a 24px stroke gives an inset of 12.
        float inset = mRimPaint.getStrokeWidth() / 2;
        // The ring is a circle, so it takes the smaller side of the padded area: 200 by 120 gives
        // 120.
        float size = Math.min(getWidth() - getPaddingLeft() - getPaddingRight(),
                getHeight() - getPaddingTop() - getPaddingBottom());
        // Centres the square in the leftover room; with 200 wide and size 120, left is paddingLeft
        // plus 40.
        float left = getPaddingLeft() + (getWidth() - getPaddingLeft() - getPaddingRight() - size) / 2;
        float top = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom() - size) / 2;
        mBounds.set(left + inset, top + inset, left + size - inset, top + size - inset);
        canvas.drawArc(mBounds, 0, 360, false, mRimPaint);
        // Angles run clockwise from three o'clock, so -90 starts the bar at the top.
        canvas.drawArc(mBounds, -90, Math.min(mProgress, 360), false, mBarPaint);
    }
}
