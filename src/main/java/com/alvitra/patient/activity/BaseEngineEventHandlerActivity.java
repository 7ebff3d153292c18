/*
 * Supplies an empty default for each forwarded video engine callback, so a screen overrides only
 * the ones it reacts to. The calls come on the engine's thread, so an override that touches views
 * has to post that work to the main thread.
 */
package com.alvitra.patient.activity;

import io.agora.rtc.IRtcEngineEventHandler;

/**
 * Base of the screens that receive the video engine's events. MyApplication's MessageHandler
 * forwards each event to the screen set by setEngineEventHandlerActivity; a screen overrides the
 * ones it needs. The events arrive on the engine's thread.
 */
public abstract class BaseEngineEventHandlerActivity extends BaseActivity {

    public void onUpdateSessionStats(IRtcEngineEventHandler.RtcStats stats) {
    }

    public void onFirstRemoteVideoDecoded(int uid, int width, int height, int elapsed) {
    }

    public void onUserJoined(int uid, int elapsed) {
    }

    public void onUserOffline(int uid) {
    }

    public void onLeaveChannel(IRtcEngineEventHandler.RtcStats stats) {
    }

    public void onUserMuteVideo(int uid, boolean muted) {
    }

    public void onError(int err) {
    }
}
