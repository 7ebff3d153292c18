// Stand-in for the Agora video call SDK's IRtcEngineEventHandler (no registry serves Agora). Own
// code written from the app's callers: the engine's callbacks, each empty until overridden.
package io.agora.rtc;

public abstract class IRtcEngineEventHandler {

    /** Figures of the current call. */
    public static class RtcStats {
        public int totalDuration;
        public int txBytes;
        public int rxBytes;
    }

    public void onUpdateSessionStats(RtcStats stats) {
    }

    public void onFirstRemoteVideoDecoded(int uid, int width, int height, int elapsed) {
    }

    public void onUserJoined(int uid, int elapsed) {
    }

    public void onUserOffline(int uid) {
    }

    public void onLeaveChannel(RtcStats stats) {
    }

    public void onUserMuteVideo(int uid, boolean muted) {
    }

    public void onError(int err) {
    }
}
