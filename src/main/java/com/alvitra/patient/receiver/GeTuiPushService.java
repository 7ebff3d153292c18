/*
 * Does no work of its own: START_STICKY asks the system to restart it after a kill, and binding is
 * refused.
 */
package com.alvitra.patient.receiver;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * The service the push SDK runs in, started by PushManager.initialize. It keeps running; the pushes
 * themselves are handled by GeTuiIntentService.
 */
public class GeTuiPushService extends Service {

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
