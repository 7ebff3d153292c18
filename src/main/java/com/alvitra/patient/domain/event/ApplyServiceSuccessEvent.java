/*
 * Event with no fields; only its class carries meaning to receivers.
 */
package com.alvitra.patient.domain.event;

public class ApplyServiceSuccessEvent {
}
