package com.alvitra.patient.domain.event;

/**
 * 发送医疗单
 */
public class SendMedicalRecordEvent {
}
