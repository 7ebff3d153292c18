/*
 * Runnable that holds one GroupChatActivity and, when run, calls its
 * _lambda$scrollMyListViewToBottom$0 method. lambdaFactory$ and get$Lambda each build a new
 * instance around the given activity.
 */
package com.alvitra.patient.activity;

final /* synthetic */ class GroupChatActivity$$Lambda$1 implements Runnable {
    private final GroupChatActivity arg$1;

    private GroupChatActivity$$Lambda$1(GroupChatActivity activity) {
        this.arg$1 = activity;
    }

    private static Runnable get$Lambda(GroupChatActivity activity) {
        return new GroupChatActivity$$Lambda$1(activity);
    }

    public static Runnable lambdaFactory$(GroupChatActivity activity) {
        return new GroupChatActivity$$Lambda$1(activity);
    }

    @Override
    public void run() {
        this.arg$1._lambda$scrollMyListViewToBottom$0();
    }
}
