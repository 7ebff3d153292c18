package com.alvitra.patient.model;

import org.json.JSONObject;

/**
 * A hospital in the doctor search filter. spell is the name's pinyin, which sorts the list into
 * letter groups; status is the tick shown on the chosen one.
 */
public class SearchHospital {

    private String name;
    private String spell;
    private boolean hot;
    private boolean status;

    public SearchHospital(JSONObject o) {
        this.name = o.optString("name");
        this.spell = o.optString("spell");
        this.hot = o.optBoolean("is_hot");
    }

    public String getName() {
        return name;
    }

    public String getSpell() {
        return spell;
    }

    public boolean isHot() {
        return hot;
    }

    public boolean isStatus() {
        return status;
    }

    public void setStatus(boolean status) {
        this.status = status;
    }
}
