/*
 * Reads one banner's name, picture URL, link URL and type from a JSON object.
 */
package com.alvitra.patient.model;

import org.json.JSONObject;

/**
 * One banner from account_status.banner. Type "ADV" banners go to the service page, the others to
 * the message page.
 */
public class Banner {

    private String mName;
    private String mPicUrl;
    private String mUrl;
    private String mType;

    public Banner(JSONObject o) {
        // optString does not throw on a missing key, so a partial object still builds a Banner,
        // and a value that is not a string comes back as its text.
        this.mName = o.optString("name");
        this.mPicUrl = o.optString("pic_url");
        this.mUrl = o.optString("url");
        this.mType = o.optString("type");
    }

    public String getName() {
        return mName;
    }

    public String getPicUrl() {
        return mPicUrl;
    }

    public String getUrl() {
        return mUrl;
    }

    public String getType() {
        return mType;
    }
}
