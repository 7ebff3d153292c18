/*
 * Carries a selected appointment time as two longs, pk and ts, either given directly or copied
 * from a UFHAppointmentTime; the no-argument constructor leaves both zero.
 */
package com.alvitra.patient.domain.event;

import com.alvitra.patient.model.UFHAppointmentTime;

public class UFHAppointmentTimeSelectedEvent {

    long pk;
    long ts;

    public UFHAppointmentTimeSelectedEvent() {
    }

    public UFHAppointmentTimeSelectedEvent(long pk, long ts) {
        this.pk = pk;
        this.ts = ts;
    }

    /**
     * Copies both values at construction; a null argument throws NullPointerException.
     */
    public UFHAppointmentTimeSelectedEvent(UFHAppointmentTime time) {
        pk = time.getPk();
        ts = time.getTs();
    }

    public long getPk() {
        return pk;
    }

    public void setPk(long pk) {
        this.pk = pk;
    }

    public long getTs() {
        return ts;
    }

    public void setTs(long ts) {
        this.ts = ts;
    }

}
