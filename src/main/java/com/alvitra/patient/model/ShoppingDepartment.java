/*
 * Turns a server JSON object into a department with its list of diseases, or makes one from a pk
 * and a name. The two constructors leave the disease list in different states, an empty list
 * against null, so a caller of getDiseases must handle both.
 */
package com.alvitra.patient.model;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A shop department with the diseases it can be narrowed to. Pk 0 stands for all departments.
 */
public class ShoppingDepartment {
    long pk;
    String name;
    ArrayList<ShoppingDisease> diseases;

    /**
     * A missing or empty "diseases" array leaves an empty list.
     */
    public ShoppingDepartment(JSONObject obj) {
        // A missing pk reads 0, the same value as the all-departments entry.
        pk = obj.optLong("pk");
        name = obj.optString("name");
        diseases = new ArrayList<ShoppingDisease>();
        JSONArray array = obj.optJSONArray("diseases");
        if (array != null) {
            for (int i = 0; i < array.length(); i++) {
                // Each element should be an object: otherwise optJSONObject gives null and the
                // ShoppingDisease constructor throws NullPointerException on it.
                diseases.add(new ShoppingDisease(array.optJSONObject(i)));
            }
        }
    }

    /**
     * A department known by pk and name only, as the specials' meta names it. Its diseases stay
     * null.
     */
    public ShoppingDepartment(long pk, String name) {
        this.pk = pk;
        this.name = name;
    }

    public long getPk() {
        return pk;
    }

    public String getName() {
        return name;
    }

    public ArrayList<ShoppingDisease> getDiseases() {
        return diseases;
    }
}
