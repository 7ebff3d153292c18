// Stand-in for the SAF framework's ToastUtil (no registry serves SAF). Own code written from the
// app's callers: shows a short or long toast of a string resource.
package cn.salesuite.saf.utils;

import android.content.Context;
import android.widget.Toast;

public class ToastUtil {

    public static void showShort(Context context, int resId) {
        Toast.makeText(context, resId, Toast.LENGTH_SHORT).show();
    }
}
