/*
 * Buffers messages in a list while paused and replays them through the looper on resume.
 * storeMessage decides which paused messages are kept; processMessage handles everything that
 * arrives while running.
 */
package com.alvitra.patient.widget;

import android.os.Handler;
import android.os.Message;

import java.util.ArrayList;
import java.util.List;

/**
 * Handler that holds its messages while paused and delivers them on resume, so that fragment
 * transactions and activity starts never run while the owner is paused. It starts paused: messages
 * sent before the first resume wait for it. Runnables (post, postDelayed) are not held.
 */
public abstract class PauseHandler extends Handler {

    final List<Message> messageQueueBuffer = new ArrayList<Message>();

    private boolean paused = true;

    public final void resume() {
        paused = false;
        while (messageQueueBuffer.size() > 0) {
            // remove(0) replays messages in arrival order. Each one goes back through the looper,
            // so a message is buffered again if pause is called before it is handled.
            sendMessage(messageQueueBuffer.remove(0));
        }
    }

    public final void pause() {
        paused = true;
    }

    /**
     * Whether a message arriving while paused is kept for resume; false drops it.
     */
    protected abstract boolean storeMessage(Message message);

    protected abstract void processMessage(Message message);

    @Override
    public final void handleMessage(Message msg) {
        if (paused) {
            if (storeMessage(msg)) {
                // The looper recycles a message once handleMessage returns, so a copy is buffered
                // rather than the original.
                Message msgCopy = new Message();
                msgCopy.copyFrom(msg);
                messageQueueBuffer.add(msgCopy);
            }
        } else {
            processMessage(msg);
        }
    }
}
