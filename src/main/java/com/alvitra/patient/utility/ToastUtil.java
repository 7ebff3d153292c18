/*
 * Wraps Toast creation so a caller shows a short or long message in one call, either at the
 * default position or centred on screen. Overloads take either a context or the application
 * instance, and either literal text or a string resource id. The View variants inflate a custom
 * layout with an icon beside the text in place of the standard toast look.
 */
package com.alvitra.patient.utility;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.alvitra.patient.MyApplication;
import com.alvitra.patient.R;

public class ToastUtil {
    public static void showMidShort(Context context, String text) {
        // A null context ends the call silently, so a caller on a detached screen gets neither a
        // toast nor an exception.
        if (context == null) return;
        Toast toast = Toast.makeText(context, text, Toast.LENGTH_SHORT);
        // Centre gravity with zero x and y offsets puts the toast in the middle of the screen
        // rather than near the bottom.
        toast.setGravity(Gravity.CENTER,0,0);
        toast.show();
    }

    public static void showShort(Context context, String text) {
        if (context == null) return;
        Toast toast = Toast.makeText(context, text, Toast.LENGTH_SHORT);
        toast.show();
    }

    public static void showShort(Context context, int res) {
        if (context == null) return;
        Toast toast = Toast.makeText(context, res, Toast.LENGTH_SHORT);
        toast.show();
    }

    public static void showShort(int res) {
        // Uses the application instance as context, so code that holds no activity can still show
        // a message.
        Toast toast = Toast.makeText(MyApplication.getInstance(), res, Toast.LENGTH_SHORT);
        toast.show();
    }

    public static void showShort(String res) {
        // Text that StringUtil.isBlank rejects is dropped, so no empty toast appears.
        if (StringUtil.isBlank(res)) return;
        Toast toast = Toast.makeText(MyApplication.getInstance(), res, Toast.LENGTH_SHORT);
        toast.show();
    }

    public static void showLong(Context context, int res) {
        if (context == null) return;
        Toast toast = Toast.makeText(context, res, Toast.LENGTH_LONG);
        toast.show();
    }

    public static void showLong(Context context, String res) {
        if (context == null) return;
        Toast toast = Toast.makeText(context, res, Toast.LENGTH_LONG);
        toast.show();
    }

    public static void showMidLong(Context context, String res) {
        if (context == null) return;
        Toast toast = Toast.makeText(context, res, Toast.LENGTH_LONG);
        toast.setGravity(Gravity.CENTER,0,0);
        toast.show();
    }

    public static void showMidLong(String res) {
        // This overload has no caller context to fall back on, so it checks the application
        // instance instead.
        if (MyApplication.getInstance() == null) return;
        Toast toast = Toast.makeText(MyApplication.getInstance(), res, Toast.LENGTH_LONG);
        toast.setGravity(Gravity.CENTER,0,0);
        toast.show();
    }

    public static void showMatchViewWithType(String type) {

    }

    public static void showMidShortView(Context context, int drawable, String text) {
        if (context == null) return;
        // makeText supplies only the duration here; setView below replaces the standard layout, so
        // the visible text is the one set on textView.
        Toast toast =Toast.makeText(context, text, Toast.LENGTH_SHORT);

        LayoutInflater inflater = SystemServiceUtil.getLayoutInflater();
        // Inflated with a null parent because the toast hosts the view; the layout must contain
        // the image and textView ids used next.
        View view = inflater.inflate(R.layout.toast_view, null);
        ImageView image = (ImageView) view.findViewById(R.id.image);
        TextView textView = (TextView) view.findViewById(R.id.textView);
        image.setImageResource(drawable);
        textView.setText(text);

        toast.setGravity(Gravity.CENTER, 0,0);
        toast.setView(view);
        toast.show();
    }

    /**
     * Same as the text overload, except that res is a string resource id resolved by both makeText
     * and setText.
     */
    public static void showMidShortView(Context context, int drawable, int res) {
        if (context == null) return;
        Toast toast =Toast.makeText(context, res, Toast.LENGTH_SHORT);

        LayoutInflater inflater = SystemServiceUtil.getLayoutInflater();
        View view = inflater.inflate(R.layout.toast_view, null);
        ImageView image = (ImageView) view.findViewById(R.id.image);
        TextView textView = (TextView) view.findViewById(R.id.textView);
        image.setImageResource(drawable);
        textView.setText(res);

        toast.setGravity(Gravity.CENTER, 0,0);
        toast.setView(view);
        toast.show();
    }
}
