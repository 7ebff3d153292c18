/*
 * Handles the dr push type. It does nothing in-app; its notification opens DoctorRateActivity for
 * the notification's doctor on top of a fresh MainActivity showing tab id 4.
 */
package com.alvitra.patient.push;

import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import com.alvitra.patient.activity.DoctorRateActivity;
import com.alvitra.patient.activity.MainActivity;
import com.alvitra.patient.model.Notification;

public class PushDoctorRate extends Push {

    @Override
    public void executed(Context context, Notification notification) {
    }

    @Override
    public PendingIntent getContentIntent(Context context, Notification notification) {
        Intent mainActivityIntent = Intent.makeRestartActivityTask(new ComponentName(context, MainActivity.class));
        mainActivityIntent.putExtra("TAG_CURRENT_TAB_ID", 4);

        // getActivities builds the back stack in array order, so DoctorRateActivity is on top and
        // Back returns to MainActivity. IS_FOLLOWING is always true here.
        Intent doctorRateActivityIntent = new Intent(context, DoctorRateActivity.class);
        doctorRateActivityIntent.putExtra("DOCTOR_ID", notification.getDoctorId());
        doctorRateActivityIntent.putExtra("IS_FOLLOWING", true);
        return PendingIntent.getActivities(context, 0, new Intent[] { mainActivityIntent, doctorRateActivityIntent },
                PendingIntent.FLAG_CANCEL_CURRENT);
    }

}
