// Stand-in for the SAF framework's SAFUtil (no registry serves SAF). Own code written from the
// app's callers: hides the soft keyboard shown for a view.
package cn.salesuite.saf.utils;

import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

public class SAFUtil {

    public static void hideSoftInputFromWindow(Context context, View view) {
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null && view != null) {
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }
}
