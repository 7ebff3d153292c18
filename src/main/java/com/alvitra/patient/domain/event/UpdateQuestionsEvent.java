package com.alvitra.patient.domain.event;

/**
 * 提交问题后更新问题列表
 */
public class UpdateQuestionsEvent {
}
