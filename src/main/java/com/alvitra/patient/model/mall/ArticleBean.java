/*
 * Read-only holder for one article row, filled by JSON parsing; with no setters, its values come
 * only from the parsed data, and a missing aid reads 0.
 */
package com.alvitra.patient.model.mall;

import java.io.Serializable;

/**
 * A science article in the mall's headline list (article/list). Field names are the JSON keys;
 * aid is the article's id on the article host.
 */
public class ArticleBean implements Serializable {
    private int aid;
    private String title;
    private String title_content;
    private String imgurl;

    public int getAid() {
        return aid;
    }

    public String getTitle() {
        return title;
    }

    public String getTitle_content() {
        return title_content;
    }

    public String getImgurl() {
        return imgurl;
    }
}
