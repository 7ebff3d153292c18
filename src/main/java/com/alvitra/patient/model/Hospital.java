/*
 * Parses a hospital directory response into an ordered list of section names and, for each
 * section, the hospitals listed under it. The public constructor builds the top-level object. Each
 * listed hospital is another Hospital made by the private constructor, which holds only a pk and a
 * name and leaves the section list and map null.
 */
package com.alvitra.patient.model;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class Hospital {

    private List<String> mSectionList;
    private Map<String, List<Hospital>> mList;
    private String mName;
    private int mPk;

    public Hospital(JSONObject jsonHospital) {
        JSONArray sections = jsonHospital.optJSONArray("sections");
        // Sections must be bound first, because bindHospitals walks mSectionList to choose which
        // arrays of hospitaldict to read.
        bindSections(sections);
        JSONObject hospitals = jsonHospital.optJSONObject("hospitaldict");
        bindHospitals(hospitals);
    }

    private Hospital(int pk, String name) {
        this.mPk = pk;
        this.mName = name;
    }

    private void bindSections(JSONArray jsonSections) {
        List<String> tmp = new ArrayList<>();
        for (int i = 0; i < jsonSections.length(); i++) {
            tmp.add(jsonSections.optString(i));
        }
        this.mSectionList = tmp;
    }

    private void bindHospitals(JSONObject jsonHospitals) {
        Map<String, List<Hospital>> tmp = new HashMap<>();
        for (String section : mSectionList) {
            List<Hospital> list = new ArrayList<>();
            // Only keys named in sections are read; any other keys in hospitaldict are ignored.
            JSONArray hospitals = jsonHospitals.optJSONArray(section);
            for (int i = 0; i < hospitals.length(); i++) {
                JSONObject obj = hospitals.optJSONObject(i);
                list.add(new Hospital(obj.optInt("pk"), obj.optString("name")));
            }
            tmp.put(section, list);
        }
        this.mList = tmp;
    }

    public int getPk() {
        return mPk;
    }

    public String getName() {
        return mName;
    }

    public List<String> getSectionList() {
        return mSectionList;
    }

    public Map<String, List<Hospital>> getList() {
        return mList;
    }
}
