/*
 * Holds one entry of the area picker, built either from a bare name or from a server object, and
 * exposes its name and the key used to group it by letter.
 */
package com.alvitra.patient.model;

import org.json.JSONObject;

/**
 * A province or hot city in the area picker. A hot city comes as a plain name; a province comes
 * from the server with the pinyin spell of its name, which sorts it into its letter group.
 */
public class City {
    private String name;
    private String sortKey;

    public City(String name) {
        this.name = name;
        // Empty rather than null, so a hot city carries no letter key yet can still be read
        // safely.
        this.sortKey = "";
    }

    public City(JSONObject o) {
        this.name = o.optString("name");
        this.sortKey = o.optString("spell");
    }

    public String getName() {
        return name;
    }

    public String getSortKey() {
        return sortKey;
    }
}
