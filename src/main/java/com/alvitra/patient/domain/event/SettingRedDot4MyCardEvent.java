/*
 * Carries one flag for showing the card red dot; the no-argument constructor leaves it false, and
 * the setter can change it later.
 */
package com.alvitra.patient.domain.event;

/**
 * 设置我的卡券小红点
 */
public class SettingRedDot4MyCardEvent {

    boolean isShowRedDot;

    public SettingRedDot4MyCardEvent() {
    }

    public SettingRedDot4MyCardEvent(boolean isShowRedDot) {
        this.isShowRedDot = isShowRedDot;
    }

    public boolean isShowRedDot() {
        return isShowRedDot;
    }

    public void setShowRedDot(boolean showRedDot) {
        isShowRedDot = showRedDot;
    }
}
