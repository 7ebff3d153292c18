package com.alvitra.patient.domain.event;

/**
 * 我的话题取消图片
 */
public class CancelPhoto4EditTopicEvent {
}
