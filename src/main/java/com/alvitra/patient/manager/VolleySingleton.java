/*
 * Keeps one Volley RequestQueue for the whole app, created from MyApplication's instance the first
 * time getInstance is called.
 */
package com.alvitra.patient.manager;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;
import com.alvitra.patient.MyApplication;

/**
 * The one volley request queue of the app, created on first use.
 */
public class VolleySingleton {
    private static VolleySingleton mInstance;
    private RequestQueue mRequestQueue;

    private VolleySingleton() {
        mRequestQueue = Volley.newRequestQueue(MyApplication.getInstance());
    }

    /**
     * synchronized so that two threads making the first call at once cannot create two queues.
     */
    public static synchronized VolleySingleton getInstance() {
        if (mInstance == null) {
            mInstance = new VolleySingleton();
        }
        return mInstance;
    }

    public RequestQueue getRequestQueue() {
        return mRequestQueue;
    }
}
