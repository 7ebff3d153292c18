/*
 * Turns the JSON object a web page passes back into read-only fields: share texts and image, page
 * and button titles, and flags that steer sharing and the title bar. The JSON constructor reads
 * every key once, and no setter changes the values afterwards.
 */
package com.alvitra.patient.model;

import org.json.JSONObject;

/**
 * What a web page reports through the js bridge (return_jsonstr): the share content, the page
 * title and how the native title bar should behave. Missing keys read as "" or false.
 */
public class JsBridgeShare {

    /**
     * On an instance made by the no-argument constructor the strings are null, not "", and every
     * flag is false.
     */
    private String title;
    private String url;
    private String description;
    private String imgUrl;
    private String articleTitle;
    private String rightItemTitle;
    private String usp;
    private String comId;
    private boolean needAutoShare;
    private boolean backForceClose;
    private boolean hideButton;
    private boolean needShareAppMessage;
    private boolean needShareGroupchat;
    private boolean needShareTimeline;
    private boolean needShareWeibo;

    /**
     * Empty until the page reports.
     */
    public JsBridgeShare() {
    }

    /**
     * Each field maps one snake_case key, such as img_url to imgUrl; a page that sends only
     * {"title":"T"} gives title T, every other string "" and every flag false.
     */
    public JsBridgeShare(JSONObject o) {
        title = o.optString("title");
        url = o.optString("url");
        description = o.optString("description");
        imgUrl = o.optString("img_url");
        articleTitle = o.optString("article_title");
        rightItemTitle = o.optString("right_item_title");
        usp = o.optString("usp");
        comId = o.optString("com_id");
        // optBoolean also accepts the strings "true" and "false" in any case; any other value
        // reads as false.
        needAutoShare = o.optBoolean("need_auto_share");
        backForceClose = o.optBoolean("back_force_close");
        hideButton = o.optBoolean("hide_button");
        needShareAppMessage = o.optBoolean("need_share_app_message");
        needShareGroupchat = o.optBoolean("need_share_groupchat");
        needShareTimeline = o.optBoolean("need_share_timeline");
        needShareWeibo = o.optBoolean("need_share_weibo");
    }

    public String getTitle() {
        return title;
    }

    public String getUrl() {
        return url;
    }

    public String getDescription() {
        return description;
    }

    public String getImgUrl() {
        return imgUrl;
    }

    public String getArticleTitle() {
        return articleTitle;
    }

    public String getRightItemTitle() {
        return rightItemTitle;
    }

    public String getUsp() {
        return usp;
    }

    public String getComId() {
        return comId;
    }

    public boolean isNeedAutoShare() {
        return needAutoShare;
    }

    public boolean isBackForceClose() {
        return backForceClose;
    }

    public boolean isHideButton() {
        return hideButton;
    }

    public boolean isNeedShareAppMessage() {
        return needShareAppMessage;
    }

    public boolean isNeedShareGroupchat() {
        return needShareGroupchat;
    }

    public boolean isNeedShareTimeline() {
        return needShareTimeline;
    }

    public boolean isNeedShareWeibo() {
        return needShareWeibo;
    }
}
