/*
 * Draws the image through a circular clip centred in the view, then strokes the ring on top. The
 * image setters set a flag that picks between this path and plain ImageView drawing, and the
 * border setters repaint at once.
 */
package com.alvitra.patient.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * Round picture, such as an avatar, with an optional ring around it. An image set through
 * setImageResourceWithoutRound is shown as it is, square.
 */
public class RoundedImageView extends ImageView {

	/**
	 * False only from setImageResourceWithoutRound until the next image is set.
	 */
	private boolean mRound = true;
	private int mBorderWidth = 0;
	private int mBorderColor = 0xFFFFFFFF;
	private final Path mClipPath = new Path();
	private final Paint mBorderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public RoundedImageView(Context context) {
		super(context);
	}

	public RoundedImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public RoundedImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public void setBorderWidth(int width) {
		mBorderWidth = width;
		invalidate();
	}

	public void setBorderColor(int color) {
		mBorderColor = color;
		invalidate();
	}

	public void setImageResourceWithoutRound(int resId) {
		super.setImageResource(resId);
		// Set after the image, so the next draw shows it square; any later setImageResource or
		// setImageDrawable makes images round again.
		mRound = false;
	}

	@Override
	public void setImageResource(int resId) {
		mRound = true;
		super.setImageResource(resId);
	}

	@Override
	public void setImageDrawable(Drawable drawable) {
		mRound = true;
		super.setImageDrawable(drawable);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (!mRound) {
			super.onDraw(canvas);
			return;
		}
		float cx = getWidth() / 2f;
		float cy = getHeight() / 2f;
		// The circle fits the shorter side: in a 120 x 80 view it is centred at (60, 40) with
		// radius 40, so the sides are cut off.
		float radius = Math.min(cx, cy);
		canvas.save();
		mClipPath.reset();
		mClipPath.addCircle(cx, cy, radius, Path.Direction.CW);
		// restore drops the clip before the ring is drawn.
		canvas.clipPath(mClipPath);
		super.onDraw(canvas);
		canvas.restore();
		if (mBorderWidth > 0) {
			mBorderPaint.setStyle(Paint.Style.STROKE);
			mBorderPaint.setStrokeWidth(mBorderWidth);
			mBorderPaint.setColor(mBorderColor);
			// The stroke's centre line sits half a stroke inside the edge, so the ring stays
			// within the circle: with radius 40 and width 4 it is drawn at 38, spanning 36 to 40.
			canvas.drawCircle(cx, cy, radius - mBorderWidth / 2f, mBorderPaint);
		}
	}
}
