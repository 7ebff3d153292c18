/*
 * Forwards a view click to _lambda$prepareView$7 on the captured MessageItem, handing over the
 * Message bound at construction and then the clicked view.
 */
package com.alvitra.patient.fragment;

import android.view.View;

import com.alvitra.patient.greenDao.Message;

final class ConversationDetailFragment$MessageItem$$Lambda$8 implements View.OnClickListener {
    private final ConversationDetailFragment.MessageItem arg$1;
    /**
     * Held by reference, so the handler sees the message's state at click time, not at the time
     * the listener was built.
     */
    private final Message arg$2;

    private ConversationDetailFragment$MessageItem$$Lambda$8(ConversationDetailFragment.MessageItem messageItem, Message message) {
        this.arg$1 = messageItem;
        this.arg$2 = message;
    }

    private static View.OnClickListener get$Lambda(ConversationDetailFragment.MessageItem messageItem, Message message) {
        return new ConversationDetailFragment$MessageItem$$Lambda$8(messageItem, message);
    }

    /**
     * Each call builds a separate listener for the given item and message, and get$Lambda does the
     * same.
     */
    public static View.OnClickListener lambdaFactory$(ConversationDetailFragment.MessageItem messageItem, Message message) {
        return new ConversationDetailFragment$MessageItem$$Lambda$8(messageItem, message);
    }

    public void onClick(View view) {
        this.arg$1._lambda$prepareView$7(this.arg$2, view);
    }
}
