/*
 * Serializable carrier of two strings, mp and pub, the same pair that opens ShareArticleBean;
 * unset fields read as null.
 */
package com.alvitra.patient.model.mall;

import java.io.Serializable;

public class ShareProductBean implements Serializable{
    private String mp;
    private String pub;

    public String getMp() {
        return mp;
    }

    public void setMp(String mp) {
        this.mp = mp;
    }

    public String getPub() {
        return pub;
    }

    public void setPub(String pub) {
        this.pub = pub;
    }
}
