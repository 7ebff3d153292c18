/*
 * Forwards a view click to _lambda$prepareView$0 on the MessageItem captured at construction and
 * passes the clicked view through unchanged.
 */
package com.alvitra.patient.fragment;

import android.view.View;

final class ConversationDetailFragment$MessageItem$$Lambda$1 implements View.OnClickListener {
    private final ConversationDetailFragment.MessageItem arg$1;

    private ConversationDetailFragment$MessageItem$$Lambda$1(ConversationDetailFragment.MessageItem messageItem) {
        this.arg$1 = messageItem;
    }

    private static View.OnClickListener get$Lambda(ConversationDetailFragment.MessageItem messageItem) {
        return new ConversationDetailFragment$MessageItem$$Lambda$1(messageItem);
    }

    /**
     * Returns a new listener on every call, each tied to the MessageItem passed in, and get$Lambda
     * does the same.
     */
    public static View.OnClickListener lambdaFactory$(ConversationDetailFragment.MessageItem messageItem) {
        return new ConversationDetailFragment$MessageItem$$Lambda$1(messageItem);
    }

    public void onClick(View view) {
        this.arg$1._lambda$prepareView$0(view);
    }
}
