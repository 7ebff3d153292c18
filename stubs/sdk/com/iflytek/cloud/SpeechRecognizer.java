// Stand-in for the iFlytek speech SDK's SpeechRecognizer (no registry serves it). Own code written
// from the app's callers, a service stand-in: there is no speech recognition service here, so a
// started session ends at once with onError and never gives a result.
package com.iflytek.cloud;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;
import java.util.Map;

public class SpeechRecognizer {

    /** Error code reported when no recognition service can be reached. */
    private static final int ERROR_NO_SERVICE = 20001;

    private final Map<String, String> parameters = new HashMap<String, String>();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private boolean listening;

    private SpeechRecognizer() {
    }

    public static SpeechRecognizer createRecognizer(Context context, InitListener listener) {
        SpeechRecognizer recognizer = new SpeechRecognizer();
        if (listener != null) {
            listener.onInit(0);
        }
        return recognizer;
    }

    public boolean setParameter(String key, String value) {
        parameters.put(key, value);
        return true;
    }

    public void startListening(final RecognizerListener listener) {
        listening = true;
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (!listening) return;
                listening = false;
                listener.onError(new SpeechError(ERROR_NO_SERVICE, "语音识别服务不可用"));
            }
        });
    }

    public void stopListening() {
        listening = false;
    }

    public boolean isListening() {
        return listening;
    }
}
