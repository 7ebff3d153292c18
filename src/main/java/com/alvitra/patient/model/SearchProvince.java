/*
 * Wraps a province name, built from JSON or from a plain string, with a tick flag that starts
 * false either way.
 */
package com.alvitra.patient.model;

import org.json.JSONObject;

/**
 * A province in the service search filter; "全国" is made by name. status is the tick shown on the
 * chosen one.
 */
public class SearchProvince {

    private String name;
    private boolean status;

    public SearchProvince(String name) {
        this.name = name;
    }

    public SearchProvince(JSONObject o) {
        // A missing name key reads as "".
        this.name = o.optString("name");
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
