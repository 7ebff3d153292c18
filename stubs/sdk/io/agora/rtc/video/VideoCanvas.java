// Stand-in for the Agora video call SDK's VideoCanvas (no registry serves Agora). Own code written
// from the app's callers: the view a video stream is drawn on, how, and for which user.
package io.agora.rtc.video;

import android.view.View;

public class VideoCanvas {

    private final View view;
    private final int renderMode;
    private final int uid;

    public VideoCanvas(View view) {
        this(view, 1, 0);
    }

    public VideoCanvas(View view, int renderMode, int uid) {
        this.view = view;
        this.renderMode = renderMode;
        this.uid = uid;
    }
}
