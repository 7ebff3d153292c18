/*
 * Keeps the step count of the current date in memory, seeded from storage when created, and writes
 * it back after every step. Sensor events and client requests both call checkDate first, so
 * whichever comes first after the date changes resets the count to 0 and raises mIsTomorrow, which
 * stays up until a reply carries it. The Messenger's Handler is built with the service on the main
 * thread, and sensor events registered without a Handler arrive there too, so the fields are used
 * from one thread.
 */
package com.alvitra.patient.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.support.v4.app.NotificationCompat;

import com.alvitra.patient.R;
import com.alvitra.patient.greenDao.common.Step;
import com.alvitra.patient.greenDao.common.repository.StepRepository;
import com.alvitra.patient.manager.KKHNotificationManager;
import com.alvitra.patient.utility.DateTimeUtil;
import com.alvitra.patient.utility.MLog;

/**
 * Counts today's steps from the step detector and keeps them in StepRepository under "step_" and
 * the date. A bound client sends message 0 with replyTo; the reply is message 1 with "step", today's
 * count, and "isTomorrow", true on the first reply after the day has changed.
 */
public class StepService extends Service implements SensorEventListener {

    private static final String CHANNEL_ID = "step";

    private String mDate;
    private int mSteps;
    /**
     * Set only by checkDate and cleared only when a reply has been built with it.
     */
    private boolean mIsTomorrow = false;

    private final Messenger mMessenger = new Messenger(new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            if (msg.what == 0 && msg.replyTo != null) {
                checkDate();
                // what 1 marks a step reply, answering request 0.
                Message reply = Message.obtain(null, 1);
                Bundle data = new Bundle();
                data.putInt("step", mSteps);
                data.putBoolean("isTomorrow", mIsTomorrow);
                reply.setData(data);
                // Cleared before sending, so a failed send does not keep the flag for the next
                // reply.
                mIsTomorrow = false;
                try {
                    msg.replyTo.send(reply);
                } catch (RemoteException e) {
                    MLog.e(e);
                }
            }
            return true;
        }
    }));

    @Override
    public void onCreate() {
        super.onCreate();
        mDate = DateTimeUtil.dataToString(DateTimeUtil.dateOnlyDateFormat, DateTimeUtil.getNowDate());
        // The stored step text is parsed with Integer.valueOf, so it must be a plain decimal int
        // or creation fails with NumberFormatException.
        mSteps = Integer.valueOf(StepRepository.getTopOneStepByDate(StepRepository.STEP + mDate, "0").getStep());
        SensorManager sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
        Sensor detector = sensorManager.getDefaultSensor(Sensor.TYPE_STEP_DETECTOR);
        // Without a step detector no listener is registered, so the count stays at its stored
        // value while replies still work.
        if (detector != null) {
            sensorManager.registerListener(this, detector, SensorManager.SENSOR_DELAY_NORMAL);
        }
    }

    /**
     * Started with startForegroundService from API 26, so it shows its notification at once.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Below API 26 no channel or foreground notification is made.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            // Creating a channel with an existing id only updates it, so repeating this on each
            // start is allowed.
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, getString(R.string.steps), NotificationManager.IMPORTANCE_LOW));
            Notification notification = new NotificationCompat.Builder(this, CHANNEL_ID)
                    .setSmallIcon(KKHNotificationManager.getInstance().getIcNotification())
                    .setContentTitle(getString(R.string.steps))
                    .build();
            // startForeground needs a non-zero notification id.
            startForeground(1, notification);
        }
        // After a kill the system recreates the service, and onCreate reloads the count from
        // storage.
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mMessenger.getBinder();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        ((SensorManager) getSystemService(Context.SENSOR_SERVICE)).unregisterListener(this);
    }

    /**
     * Each step detector event is one step.
     */
    @Override
    public void onSensorChanged(SensorEvent event) {
        checkDate();
        mSteps++;
        // Fetches today's row, sets its date key in case it is new, and stores mSteps as text, so
        // after 41 counted steps the next event stores "42".
        Step step = StepRepository.getTopOneStepByDate(StepRepository.STEP + mDate, "0");
        step.setDate(StepRepository.STEP + mDate);
        step.setStep(String.valueOf(mSteps));
        StepRepository.insertOrUpdate(step);
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    /**
     * A new day starts from 0 steps.
     */
    private void checkDate() {
        // Only the formatted date is compared, so the reset happens at the first event or request
        // after the date changes, not exactly at midnight.
        String today = DateTimeUtil.dataToString(DateTimeUtil.dateOnlyDateFormat, DateTimeUtil.getNowDate());
        if (!today.equals(mDate)) {
            mDate = today;
            mSteps = 0;
            mIsTomorrow = true;
        }
    }
}
