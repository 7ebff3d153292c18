/*
 * Handles the vcr push type. executed posts a VideoCancelRejectEvent that carries no data, and
 * getContentIntent always returns null, so no tap target is produced.
 */
package com.alvitra.patient.push;

import android.app.PendingIntent;
import android.content.Context;

import com.alvitra.patient.domain.event.VideoCancelRejectEvent;
import com.alvitra.patient.model.Notification;

import de.greenrobot.event.EventBus;

public class PushVideoCancelReject extends Push {

    @Override
    public void executed(Context context, Notification notification) {
        EventBus eventBus = EventBus.getDefault();
        eventBus.post(new VideoCancelRejectEvent());
    }

    @Override
    public PendingIntent getContentIntent(Context context, Notification notification) {
        return null;
    }

}
