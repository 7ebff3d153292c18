/*
 * Handles the vcn push type for an incoming video call. When MyApplication reports an activity
 * visible, executed opens ChannelActivity straight away and getContentIntent returns null.
 * Otherwise executed does nothing, and the tap intent builds a three-screen stack: MainActivity on
 * tab id 3, the doctor's conversation, and ChannelActivity on top. Both paths pass the same
 * CHAT_ID, built from the doctor id, and the call pk as CALL_ID.
 */
package com.alvitra.patient.push;

import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import com.alvitra.patient.MyApplication;
import com.alvitra.patient.activity.ChannelActivity;
import com.alvitra.patient.activity.ConversationDetailActivity;
import com.alvitra.patient.activity.MainActivity;
import com.alvitra.patient.greenDao.Message;
import com.alvitra.patient.model.Notification;

public class PushVideoCallNew extends Push {

    @Override
    public void executed(Context context, Notification notification) {
        if (MyApplication.isActivityVisible()) {
            Intent intentChannelActivity = new Intent(context, ChannelActivity.class);
            // FLAG_ACTIVITY_NEW_TASK is required to start an activity from a Context that is not
            // an Activity.
            intentChannelActivity.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intentChannelActivity.putExtra("CHAT_ID", Message.combinationDoctorType(notification.getDoctorId()));
            intentChannelActivity.putExtra("CALL_ID", notification.getCallPk());
            context.startActivity(intentChannelActivity);
        }
    }

    @Override
    public PendingIntent getContentIntent(Context context, Notification notification) {
        PendingIntent contentIntent = null;
        if (MyApplication.isActivityVisible()) {
            //no need to navigate if activity is visible
        } else {
            Intent mainActivityIntent = Intent.makeRestartActivityTask(new ComponentName(context, MainActivity.class));
            mainActivityIntent.putExtra("TAG_CURRENT_TAB_ID", 3);
            Intent messageActivityIntent = new Intent(context, ConversationDetailActivity.class);
            messageActivityIntent.putExtra("CHAT_ID", Message.combinationDoctorType(notification.getDoctorId()));
            Intent intentChannelActivity = new Intent(context, ChannelActivity.class);
            intentChannelActivity.putExtra("CHAT_ID", Message.combinationDoctorType(notification.getDoctorId()));
            intentChannelActivity.putExtra("CALL_ID", notification.getCallPk());
            // Array order sets the back stack, so Back from ChannelActivity returns to the
            // conversation and then to MainActivity.
            contentIntent = PendingIntent.getActivities(context, 0, new Intent[] {
                    mainActivityIntent, messageActivityIntent, intentChannelActivity }, PendingIntent.FLAG_CANCEL_CURRENT);
        }
        return contentIntent;
    }

}
