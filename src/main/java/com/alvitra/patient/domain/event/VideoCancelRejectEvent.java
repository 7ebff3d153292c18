package com.alvitra.patient.domain.event;

/**
 * 视频电话取消未成功，重置电话状态
 */
public class VideoCancelRejectEvent {
}
