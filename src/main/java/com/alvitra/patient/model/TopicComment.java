/*
 * Maps one comment JSON object onto fields and follows a quoted comment recursively, so each quote
 * becomes its own TopicComment; the no-argument constructor plus the setters allow building one by
 * hand.
 */
package com.alvitra.patient.model;

import org.json.JSONObject;

public class TopicComment {
    long pk;
    long creatorPk;
    String creatorName;
    String creatorPicUrl;
    String content;
    long createTs;
    /**
     * The comment this one quotes, or null when there is none; a quote can itself hold a quote, to
     * whatever depth the JSON nests.
     */
    TopicComment quote;

    public TopicComment() {

    }

    public TopicComment(JSONObject jsonObj) {
        pk = jsonObj.optLong("pk");
        creatorPk = jsonObj.optLong("creator_pk");
        creatorName = jsonObj.optString("creator_name");
        // Unlike TopicMessage, the picture key read here is creator_header_pic_url.
        creatorPicUrl = jsonObj.optString("creator_header_pic_url");
        content = jsonObj.optString("content");
        createTs = jsonObj.optLong("create_ts");
        // Only an object value under "quote" is parsed; a missing key or a non-object value leaves
        // quote null.
        if (jsonObj.optJSONObject("quote") != null) {
            quote = new TopicComment(jsonObj.optJSONObject("quote"));
        } else {
            quote = null;
        }
    }

    public long getPk() {
        return pk;
    }

    public void setPk(long pk) {
        this.pk = pk;
    }

    public long getCreatorPk() {
        return creatorPk;
    }

    public void setCreatorPk(long creatorPk) {
        this.creatorPk = creatorPk;
    }

    public String getCreatorName() {
        return creatorName;
    }

    public void setCreatorName(String creatorName) {
        this.creatorName = creatorName;
    }

    public String getCreatorPicUrl() {
        return creatorPicUrl;
    }

    public void setCreatorPicUrl(String creatorPicUrl) {
        this.creatorPicUrl = creatorPicUrl;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public long getCreateTs() {
        return createTs;
    }

    public void setCreateTs(long createTs) {
        this.createTs = createTs;
    }

    public TopicComment getQuote() {
        return quote;
    }

    public void setQuote(TopicComment quote) {
        this.quote = quote;
    }
}
