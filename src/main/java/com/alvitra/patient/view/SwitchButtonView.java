/*
 * Draws a pill-shaped on/off switch with a round thumb. A tap goes through setChecked, which
 * stores the state and redraws, and only then tells the listener. Callers that use setChecked
 * directly change the look without notifying anyone. onMeasure asks for 52 by 30 dp unless the
 * parent sets the size.
 */
package com.alvitra.patient.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * On/off switch: a tap flips it and tells the OnChangeListener. setChecked changes it silently.
 */
public class SwitchButtonView extends View {

    /**
     * Track colour while checked; COLOR_OFF is used otherwise. The thumb is always drawn in opaque
     * white.
     */
    private static final int COLOR_ON = 0xFF55DB00;
    private static final int COLOR_OFF = 0xFFCCCCCC;

    private boolean mChecked = false;
    private OnChangeListener mListener;
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF mRect = new RectF();

    public interface OnChangeListener {
        public void onChange(SwitchButtonView sb, boolean state);
    }

    public SwitchButtonView(Context context) {
        super(context);
        init();
    }

    public SwitchButtonView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        setClickable(true);
        // Flips through setChecked so the redraw happens before the listener sees the new state.
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                setChecked(!mChecked);
                if (mListener != null) {
                    mListener.onChange(SwitchButtonView.this, mChecked);
                }
            }
        });
    }

    public void setChecked(boolean checked) {
        mChecked = checked;
        invalidate();
    }

    public void setOnChangeListener(OnChangeListener listener) {
        mListener = listener;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        float density = getResources().getDisplayMetrics().density;
        // resolveSize keeps an exact size from the parent, caps the default under an at-most limit
        // and otherwise uses the default; density 2 asks for 104 by 60 px.
        setMeasuredDimension(resolveSize((int) (52 * density), widthMeasureSpec), resolveSize((int) (30 * density), heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float h = getHeight();
        float w = getWidth();
        mRect.set(0, 0, w, h);
        mPaint.setColor(mChecked ? COLOR_ON : COLOR_OFF);
        // A corner radius of half the height turns both ends into semicircles.
        canvas.drawRoundRect(mRect, h / 2, h / 2, mPaint);
        mPaint.setColor(0xFFFFFFFF);
        // Two pixels less than half the height, so a thin edge of the track shows around the
        // thumb.
        float radius = h / 2 - 2;
        // The thumb's centre sits half a height in from the right end when checked and from the
        // left end when not, so it fills that rounded end.
        canvas.drawCircle(mChecked ? w - h / 2 : h / 2, h / 2, radius, mPaint);
    }
}
