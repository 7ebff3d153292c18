package com.alvitra.patient.domain.event;

/**
 * 更新互助 小红点
 */
public class UpdateMutualHelpBadgeDotEvent {
}
