/*
 * Fetches a doctor's details on an IO thread and delivers them to the subscriber on the Android
 * main thread. The subscription is kept in RxUtils' shared field.
 */
package com.alvitra.patient.http;

import com.alvitra.patient.greenDao.Doctor;
import com.alvitra.patient.utility.RxUtils;

import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class NetworkRequest {
    public static void getDoctorDetail4Patient(Subscriber<Doctor> subscriber) {
        // Called before the shared subscription field is overwritten.
        RxUtils.unsubscribe();
        RxUtils.subscription = Network.getQPGApi()
                .getDoctorDetail4Patient(0L, 0L)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(subscriber);
    }
}
