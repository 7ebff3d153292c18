/*
 * Carries one city name, set by the constructor and read unchanged.
 */
package com.alvitra.patient.domain.event;

/**
 * Carries the newly chosen or located city name to the screens that show it.
 */
public class UpdateLocationTextEvent {

    private String location;

    public UpdateLocationTextEvent(String location) {
        this.location = location;
    }

    public String getLocation() {
        return location;
    }
}
