/*
 * Carries an immutable department pk and name as public final fields.
 */
package com.alvitra.patient.domain.event;

public class UpdateDutyroomDepartmentEvent {

    public final int pk;
    public final String name;

    public UpdateDutyroomDepartmentEvent(int pk, String name) {
        this.pk = pk;
        this.name = name;
    }
}
