/*
 * Reads one disease's pk and name from a JSON object when constructed and exposes them read-only;
 * the object must not be null, since both reads call it directly.
 */
package com.alvitra.patient.model;

import org.json.JSONObject;

/**
 * One disease of a shop department, offered as a filter of the shop's specials. Pk 0 stands for
 * the whole department.
 */
public class ShoppingDisease {
    long pk;
    String name;

    /**
     * A missing key leaves pk 0 and an empty name.
     */
    public ShoppingDisease(JSONObject obj) {
        pk = obj.optLong("pk");
        name = obj.optString("name");
    }

    public long getPk() {
        return pk;
    }

    public String getName() {
        return name;
    }
}
