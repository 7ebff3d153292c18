package com.alvitra.patient.domain.event;

/**
 * 更新MainActivity 小红点
 */
public class UpdateMainActivityBadgeDotEvent {
}
