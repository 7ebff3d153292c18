/*
 * Carries one flag, isGetMessage. The no-argument constructor sets it true, so only the boolean
 * constructor can send false.
 */
package com.alvitra.patient.domain.event;

public class UpdateConversationListEvent {

    /**
     * 是否是收到消息后再请求
     */
    private boolean isGetMessage;

    public UpdateConversationListEvent() {
        this.isGetMessage = true;
    }

    public UpdateConversationListEvent(boolean isGetMessage) {
        this.isGetMessage = isGetMessage;
    }

    public boolean isGetMessage() {
        return isGetMessage;
    }
}
