package com.alvitra.patient.domain.event;

/**
 * 更新支付成功状态
 */
public class UpdatePaySuccessEvent {
}
