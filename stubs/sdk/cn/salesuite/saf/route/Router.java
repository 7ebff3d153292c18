// Stand-in for the SAF framework's Router (no registry serves SAF). Own code written from the app's
// callers: the app only hands it the application context.
package cn.salesuite.saf.route;

import android.content.Context;

public class Router {

    private static final Router INSTANCE = new Router();

    private Context context;

    public static Router getInstance() {
        return INSTANCE;
    }

    public void setContext(Context context) {
        this.context = context;
    }
}
