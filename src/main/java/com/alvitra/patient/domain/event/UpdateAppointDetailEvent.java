/*
 * Carries a public payment method string, left null until assigned.
 */
package com.alvitra.patient.domain.event;

public class UpdateAppointDetailEvent {
    public String mPaymentMethod;
}
