/*
 * Each start handles at most one payload and then stops itself; nothing is kept between starts and
 * binding is refused.
 */
package com.alvitra.patient.receiver;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.alvitra.patient.manager.KKHNotificationManager;
import com.alvitra.patient.model.Notification;
import com.alvitra.patient.utility.MLog;

/**
 * Receives the pushes, registered with PushManager.registerPushIntentService. A push comes as an
 * intent whose "payload" extra is the push's JSON; it is handled on the main thread, by the Push of
 * its type, through KKHNotificationManager.
 */
public class GeTuiIntentService extends Service {

    public static final String EXTRA_PAYLOAD = "payload";

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent and a missing extra both give null, and then nothing is built.
        String payload = intent == null ? null : intent.getStringExtra(EXTRA_PAYLOAD);
        if (payload != null) {
            MLog.d("push payload: " + payload);
            KKHNotificationManager.getInstance().buildNotification(this, new Notification(payload));
        }
        // stopSelf(startId) stops only if no newer start has arrived, so a push delivered
        // meanwhile is still handled.
        stopSelf(startId);
        // If the process is killed, the service is not restarted without a new push.
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
