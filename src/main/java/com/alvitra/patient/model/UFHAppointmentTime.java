/*
 * Pairs a pk with a ts, set from two values, from a JSON object's pk and ts keys (0 if absent), or
 * later through the setters.
 */
package com.alvitra.patient.model;

import org.json.JSONObject;

public class UFHAppointmentTime {
    long pk;
    long ts;

    public UFHAppointmentTime() {

    }

    public UFHAppointmentTime(long pk, long ts) {
        this.pk = pk;
        this.ts = ts;
    }

    public UFHAppointmentTime(JSONObject jsonObj) {
        pk = jsonObj.optLong("pk");
        ts = jsonObj.optLong("ts");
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
