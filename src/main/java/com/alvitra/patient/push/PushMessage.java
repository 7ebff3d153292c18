/*
 * Handles the m push type for chat messages. executed asks only the fragment named in
 * MyApplication's CURRENT_FRAGMENT_NAME to refresh, by posting either a list or a detail update
 * event. getContentIntent returns null while MyApplication reports an activity visible. Otherwise
 * it rebuilds a stack of MainActivity on tab id 3, topped by the matching chat screen.
 */
package com.alvitra.patient.push;

import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import com.alvitra.patient.MyApplication;
import com.alvitra.patient.activity.ConversationDetailActivity;
import com.alvitra.patient.activity.GroupChatActivity;
import com.alvitra.patient.activity.MainActivity;
import com.alvitra.patient.domain.event.UpdateConversationDetailEvent;
import com.alvitra.patient.domain.event.UpdateConversationListEvent;
import com.alvitra.patient.greenDao.Message;
import com.alvitra.patient.model.Notification;
import com.alvitra.patient.utility.StringUtil;

import de.greenrobot.event.EventBus;

public class PushMessage extends Push {

    @Override
    public void executed(Context context, Notification notification) {
        EventBus eventBus = EventBus.getDefault();
        // Only the two fragment names are checked; any other value, including null, posts nothing.
        if ("CONVERSATION_LIST".equals(MyApplication.getInstance().CURRENT_FRAGMENT_NAME)) {
            eventBus.post(new UpdateConversationListEvent());
        }else if ("CONVERSATION_DETAIL_FRAGMENT".equals(MyApplication.getInstance().CURRENT_FRAGMENT_NAME)) {
            eventBus.post(new UpdateConversationDetailEvent());
        }
    }

    @Override
    public PendingIntent getContentIntent(Context context, Notification notification) {
        PendingIntent contentIntent = null;
        // This branch leaves contentIntent null, so no PendingIntent is produced while an activity
        // is visible.
        if (MyApplication.isActivityVisible()) {
            //no need to navigate if activity is visible
        } else {
            Intent mainActivityIntent = Intent.makeRestartActivityTask(new ComponentName(context, MainActivity.class));
            mainActivityIntent.putExtra("TAG_CURRENT_TAB_ID", 3);
            Intent messageActivityIntent  = null;
            // A blank chat id selects the one-to-one screen, whose CHAT_ID is built from the
            // doctor id by Message.combinationDoctorType. Any other chat id opens
            // GroupChatActivity with that id as is.
            if (StringUtil.isBlank(notification.getChatId())) {
                messageActivityIntent = new Intent(context, ConversationDetailActivity.class);
                messageActivityIntent.putExtra("CHAT_ID", Message.combinationDoctorType(notification.getDoctorId()));
            } else {
                messageActivityIntent = new Intent(context, GroupChatActivity.class);
                messageActivityIntent.putExtra("CHAT_ID", notification.getChatId());
            }
            contentIntent   = PendingIntent.getActivities(context, 0, new Intent[] {
                    mainActivityIntent, messageActivityIntent }, PendingIntent.FLAG_CANCEL_CURRENT);
        }
        return contentIntent;
    }

}
