/*
 * Parses disease names from server JSON: a single object gives one name, and an array gives a
 * holder whose list has one instance per object.
 */
package com.alvitra.patient.model;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A disease name offered when filling in a consultation: a doctor's follower tag or a search
 * suggestion. The array constructor builds a holder whose list holds the diseases.
 */
public class Disease {

    private String name;

    private List<Disease> diseaseList;

    /**
     * A null array gives an empty list.
     */
    public Disease(JSONArray jsonArray) {
        // The list exists even for a null array, so getDiseaseList never returns null on the
        // holder; on a single disease it stays null.
        diseaseList = new ArrayList<Disease>();
        if (jsonArray != null) {
            for (int i = 0; i < jsonArray.length(); i++) {
                diseaseList.add(new Disease(jsonArray.optJSONObject(i)));
            }
        }
    }

    public Disease(JSONObject json) {
        // A missing name key reads as an empty string.
        name = json.optString("name");
    }

    public String getName() {
        return name;
    }

    public List<Disease> getDiseaseList() {
        return diseaseList;
    }
}
