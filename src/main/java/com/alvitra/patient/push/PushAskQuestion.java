/*
 * Handles the ask push type. Tapping its notification restarts the task with MainActivity alone,
 * carrying tab id 3.
 */
package com.alvitra.patient.push;

import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import com.alvitra.patient.activity.MainActivity;
import com.alvitra.patient.model.Notification;

import de.greenrobot.event.EventBus;

public class PushAskQuestion extends Push {

    @Override
    public void executed(Context context, Notification notification) {
        EventBus eventBus = EventBus.getDefault();
    }

    @Override
    public PendingIntent getContentIntent(Context context, Notification notification) {
        // makeRestartActivityTask sets FLAG_ACTIVITY_NEW_TASK and FLAG_ACTIVITY_CLEAR_TASK, so the
        // task's existing activities are cleared before MainActivity starts.
        Intent mainActivityIntent = Intent.makeRestartActivityTask(new ComponentName(context, MainActivity.class));
        mainActivityIntent.putExtra("TAG_CURRENT_TAB_ID", 3);
        return PendingIntent.getActivities(context, 0, new Intent[] { mainActivityIntent }, PendingIntent.FLAG_CANCEL_CURRENT);
    }

}
