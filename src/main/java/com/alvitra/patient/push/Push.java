/*
 * Base for push handlers: executed reacts in-app, and getContentIntent builds the notification's
 * PendingIntent, which a subclass may return as null.
 */
package com.alvitra.patient.push;

import android.app.PendingIntent;
import android.content.Context;

import com.alvitra.patient.model.Notification;

public abstract class Push {

    public abstract void executed(Context context, Notification notification);

    public abstract PendingIntent getContentIntent(Context context, Notification notification);

}
