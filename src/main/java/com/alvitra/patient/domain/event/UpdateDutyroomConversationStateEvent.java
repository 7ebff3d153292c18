/*
 * Carries one following flag, set in the constructor and changeable through setIsFollower, which
 * writes the same isFollowing field.
 */
package com.alvitra.patient.domain.event;

public class UpdateDutyroomConversationStateEvent {

    private boolean isFollowing;

    public UpdateDutyroomConversationStateEvent(boolean isFollowing) {
        this.isFollowing = isFollowing;
    }

    public boolean isFollowing() {
        return isFollowing;
    }

    public void setIsFollower(boolean isFollower) {
        this.isFollowing = isFollower;
    }
}
