/*
 * Reads a district's pk and name from JSON; a selection flag starts false and changes only through
 * setSelect.
 */
package com.alvitra.patient.model;

import org.json.JSONObject;

/**
 * A district of the current province in the doctor search filter.
 */
public class SearchArea {

    private long pk;
    private String name;
    private boolean select;

    public SearchArea(JSONObject o) {
        // A missing pk reads as 0 and a missing name as "".
        this.pk = o.optLong("pk");
        this.name = o.optString("name");
    }

    public long getPk() {
        return pk;
    }

    public String getName() {
        return name;
    }

    public void setSelect(boolean select) {
        this.select = select;
    }
}
