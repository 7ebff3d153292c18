/*
 * Dims a ViewGroup and cuts holes around the chosen views. addHighLight and addDismissCallBack
 * only record requests. show then measures each view against the anchor, asks its OnPosCallback
 * for margins, inflates the guide layout into a full-size overlay and adds the overlay to the
 * anchor. Because positions are read once inside show, anchor must be set and the views laid out
 * before show is called. The holes do not follow later layout changes.
 */
package com.alvitra.patient.view.highlight;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Region;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * Guide overlay: dims the anchor (a ViewGroup, usually the window's decor view), leaves the
 * highlighted views clear, and places each one's guide layout where its OnPosCallback says. A tap
 * removes the overlay and calls the dismiss callbacks.
 */
public class HighLight {

    /**
     * Filled by an OnPosCallback; show copies each field as an int into the guide's FrameLayout
     * margins.
     */
    public static class MarginInfo {
        public float topMargin;
        public float leftMargin;
        public float rightMargin;
        public float bottomMargin;
    }

    public interface OnPosCallback {
        /**
         * rightMargin and bottomMargin are the distances from the highlighted view to the anchor's
         * right and bottom edges; rectF is the view in the anchor. Fill marginInfo to place the
         * guide layout.
         */
        void getPos(float rightMargin, float bottomMargin, RectF rectF, MarginInfo marginInfo);
    }

    public interface OnDismissCallBack {
        void onCallBack();
    }

    /**
     * One recorded request: the view to uncover, the guide layout to inflate and the callback that
     * places it.
     */
    static class ViewPosInfo {
        int viewId;
        int layoutId;
        OnPosCallback onPosCallback;
    }

    private Context mContext;
    private View mAnchor;
    private List<ViewPosInfo> mViewRects = new ArrayList<ViewPosInfo>();
    private List<OnDismissCallBack> mDismissCallBacks = new ArrayList<OnDismissCallBack>();

    public HighLight(Context context) {
        mContext = context;
    }

    public HighLight anchor(View anchor) {
        mAnchor = anchor;
        return this;
    }

    public HighLight addHighLight(int viewId, int decorLayoutId, OnPosCallback onPosCallback) {
        ViewPosInfo info = new ViewPosInfo();
        info.viewId = viewId;
        info.layoutId = decorLayoutId;
        info.onPosCallback = onPosCallback;
        mViewRects.add(info);
        return this;
    }

    public HighLight addDismissCallBack(OnDismissCallBack callBack) {
        mDismissCallBacks.add(callBack);
        return this;
    }

    public void show() {
        // The cast means the anchor must be a ViewGroup; show also needs anchor to have been
        // called first.
        final ViewGroup anchor = (ViewGroup) mAnchor;
        // Shared with the overlay's dispatchDraw; the loop below fills it before the overlay is
        // added and drawn.
        final List<RectF> rects = new ArrayList<RectF>();
        final FrameLayout overlay = new FrameLayout(mContext) {
            final Paint paint = new Paint();

            @Override
            protected void dispatchDraw(Canvas canvas) {
                // Dims everything outside the highlighted views.
                paint.setColor(0xCC000000);
                float w = getWidth();
                float h = getHeight();
                canvas.save();
                for (RectF r : rects) {
                    // DIFFERENCE removes each rect from the clip, so the dimming rectangle below
                    // skips every highlighted view.
                    canvas.clipRect(r, Region.Op.DIFFERENCE);
                }
                canvas.drawRect(0, 0, w, h, paint);
                canvas.restore();
                // The children are drawn after the dimming, so the guide layouts appear on top of
                // it at full strength.
                super.dispatchDraw(canvas);
            }
        };
        overlay.setWillNotDraw(false);
        int[] anchorLocation = new int[2];
        // Both locations are in window coordinates, so subtracting the anchor's puts each rect in
        // the anchor's own space. A view at (100, 300) under an anchor at (0, 75) gets a top of
        // 225.
        anchor.getLocationInWindow(anchorLocation);
        for (ViewPosInfo info : mViewRects) {
            View view = anchor.findViewById(info.viewId);
            // An id not found under the anchor is skipped, which leaves neither a hole nor a guide
            // for it.
            if (view == null) {
                continue;
            }
            int[] location = new int[2];
            view.getLocationInWindow(location);
            RectF rect = new RectF(location[0] - anchorLocation[0], location[1] - anchorLocation[1],
                    location[0] - anchorLocation[0] + view.getWidth(), location[1] - anchorLocation[1] + view.getHeight());
            rects.add(rect);
            MarginInfo marginInfo = new MarginInfo();
            // The distances to the far edges: with an anchor 1080 wide and rect.right at 900,
            // rightMargin is 180.
            info.onPosCallback.getPos(anchor.getWidth() - rect.right, anchor.getHeight() - rect.bottom, rect, marginInfo);
            // overlay is passed as the parent only for inflation; the view is attached below with
            // its own params.
            View guide = LayoutInflater.from(mContext).inflate(info.layoutId, overlay, false);
            FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            lp.leftMargin = (int) marginInfo.leftMargin;
            lp.topMargin = (int) marginInfo.topMargin;
            lp.rightMargin = (int) marginInfo.rightMargin;
            lp.bottomMargin = (int) marginInfo.bottomMargin;
            // A non-zero right margin pins the guide to the right edge, otherwise it is pinned to
            // the left, and bottom or top is chosen the same way. A callback that sets both left
            // and right margins therefore gets right gravity.
            lp.gravity = (marginInfo.rightMargin != 0 ? Gravity.RIGHT : Gravity.LEFT)
                    | (marginInfo.bottomMargin != 0 ? Gravity.BOTTOM : Gravity.TOP);
            overlay.addView(guide, lp);
        }
        // The click listener makes the overlay clickable, so it takes every tap while shown. A tap
        // removes it and runs the dismiss callbacks in the order they were added.
        overlay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                anchor.removeView(overlay);
                for (OnDismissCallBack callBack : mDismissCallBacks) {
                    callBack.onCallBack();
                }
            }
        });
        // Added last and at full size, so it covers the anchor's other children.
        anchor.addView(overlay, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }
}
