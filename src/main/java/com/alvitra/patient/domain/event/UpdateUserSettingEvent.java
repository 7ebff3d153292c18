/*
 * Carries a GroupRoom reference fixed at construction; getRoom returns that same object.
 */
package com.alvitra.patient.domain.event;

import com.alvitra.patient.greenDao.GroupRoom;

public class UpdateUserSettingEvent {
    GroupRoom room;

    public UpdateUserSettingEvent(GroupRoom room) {
        this.room = room;
    }

    public GroupRoom getRoom() {
        return this.room;
    }
}
