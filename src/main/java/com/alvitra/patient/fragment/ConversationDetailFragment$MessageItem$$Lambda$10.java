/*
 * Forwards a view click to _lambda$prepareView$9 on the captured MessageItem, passing the
 * ViewHolder captured with it and then the clicked view.
 */
package com.alvitra.patient.fragment;

import android.view.View;

final class ConversationDetailFragment$MessageItem$$Lambda$10 implements View.OnClickListener {
    private final ConversationDetailFragment.MessageItem arg$1;
    /**
     * The holder reference is fixed at construction. Each click passes this same object, not one
     * derived from the clicked view.
     */
    private final ConversationDetailFragment.MessageItem.ViewHolder arg$2;

    private ConversationDetailFragment$MessageItem$$Lambda$10(ConversationDetailFragment.MessageItem messageItem, ConversationDetailFragment.MessageItem.ViewHolder viewHolder) {
        this.arg$1 = messageItem;
        this.arg$2 = viewHolder;
    }

    private static View.OnClickListener get$Lambda(ConversationDetailFragment.MessageItem messageItem, ConversationDetailFragment.MessageItem.ViewHolder viewHolder) {
        return new ConversationDetailFragment$MessageItem$$Lambda$10(messageItem, viewHolder);
    }

    /**
     * A new instance is made on each call, binding the item and the holder together.
     */
    public static View.OnClickListener lambdaFactory$(ConversationDetailFragment.MessageItem messageItem, ConversationDetailFragment.MessageItem.ViewHolder viewHolder) {
        return new ConversationDetailFragment$MessageItem$$Lambda$10(messageItem, viewHolder);
    }

    public void onClick(View view) {
        this.arg$1._lambda$prepareView$9(this.arg$2, view);
    }
}
