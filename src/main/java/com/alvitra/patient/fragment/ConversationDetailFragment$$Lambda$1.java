/*
 * Turns a dialog button click into a call on the owning ConversationDetailFragment. It passes the
 * dialog and the clicked button index to _lambda$popAppleNotEnough$0 on the fragment captured at
 * construction.
 */
package com.alvitra.patient.fragment;

import android.content.DialogInterface;

final class ConversationDetailFragment$$Lambda$1 implements DialogInterface.OnClickListener {
    private final ConversationDetailFragment arg$1;

    private ConversationDetailFragment$$Lambda$1(ConversationDetailFragment conversationDetailFragment) {
        this.arg$1 = conversationDetailFragment;
    }

    /**
     * get$Lambda and lambdaFactory$ both build a fresh instance bound to the given fragment, so no
     * instance is shared between calls.
     */
    private static DialogInterface.OnClickListener get$Lambda(ConversationDetailFragment conversationDetailFragment) {
        return new ConversationDetailFragment$$Lambda$1(conversationDetailFragment);
    }

    public static DialogInterface.OnClickListener lambdaFactory$(ConversationDetailFragment conversationDetailFragment) {
        return new ConversationDetailFragment$$Lambda$1(conversationDetailFragment);
    }

    public void onClick(DialogInterface dialog, int which) {
        this.arg$1._lambda$popAppleNotEnough$0(dialog, which);
    }
}
