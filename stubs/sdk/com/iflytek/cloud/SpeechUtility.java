// Stand-in for the iFlytek speech SDK's SpeechUtility (no registry serves it). Own code, a service
// stand-in: keeps the app id; there is no speech service behind it.
package com.iflytek.cloud;

import android.content.Context;

public class SpeechUtility {

    private static SpeechUtility utility;

    private final String params;

    private SpeechUtility(String params) {
        this.params = params;
    }

    public static synchronized SpeechUtility createUtility(Context context, String params) {
        utility = new SpeechUtility(params);
        return utility;
    }
}
