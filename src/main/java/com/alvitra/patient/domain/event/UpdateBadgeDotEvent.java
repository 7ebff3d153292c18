/*
 * Names a tab by integer id and says whether its red dot shows. The one-argument constructor
 * defaults the flag to true, so building the event with only a tab id means show; both values can
 * change later through the setters.
 */
package com.alvitra.patient.domain.event;

/**
 * 更新小红点
 */
public class UpdateBadgeDotEvent {

    /**
     * 哪一个选项卡
     */
    private int tabId;

    /**
     * 是否显示小红点
     */
    private boolean isShowRedDot;

    public UpdateBadgeDotEvent(int tabId) {
        this.tabId = tabId;
        this.isShowRedDot = true;
    }

    public UpdateBadgeDotEvent(int tabId, boolean isShowRedDot) {
        this.tabId = tabId;
        this.isShowRedDot = isShowRedDot;
    }

    public int getTabId() {
        return tabId;
    }

    public void setTabId(int tabId) {
        this.tabId = tabId;
    }

    public boolean isShowRedDot() {
        return isShowRedDot;
    }

    public void setIsShowRedDot(boolean isShowRedDot) {
        this.isShowRedDot = isShowRedDot;
    }
}
