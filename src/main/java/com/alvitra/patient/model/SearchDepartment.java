/*
 * Wraps one specialty name with a tick flag that starts false and changes only through setStatus.
 */
package com.alvitra.patient.model;

/**
 * A specialty in the doctor search filter; the server sends the names as plain strings. status is
 * the tick shown on the chosen one.
 */
public class SearchDepartment {

    private String name;
    private boolean status;

    public SearchDepartment(String name) {
        // The name arrives as a bare string, so there is no JSON to parse.
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public boolean isStatus() {
        return status;
    }

    public void setStatus(boolean status) {
        this.status = status;
    }
}
