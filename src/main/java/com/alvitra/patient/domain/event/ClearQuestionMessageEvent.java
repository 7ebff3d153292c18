package com.alvitra.patient.domain.event;

/**
 * 清空当前的消息列表
 */
public class ClearQuestionMessageEvent {

}
