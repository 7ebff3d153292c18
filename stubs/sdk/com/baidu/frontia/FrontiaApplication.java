// Stand-in for Baidu Frontia's FrontiaApplication (no registry serves it). Own code, a service
// stand-in: initialising it sets up nothing, as there is no Baidu service behind it.
package com.baidu.frontia;

import android.content.Context;

public class FrontiaApplication {

    public static void initFrontiaApplication(Context context) {
    }
}
