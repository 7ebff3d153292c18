/*
 * Forwards a view click to _lambda$prepareView$2 on the captured MessageItem. It passes the
 * ViewHolder, Message and boolean flag fixed when the listener was built, followed by the clicked
 * view.
 */
package com.alvitra.patient.fragment;

import android.view.View;

import com.alvitra.patient.greenDao.Message;

final class ConversationDetailFragment$MessageItem$$Lambda$3 implements View.OnClickListener {
    private final ConversationDetailFragment.MessageItem arg$1;
    private final ConversationDetailFragment.MessageItem.ViewHolder arg$2;
    private final Message arg$3;
    /**
     * The flag is copied as a primitive at construction, so later changes to the value it came
     * from never reach this listener.
     */
    private final boolean arg$4;

    private ConversationDetailFragment$MessageItem$$Lambda$3(ConversationDetailFragment.MessageItem messageItem, ConversationDetailFragment.MessageItem.ViewHolder viewHolder, Message message, boolean z) {
        this.arg$1 = messageItem;
        this.arg$2 = viewHolder;
        this.arg$3 = message;
        this.arg$4 = z;
    }

    private static View.OnClickListener get$Lambda(ConversationDetailFragment.MessageItem messageItem, ConversationDetailFragment.MessageItem.ViewHolder viewHolder, Message message, boolean z) {
        return new ConversationDetailFragment$MessageItem$$Lambda$3(messageItem, viewHolder, message, z);
    }

    /**
     * The argument order must match the constructor and the call in onClick. A new instance is
     * made on each call, and get$Lambda does the same.
     */
    public static View.OnClickListener lambdaFactory$(ConversationDetailFragment.MessageItem messageItem, ConversationDetailFragment.MessageItem.ViewHolder viewHolder, Message message, boolean z) {
        return new ConversationDetailFragment$MessageItem$$Lambda$3(messageItem, viewHolder, message, z);
    }

    public void onClick(View view) {
        this.arg$1._lambda$prepareView$2(this.arg$2, this.arg$3, this.arg$4, view);
    }
}
