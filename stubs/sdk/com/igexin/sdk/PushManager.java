// Stand-in for the Getui push SDK's PushManager (no registry serves Getui). Own code, a push
// stand-in: initialize starts the app's own push service and remembers its intent service; there
// is no push server, so no client id is ever assigned (getClientid gives null) and a push only
// arrives as the app's own receiver/service gets an intent.
package com.igexin.sdk;

import android.content.Context;
import android.content.Intent;

public class PushManager {

    private static final PushManager INSTANCE = new PushManager();

    private Class<?> intentService;

    public static PushManager getInstance() {
        return INSTANCE;
    }

    public void initialize(Context context, Class<?> pushService) {
        context.startService(new Intent(context, pushService));
    }

    public void registerPushIntentService(Context context, Class<?> intentServiceClass) {
        this.intentService = intentServiceClass;
    }

    /** Starts the registered intent service with the push's JSON in the extra "payload". */
    public void deliver(Context context, String payload) {
        context.startService(new Intent(context, intentService).putExtra("payload", payload));
    }

    public String getClientid(Context context) {
        return null;
    }
}
