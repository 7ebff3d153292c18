/*
 * Handles the n push type for system notices. executed posts GetNewNoticeEvent and then
 * UpdateNoticeEvent. Tapping the notification rebuilds MainActivity on tab id 3 with
 * MyNoticeActivity on top.
 */
package com.alvitra.patient.push;

import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import com.alvitra.patient.activity.MainActivity;
import com.alvitra.patient.activity.MyNoticeActivity;
import com.alvitra.patient.domain.event.GetNewNoticeEvent;
import com.alvitra.patient.domain.event.UpdateNoticeEvent;
import com.alvitra.patient.model.Notification;

import de.greenrobot.event.EventBus;

public class PushSystemNoticeMessage extends Push {

	@Override
	public void executed(Context context, Notification notification) {
		EventBus eventBus = EventBus.getDefault();
		eventBus.post(new GetNewNoticeEvent());
		eventBus.post(new UpdateNoticeEvent());
	}

	@Override
	public PendingIntent getContentIntent(Context context, Notification notification) {
		Intent mainActivityIntent = Intent.makeRestartActivityTask(new ComponentName(context, MainActivity.class));
		mainActivityIntent.putExtra("TAG_CURRENT_TAB_ID", 3);
		// MyNoticeActivity gets no extras. Back from it lands on the freshly restarted
		// MainActivity, since getActivities stacks intents in array order.
		Intent taskActivityIntent = new Intent(context, MyNoticeActivity.class);
		return PendingIntent.getActivities(context, 0, new Intent[] { mainActivityIntent, taskActivityIntent },
				PendingIntent.FLAG_CANCEL_CURRENT);
	}

}
