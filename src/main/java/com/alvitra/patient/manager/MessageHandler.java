/*
 * Forwards the video engine's callbacks to one BaseEngineEventHandlerActivity held in a field. A
 * screen registers itself with setActivity and stays the target until another screen, or null,
 * replaces it. Every override checks the field for null and passes its arguments on unchanged, so
 * the activity gets the same event names and values.
 */
package com.alvitra.patient.manager;

import com.alvitra.patient.activity.BaseEngineEventHandlerActivity;

import io.agora.rtc.IRtcEngineEventHandler;

/**
 * The video engine's event handler, made once by MyApplication. It hands each event to the screen
 * set last; with none set, events are dropped.
 */
public class MessageHandler extends IRtcEngineEventHandler {

    /**
     * The only state; setting it to null stops all forwarding.
     */
    private BaseEngineEventHandlerActivity mHandlerActivity;

    /**
     * Replaces any earlier target, so only one screen receives events at a time.
     */
    public void setActivity(BaseEngineEventHandlerActivity activity) {
        mHandlerActivity = activity;
    }

    @Override
    public void onUpdateSessionStats(RtcStats stats) {
        if (mHandlerActivity != null) {
            mHandlerActivity.onUpdateSessionStats(stats);
        }
    }

    @Override
    public void onFirstRemoteVideoDecoded(int uid, int width, int height, int elapsed) {
        if (mHandlerActivity != null) {
            mHandlerActivity.onFirstRemoteVideoDecoded(uid, width, height, elapsed);
        }
    }

    @Override
    public void onUserJoined(int uid, int elapsed) {
        if (mHandlerActivity != null) {
            mHandlerActivity.onUserJoined(uid, elapsed);
        }
    }

    @Override
    public void onUserOffline(int uid) {
        if (mHandlerActivity != null) {
            mHandlerActivity.onUserOffline(uid);
        }
    }

    @Override
    public void onLeaveChannel(RtcStats stats) {
        if (mHandlerActivity != null) {
            mHandlerActivity.onLeaveChannel(stats);
        }
    }

    @Override
    public void onUserMuteVideo(int uid, boolean muted) {
        if (mHandlerActivity != null) {
            mHandlerActivity.onUserMuteVideo(uid, muted);
        }
    }

    @Override
    public void onError(int err) {
        // Engine error codes are passed on as they are; none are handled here.
        if (mHandlerActivity != null) {
            mHandlerActivity.onError(err);
        }
    }
}
