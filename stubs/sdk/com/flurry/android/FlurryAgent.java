// Stand-in for the Flurry analytics SDK (no registry serves it). Own code, an analytics stand-in:
// events are only written to the log; nothing is sent anywhere.
package com.flurry.android;

import android.util.Log;

import java.util.Map;

public class FlurryAgent {

    public static void logEvent(String eventId) {
        Log.d("FlurryAgent", eventId);
    }

    public static void logEvent(String eventId, Map<String, String> parameters) {
        Log.d("FlurryAgent", eventId + " " + parameters);
    }
}
