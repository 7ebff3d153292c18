/*
 * Forwards a long press to the static MessageItem._lambda$prepareView$1 and returns its result as
 * whether the long click was consumed.
 */
package com.alvitra.patient.fragment;

import android.view.View;

final class ConversationDetailFragment$MessageItem$$Lambda$2 implements View.OnLongClickListener {
    /**
     * The listener holds no state, so one shared instance serves every caller.
     */
    private static final ConversationDetailFragment$MessageItem$$Lambda$2 instance = new ConversationDetailFragment$MessageItem$$Lambda$2();

    private ConversationDetailFragment$MessageItem$$Lambda$2() {
    }

    public static View.OnLongClickListener lambdaFactory$() {
        return instance;
    }

    public boolean onLongClick(View view) {
        return ConversationDetailFragment.MessageItem._lambda$prepareView$1(view);
    }
}
