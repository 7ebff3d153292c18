package com.alvitra.patient.domain.event;

/**
 * 获取问诊会话详情，通知有新消息来
 */
public class GetQuestionMessagesEvent {
}
