package com.alvitra.patient.domain.event;

/**
 * 更新个人信息或群设置时，更新状态
 */
public class UpdateGroupRoomUserSettingsStatusEvent {
}
