/*
 * No status field is declared; the event is its type alone.
 */
package com.alvitra.patient.domain.event;

public class UpdateGiftPayingStatusEvent {
}
