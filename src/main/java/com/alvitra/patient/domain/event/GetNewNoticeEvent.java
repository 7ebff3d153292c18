package com.alvitra.patient.domain.event;

/**
 * 获取新通知
 */
public class GetNewNoticeEvent {
}
