/*
 * Handles the psa push type, which is marked deprecated. executed posts an UpdateShoppingEvent,
 * and the notification opens MainActivity on tab id 3.
 */
package com.alvitra.patient.push;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.alvitra.patient.activity.MainActivity;
import com.alvitra.patient.domain.event.UpdateShoppingEvent;
import com.alvitra.patient.model.Notification;

import de.greenrobot.event.EventBus;

@Deprecated
public class PushPopularScienceArticle extends Push {

    @Override
    public void executed(Context context, Notification notification) {
        EventBus eventBus = EventBus.getDefault();
        eventBus.post(new UpdateShoppingEvent());
    }

    @Override
    public PendingIntent getContentIntent(Context context, Notification notification) {
        // Unlike the other handlers, this one uses a plain Intent with getActivity rather than a
        // restarted task. No back stack of extra screens is built, and no clear-task flag is set.
        Intent resultIntent = new Intent(context, MainActivity.class);
        resultIntent.putExtra("TAG_CURRENT_TAB_ID", 3);
        return PendingIntent.getActivity(
                context,
                0,
                resultIntent,
                PendingIntent.FLAG_CANCEL_CURRENT);
    }

}
