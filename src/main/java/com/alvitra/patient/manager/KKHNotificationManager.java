/*
 * Turns a pushed Notification into a system notification. buildNotification gets the type's Push
 * handler from PushFactory, lets it run its side effects, and posts only if the handler supplies a
 * content intent. createNotification cancels the previous id before advancing the counter, so this
 * instance keeps at most its latest notification showing. For one push type it also sets the
 * launcher badge through ShortcutBadger.
 */
package com.alvitra.patient.manager;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.support.v4.app.NotificationCompat;
import android.widget.Toast;

import com.alvitra.patient.MyApplication;
import com.alvitra.patient.R;
import com.alvitra.patient.greenDao.repository.ConversationRepository;
import com.alvitra.patient.model.Notification;
import com.alvitra.patient.push.Push;
import com.alvitra.patient.push.PushFactory;
import com.alvitra.patient.utility.SystemServiceUtil;

import me.leolin.shortcutbadger.ShortcutBadger;

/**
 * This is a manager for notification details. See @buildNotification.
 */
public class KKHNotificationManager {

    public static KKHNotificationManager KKHNotificationManager;
    /**
     * Id of the last posted notification, starting at 0: the first post cancels 0, where nothing
     * was posted, and uses 1; the next cancels 1 and uses 2.
     */
    private int notificationId = 0;

    public static KKHNotificationManager getInstance() {
        if (KKHNotificationManager == null) {
            KKHNotificationManager = new KKHNotificationManager();
        }
        return KKHNotificationManager;
    }

    /**
     * A type without a Push handler gives no notification; a handler that returns no content
     * intent still has executed run, but nothing is posted.
     */
    public void buildNotification(Context mContext, Notification notification) {
        Push push = PushFactory.getInstance(notification.getType());
        if (push != null) {
            push.executed(mContext, notification);
            PendingIntent pendingIntent = push.getContentIntent(mContext, notification);
            if (pendingIntent != null) {
                createNotification(mContext, notification, pendingIntent);
            }
        }
    }

    private void createNotification(Context mContext, Notification notification, PendingIntent pendingIntent) {
        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(mContext);
        mBuilder.setSmallIcon(getIcNotification()).setPriority(notification.getPriority())
                .setContentTitle(notification.getTitle()).setContentText(notification.getText())
                .setTicker(notification.getTitle() + " " + notification.getText())
                .setContentIntent(pendingIntent)
                        // Automatically dismiss the notification when it is touched.
                .setAutoCancel(true);
        NotificationManager notificationManager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancel(notificationId);
        notificationId++;
        android.app.Notification notifications = mBuilder.build();
        if(PushFactory.PushType.m.name().equals(notification.getType())){
            // The badge count is one more than the unread count from ConversationRepository, cast
            // to int: 3 unread gives 4.
            int badgeCount = (int) (1 + ConversationRepository.getAllUnreadMessageCount(false));
            boolean success = ShortcutBadger.applyCount(mContext.getApplicationContext(), badgeCount);
            // A short toast reports the count and whether ShortcutBadger accepted it.
            Toast.makeText(mContext.getApplicationContext(), "Set count=" + badgeCount + ", success=" + success, Toast.LENGTH_SHORT).show();
            // Both branches post the same notification under the same id; this branch only adds
            // the badge calls first.
            ShortcutBadger.applyNotification(mContext.getApplicationContext(), notifications, badgeCount);
            notificationManager.notify(notificationId, notifications);
        }else{
            notificationManager.notify(notificationId, notifications);
        }
    }

    public void cancelAll() {
        // Cancels every notification of the app, not only those posted by this instance, using the
        // application context.
        NotificationManager mNotificationManager = (NotificationManager) MyApplication.getInstance().getSystemService(Context.NOTIFICATION_SERVICE);
        mNotificationManager.cancelAll();
    }

    public int getIcNotification() {
        int icNotification = R.drawable.ic_notification;
        // Below level 21 the ic_notification drawable stays; at 21 and above ic_notification_lol
        // is used.
        if(SystemServiceUtil.getSysVersion() >= 21) {
            icNotification = R.drawable.ic_notification_lol;
        }
        return icNotification;
    }
}
