/*
 * Serializable carrier of six string fields for sharing an article: mp, pub, url, mp_path,
 * share_title and share_img. The getters and setters store and return values unchanged, and any
 * field never set reads as null.
 */
package com.alvitra.patient.model.mall;

import java.io.Serializable;

public class ShareArticleBean implements Serializable {
    private String mp;
    private String pub;
    private String url;
    /**
     * mp_path sits beside mp. The first two fields match ShareProductBean, which holds only mp and
     * pub.
     */
    private String mp_path;
    private String share_title;
    private String share_img;

    public String getMp() {
        return this.mp;
    }

    public void setMp(String mp) {
        this.mp = mp;
    }

    public String getPub() {
        return this.pub;
    }

    public void setPub(String pub) {
        this.pub = pub;
    }

    public String getUrl() {
        return this.url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getMp_path() {
        return this.mp_path;
    }

    public void setMp_path(String mp_path) {
        this.mp_path = mp_path;
    }

    public String getShare_title() {
        return this.share_title;
    }

    public void setShare_title(String share_title) {
        this.share_title = share_title;
    }

    public String getShare_img() {
        return this.share_img;
    }

    public void setShare_img(String share_img) {
        this.share_img = share_img;
    }

}
