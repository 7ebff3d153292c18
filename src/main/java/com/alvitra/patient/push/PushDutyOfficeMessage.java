/*
 * Handles the dom push type. executed posts three EventBus events, one per area: the duty-room
 * conversation identified by the notification's pk, the question list and the conversation list.
 * The tap intent rebuilds a stack with MainActivity on tab id 3 and
 * DutyroomHistoryQuestionActivity on top.
 */
package com.alvitra.patient.push;

import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import com.alvitra.patient.activity.DutyroomHistoryQuestionActivity;
import com.alvitra.patient.activity.MainActivity;
import com.alvitra.patient.domain.event.UpdateConversationListEvent;
import com.alvitra.patient.domain.event.UpdateDutyroomConversationEvent;
import com.alvitra.patient.domain.event.UpdateQuestionsEvent;
import com.alvitra.patient.model.Notification;

import de.greenrobot.event.EventBus;

public class PushDutyOfficeMessage extends Push {

    @Override
    public void executed(Context context, Notification notification) {
        EventBus eventBus = EventBus.getDefault();
        // Only the duty-room event carries data, the notification's pk; the other two events are
        // posted empty.
        eventBus.post(new UpdateDutyroomConversationEvent(notification.getPk()));
        eventBus.post(new UpdateQuestionsEvent());
        eventBus.post(new UpdateConversationListEvent());
    }

    @Override
    public PendingIntent getContentIntent(Context context, Notification notification) {
        Intent mainActivityIntent = Intent.makeRestartActivityTask(new ComponentName(context, MainActivity.class));
        mainActivityIntent.putExtra("TAG_CURRENT_TAB_ID", 3);
        // DutyroomHistoryQuestionActivity gets no extras, so it opens without any identifier from
        // the notification.
        Intent dutyroomActivityIntent = new Intent(context, DutyroomHistoryQuestionActivity.class);
        return PendingIntent.getActivities(context, 0, new Intent[] { mainActivityIntent, dutyroomActivityIntent },
                PendingIntent.FLAG_CANCEL_CURRENT);
    }

}
