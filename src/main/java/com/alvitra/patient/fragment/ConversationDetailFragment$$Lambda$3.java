/*
 * Wraps a call to _lambda$scrollMyListViewToBottom$2 on the captured ConversationDetailFragment in
 * a Runnable, so that call can be passed wherever a Runnable is accepted.
 */
package com.alvitra.patient.fragment;

final class ConversationDetailFragment$$Lambda$3 implements Runnable {
    private final ConversationDetailFragment arg$1;

    private ConversationDetailFragment$$Lambda$3(ConversationDetailFragment conversationDetailFragment) {
        this.arg$1 = conversationDetailFragment;
    }

    private static Runnable get$Lambda(ConversationDetailFragment conversationDetailFragment) {
        return new ConversationDetailFragment$$Lambda$3(conversationDetailFragment);
    }

    /**
     * Each call returns a new instance bound to the fragment passed in, and get$Lambda does the
     * same.
     */
    public static Runnable lambdaFactory$(ConversationDetailFragment conversationDetailFragment) {
        return new ConversationDetailFragment$$Lambda$3(conversationDetailFragment);
    }

    public void run() {
        this.arg$1._lambda$scrollMyListViewToBottom$2();
    }
}
