package com.alvitra.patient.domain.event;

/**
 * 跟新商品，控制底部Apply按钮开关
 */
public class UpdateCommodityEvent {
}
