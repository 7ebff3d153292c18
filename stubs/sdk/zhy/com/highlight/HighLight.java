// Stand-in for the zhy highlight guide library's HighLight (no registry serves it). Own code
// written from the app's callers: over the anchor view it lays a dimmed overlay with a clear hole
// over each highlighted view and the guide layout placed where the position callback says; a tap
// on the overlay removes it and tells the dismiss callback.
package zhy.com.highlight;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

public class HighLight {

    public interface OnPosCallback {
        void getPos(float rightMargin, float bottomMargin, RectF rectF, MarginInfo marginInfo);
    }

    public interface OnDismissCallBack {
        void onCallBack();
    }

    /** Where the guide layout goes, in pixels from the anchor's top left corner. */
    public static class MarginInfo {
        public float leftMargin;
        public float topMargin;
    }

    private static class Item {
        int viewId;
        int layoutId;
        OnPosCallback callback;
    }

    private final Context context;
    private View anchor;
    private final List<Item> items = new ArrayList<Item>();
    private OnDismissCallBack dismissCallBack;

    public HighLight(Context context) {
        this.context = context;
    }

    public HighLight anchor(View anchor) {
        this.anchor = anchor;
        return this;
    }

    public HighLight addHighLight(int viewId, int decorLayoutId, OnPosCallback callback) {
        Item item = new Item();
        item.viewId = viewId;
        item.layoutId = decorLayoutId;
        item.callback = callback;
        items.add(item);
        return this;
    }

    public HighLight addDismissCallBack(OnDismissCallBack callBack) {
        this.dismissCallBack = callBack;
        return this;
    }

    public void show() {
        // Positions are only known once the anchor is laid out.
        anchor.post(new Runnable() {
            @Override
            public void run() {
                attach();
            }
        });
    }

    private void attach() {
        final ViewGroup parent = (ViewGroup) anchor;
        final Overlay overlay = new Overlay(context);
        int[] origin = new int[2];
        anchor.getLocationInWindow(origin);
        for (Item item : items) {
            View target = anchor.findViewById(item.viewId);
            if (target == null) continue;
            int[] loc = new int[2];
            target.getLocationInWindow(loc);
            RectF rect = new RectF(loc[0] - origin[0], loc[1] - origin[1],
                    loc[0] - origin[0] + target.getWidth(), loc[1] - origin[1] + target.getHeight());
            overlay.holes.add(rect);
            MarginInfo margin = new MarginInfo();
            if (item.callback != null) {
                item.callback.getPos(anchor.getWidth() - rect.right, anchor.getHeight() - rect.bottom, rect, margin);
            }
            View guide = LayoutInflater.from(context).inflate(item.layoutId, overlay, false);
            FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                    guide.getLayoutParams() == null ? ViewGroup.LayoutParams.WRAP_CONTENT : guide.getLayoutParams().width,
                    guide.getLayoutParams() == null ? ViewGroup.LayoutParams.WRAP_CONTENT : guide.getLayoutParams().height);
            // Only leftMargin and topMargin place the guide, and this stub's MarginInfo has no
            // right or bottom margin, unlike zhy's.
            lp.leftMargin = (int) margin.leftMargin;
            lp.topMargin = (int) margin.topMargin;
            overlay.addView(guide, lp);
        }
        overlay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                parent.removeView(overlay);
                if (dismissCallBack != null) {
                    dismissCallBack.onCallBack();
                }
            }
        });
        parent.addView(overlay, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
    }

    private static class Overlay extends FrameLayout {
        final List<RectF> holes = new ArrayList<RectF>();
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

        Overlay(Context context) {
            super(context);
            setWillNotDraw(false);
            paint.setColor(Color.argb(0xB0, 0, 0, 0));
        }

        @Override
        protected void onDraw(Canvas canvas) {
            Path path = new Path();
            path.setFillType(Path.FillType.EVEN_ODD);
            path.addRect(0, 0, getWidth(), getHeight(), Path.Direction.CW);
            for (RectF hole : holes) {
                path.addRect(hole, Path.Direction.CW);
            }
            canvas.drawPath(path, paint);
        }
    }
}
