/*
 * A process-wide singleton holds the listener list, so the instance registered for the broadcast
 * must be the one from getInstance; any other instance has no listeners to call.
 */
package com.alvitra.patient.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.alvitra.patient.utility.SystemServiceUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * One receiver for connectivity changes; screens register a Listener and are told whether the
 * device is online after each change.
 */
public class NetworkStateReceiver extends BroadcastReceiver {

    public interface Listener {
        void onStateChange(boolean isOnline);
    }

    private static NetworkStateReceiver instance;

    private final List<Listener> listeners = new ArrayList<Listener>();

    /**
     * synchronized so two threads cannot create two instances.
     */
    public static synchronized NetworkStateReceiver getInstance() {
        if (instance == null) {
            instance = new NetworkStateReceiver();
        }
        return instance;
    }

    public void registerListener(Listener listener) {
        // A listener already present is not added again, so it is told once per change.
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void unregisterListener(Listener listener) {
        listeners.remove(listener);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        boolean isOnline = SystemServiceUtil.checkNetworkStatus(context);
        // Iterates over a copy, so a listener may unregister itself inside onStateChange without a
        // ConcurrentModificationException.
        for (Listener listener : new ArrayList<Listener>(listeners)) {
            listener.onStateChange(isOnline);
        }
    }
}
