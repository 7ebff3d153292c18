package com.alvitra.patient.domain.event;

/**
 * 通知获取新通知
 */
public class GetNewNoticeRefreshEvent {
}
