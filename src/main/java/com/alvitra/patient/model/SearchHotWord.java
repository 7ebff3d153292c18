/*
 * Reads a hot keyword and its type from JSON, taking the type from the keyword_type key; missing
 * keys read as "".
 */
package com.alvitra.patient.model;

import org.json.JSONObject;

/**
 * One hot search keyword with its keyword type (DOC, HOP, DEP or DIS), as the search passes it on.
 */
public class SearchHotWord {
    private String keyword;
    private String type;

    public SearchHotWord(JSONObject o) {
        this.keyword = o.optString("keyword");
        this.type = o.optString("keyword_type");
    }

    public String getKeyword() {
        return keyword;
    }

    public String getType() {
        return type;
    }
}
