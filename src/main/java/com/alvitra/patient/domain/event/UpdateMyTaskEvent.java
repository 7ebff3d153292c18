package com.alvitra.patient.domain.event;

/**
 * 完成我的任务跟新底部是否可用
 */
public class UpdateMyTaskEvent {
}
