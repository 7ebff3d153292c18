/*
 * Turns a hot-search response into a list of keywords, each one a HotSearch that carries a pk, the
 * keyword and its keyword_type string. The JSON constructor builds the container, and the
 * three-argument constructor builds each entry, whose own hotSearches stays null.
 */
package com.alvitra.patient.model;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class HotSearch {

    public enum KeyWordType{
        DOC, HOP, DEP, DIS;
    }

    private int pk;
    private String keyword;
    private String type;
    private List<HotSearch> hotSearches;

    public HotSearch(JSONObject jsonHotSearch) {
        JSONArray list = jsonHotSearch.optJSONArray("objects");
        if (hotSearches == null) {
            hotSearches = new ArrayList<>();
        }
        // Without an objects array the list stays empty rather than null.
        if (list != null) {
            for (int i = 0; i < list.length(); i++) {
                JSONObject object = list.optJSONObject(i);
                // type keeps the raw keyword_type string; nothing here maps it onto KeyWordType.
                hotSearches.add(new HotSearch(object.optInt("pk"), object.optString("keyword"), object.optString("keyword_type")));
            }
        }
    }

    public HotSearch(int pk, String keyword, String keyword_type) {
        this.pk = pk;
        this.keyword = keyword;
        this.type = keyword_type;
    }

    public int getPk() {
        return pk;
    }

    public String getKeyword() {
        return keyword;
    }

    public String getType() {
        return type;
    }

    public List<HotSearch> getHotSearches() {
        return hotSearches;
    }
}
