package com.alvitra.patient.domain.event;

/**
 * 医生回复问题，更新历史提问
 */
public class UpdateHistoryQuestionEvent {
}
