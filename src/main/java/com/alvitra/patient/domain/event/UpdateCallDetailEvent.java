/*
 * Event holding a private callStatus string, null by default.
 */
package com.alvitra.patient.domain.event;

public class UpdateCallDetailEvent {
    private String callStatus;
}
