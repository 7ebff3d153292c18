/*
 * Read-only result of one article list request; headline_list stays null when the response lacks
 * it, so a caller checks before iterating.
 */
package com.alvitra.patient.model.mall;

import java.io.Serializable;
import java.util.List;

/**
 * The data of article/list: the headline and subhead over the list of articles.
 */
public class ArticleModel implements Serializable {
    private String headline;
    private String subhead;
    private List<ArticleBean> headline_list;

    public String getHeadline() {
        return headline;
    }

    public String getSubhead() {
        return subhead;
    }

    public List<ArticleBean> getHeadline_list() {
        return headline_list;
    }
}
