package com.alvitra.patient.domain.event;

/**
 * 修改底部选项
 */
public class UpdateCommodityTabEvent {
}
