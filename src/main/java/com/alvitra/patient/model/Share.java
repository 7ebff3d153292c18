/*
 * Holds everything one share needs and does no work of its own: a caller fills it through setters
 * and hands it over, and the values are read back through getters. A picture can come as a URL in
 * imageUrl or imageUrlMomnet, or as a Bitmap already in memory. needShareAppMessage and
 * needShareTimeline have setters only, while needShareGroupchat and needShareWeibo can also be
 * read.
 */
package com.alvitra.patient.model;

import android.graphics.Bitmap;

import cn.sharesdk.onekeyshare.ShareContentCustomizeCallback;

/**
 * What ShareSDKManager shares: texts, links, the picture (a URL or a bitmap), the log to write and
 * which platforms to offer. Nothing sets comment, site or siteUrl, so they read null and the
 * manager falls back to the url.
 */
public class Share {

    private String title;
    private String titleUrl;
    private String text;
    private String url;
    private String imageUrl;
    /**
     * The picture used for the moments share.
     */
    private String imageUrlMomnet;
    /**
     * The setter stores the reference itself, so changes made to the bitmap after setBitmap show
     * in the share.
     */
    private Bitmap bitmap;
    private String comment;
    private String site;
    private String siteUrl;
    /**
     * usp and comId are carried as given; this class does nothing with them.
     */
    private String usp;
    private String comId;
    /**
     * The log record to write for this share; it stays null unless setSharedLog is called.
     */
    private SharedLog sharedLog;
    /**
     * Callback of the one-key share library that can adjust the content per platform; it is stored
     * and returned as given, and is null when unset.
     */
    private ShareContentCustomizeCallback shareContentCustomizeCallback;
    /**
     * The four platform flags default to false, so each platform is off until its setter is called
     * with true.
     */
    private boolean needShareAppMessage;
    private boolean needShareGroupchat;
    private boolean needShareTimeline;
    private boolean needShareWeibo;

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getTitleUrl() {
        return titleUrl;
    }

    public void setTitleUrl(String titleUrl) {
        this.titleUrl = titleUrl;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public String getImageUrlMomnet() {
        return imageUrlMomnet;
    }

    public void setImageUrlMomnet(String imageUrlMomnet) {
        this.imageUrlMomnet = imageUrlMomnet;
    }

    public Bitmap getBitmap() {
        return bitmap;
    }

    public void setBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    public String getComment() {
        return comment;
    }

    public String getSite() {
        return site;
    }

    public String getSiteUrl() {
        return siteUrl;
    }

    public String getUsp() {
        return usp;
    }

    public void setUsp(String usp) {
        this.usp = usp;
    }

    public String getComId() {
        return comId;
    }

    public void setComId(String comId) {
        this.comId = comId;
    }

    public SharedLog getSharedLog() {
        return sharedLog;
    }

    public void setSharedLog(SharedLog sharedLog) {
        this.sharedLog = sharedLog;
    }

    public ShareContentCustomizeCallback getShareContentCustomizeCallback() {
        return shareContentCustomizeCallback;
    }

    public void setShareContentCustomizeCallback(ShareContentCustomizeCallback shareContentCustomizeCallback) {
        this.shareContentCustomizeCallback = shareContentCustomizeCallback;
    }

    public void setNeedShareAppMessage(boolean needShareAppMessage) {
        this.needShareAppMessage = needShareAppMessage;
    }

    public boolean isNeedShareGroupchat() {
        return needShareGroupchat;
    }

    public void setNeedShareGroupchat(boolean needShareGroupchat) {
        this.needShareGroupchat = needShareGroupchat;
    }

    public void setNeedShareTimeline(boolean needShareTimeline) {
        this.needShareTimeline = needShareTimeline;
    }

    public boolean isNeedShareWeibo() {
        return needShareWeibo;
    }

    public void setNeedShareWeibo(boolean needShareWeibo) {
        this.needShareWeibo = needShareWeibo;
    }
}
