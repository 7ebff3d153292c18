/*
 * Handles the rec push type with the same in-app refresh as PushMessage: it posts a list or detail
 * update event according to MyApplication's CURRENT_FRAGMENT_NAME. Unlike PushMessage,
 * getContentIntent ignores whether an activity is visible. It always returns a PendingIntent that
 * rebuilds MainActivity on tab id 3 with a chat screen on top.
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

public class PushMessageRecommend extends Push {

    @Override
    public void executed(Context context, Notification notification) {
        EventBus eventBus = EventBus.getDefault();
        // Nothing is posted when the current fragment name matches neither value.
        if ("CONVERSATION_LIST".equals(MyApplication.getInstance().CURRENT_FRAGMENT_NAME)) {
            eventBus.post(new UpdateConversationListEvent());
        }else if ("CONVERSATION_DETAIL_FRAGMENT".equals(MyApplication.getInstance().CURRENT_FRAGMENT_NAME)) {
            eventBus.post(new UpdateConversationDetailEvent());
        }
    }

    @Override
    public PendingIntent getContentIntent(Context context, Notification notification) {
        Intent mainActivityIntent = Intent.makeRestartActivityTask(new ComponentName(context, MainActivity.class));
        mainActivityIntent.putExtra("TAG_CURRENT_TAB_ID", 3);
        Intent messageActivityIntent  = null;
        // A blank chat id means ConversationDetailActivity with a CHAT_ID derived from the doctor
        // id; otherwise GroupChatActivity receives the chat id unchanged.
        if (StringUtil.isBlank(notification.getChatId())) {
            messageActivityIntent = new Intent(context, ConversationDetailActivity.class);
            messageActivityIntent.putExtra("CHAT_ID", Message.combinationDoctorType(notification.getDoctorId()));
        } else {
            messageActivityIntent = new Intent(context, GroupChatActivity.class);
            messageActivityIntent.putExtra("CHAT_ID", notification.getChatId());
        }
        // FLAG_CANCEL_CURRENT cancels any matching earlier PendingIntent, so a newer
        // notification's extras replace those of an older one.
        return PendingIntent.getActivities(context, 0, new Intent[] {
                mainActivityIntent, messageActivityIntent }, PendingIntent.FLAG_CANCEL_CURRENT);
    }

}
