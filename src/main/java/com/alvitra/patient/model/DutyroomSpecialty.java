/*
 * Parses the server's specialty reply: the public constructor walks the objects array and builds
 * one private pk-and-name entry per element, collected in the holder's list.
 */
package com.alvitra.patient.model;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * A duty room specialty. The JSON constructor builds the holder of the server's list ("objects",
 * each with pk and name); the entries themselves have no list.
 */
public class DutyroomSpecialty {

    private int pk;
    private String name;
    private List<DutyroomSpecialty> list;

    private DutyroomSpecialty(int pk, String name) {
        this.pk = pk;
        this.name = name;
    }

    public DutyroomSpecialty(JSONObject json) {
        List<DutyroomSpecialty> specialties = new ArrayList<DutyroomSpecialty>();
        // A missing or non-array objects key gives an empty list rather than null.
        JSONArray array = json.optJSONArray("objects");
        if (array != null) {
            for (int i = 0; i < array.length(); i++) {
                JSONObject obj = array.optJSONObject(i);
                // Missing keys give pk 0 and name ""; for example {"pk":3,"name":"A"} becomes an
                // entry with pk 3 and name A.
                specialties.add(new DutyroomSpecialty(obj.optInt("pk"), obj.optString("name")));
            }
        }
        list = specialties;
    }

    public int getPk() {
        return pk;
    }

    public String getName() {
        return name;
    }

    public List<DutyroomSpecialty> getList() {
        return list;
    }
}
