/*
 * Handles the otc push type. executed posts an UpdateMutualHelpFragmentEvent built with false, and
 * no other data. Tapping the notification rebuilds MainActivity on tab id 3 with
 * OrganizationRelatedTemplateActivity above it.
 */
package com.alvitra.patient.push;

import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import com.alvitra.patient.activity.MainActivity;
import com.alvitra.patient.activity.OrganizationRelatedTemplateActivity;
import com.alvitra.patient.domain.event.UpdateMutualHelpFragmentEvent;
import com.alvitra.patient.model.Notification;

import de.greenrobot.event.EventBus;

public class PushOrganizationTemplateComment extends Push {

    @Override
    public void executed(Context context, Notification notification) {
        EventBus eventBus = EventBus.getDefault();
        // The false argument is fixed; it is not taken from the notification.
        eventBus.post(new UpdateMutualHelpFragmentEvent(false));
    }

    @Override
    public PendingIntent getContentIntent(Context context, Notification notification) {
        Intent mainActivityIntent = Intent.makeRestartActivityTask(new ComponentName(context, MainActivity.class));
        mainActivityIntent.putExtra("TAG_CURRENT_TAB_ID", 3);
        Intent intentTemplateActivity = new Intent(context, OrganizationRelatedTemplateActivity.class);
        // The arg_type extra is the fixed string post_message_type; no value from the notification
        // reaches the template screen.
        intentTemplateActivity.putExtra("arg_type", "post_message_type");
        return PendingIntent.getActivities(context, 0, new Intent[] { mainActivityIntent, intentTemplateActivity },
                PendingIntent.FLAG_CANCEL_CURRENT);
    }

}
