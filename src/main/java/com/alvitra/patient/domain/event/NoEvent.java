package com.alvitra.patient.domain.event;

/**
 * 啥也不干的Event
 */
public class NoEvent {
}
