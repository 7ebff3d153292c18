/*
 * Carries a nickname string set once in the constructor; no setter exists.
 */
package com.alvitra.patient.domain.event;

// 修改昵称
public class UpdateNicknameEvent {
    String nickname;

    public String getNickname() {
        return this.nickname;
    }

    public UpdateNicknameEvent(String nickname) {
        this.nickname = nickname;
    }
}
