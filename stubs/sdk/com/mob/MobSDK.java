// Stand-in for the Mob (ShareSDK) MobSDK entry point (no registry serves it). Own code written from
// the app's callers: keeps the context and app key; there is no share service behind it.
package com.mob;

import android.content.Context;

public class MobSDK {

    private static Context context;
    private static String appKey;

    public static void init(Context ctx, String key) {
        context = ctx == null ? null : ctx.getApplicationContext();
        appKey = key;
    }
}
