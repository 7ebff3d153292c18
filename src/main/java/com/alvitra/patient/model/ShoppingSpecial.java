/*
 * Copies four string keys of a JSON object into fields when constructed and exposes them through
 * getters; nothing changes them afterwards.
 */
package com.alvitra.patient.model;

import org.json.JSONObject;

/**
 * One special of the shop tab: a picture card with a type label and a title, opening its url.
 */
public class ShoppingSpecial {
    String title;
    String type;
    String picUrl;
    String url;

    /**
     * A missing key gives an empty string.
     */
    public ShoppingSpecial(JSONObject obj) {
        title = obj.optString("title");
        type = obj.optString("type");
        // The JSON key is pic_url, unlike the field name, so a rename of the field must keep the
        // key.
        picUrl = obj.optString("pic_url");
        url = obj.optString("url");
    }

    public String getTitle() {
        return title;
    }

    public String getType() {
        return type;
    }

    public String getPicUrl() {
        return picUrl;
    }

    public String getUrl() {
        return url;
    }
}
