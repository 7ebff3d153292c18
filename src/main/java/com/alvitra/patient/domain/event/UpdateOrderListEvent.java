package com.alvitra.patient.domain.event;

/**
 * 付款后，详情页面响应支付取消，付款成功，付款失败后更新服务状态
 */
public class UpdateOrderListEvent {
}
