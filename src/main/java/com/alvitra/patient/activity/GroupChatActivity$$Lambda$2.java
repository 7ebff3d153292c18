/*
 * Runnable holding a GroupChatActivity whose run calls that activity's
 * _lambda$scrollMyListViewToTop$1 method. lambdaFactory$ and get$Lambda each return a new instance
 * bound to the given activity.
 */
package com.alvitra.patient.activity;

final /* synthetic */ class GroupChatActivity$$Lambda$2 implements Runnable {
    private final GroupChatActivity arg$1;

    private GroupChatActivity$$Lambda$2(GroupChatActivity activity) {
        this.arg$1 = activity;
    }

    private static Runnable get$Lambda(GroupChatActivity activity) {
        return new GroupChatActivity$$Lambda$2(activity);
    }

    public static Runnable lambdaFactory$(GroupChatActivity activity) {
        return new GroupChatActivity$$Lambda$2(activity);
    }

    public void run() {
        this.arg$1._lambda$scrollMyListViewToTop$1();
    }
}
