/*
 * Serializable, so a whole category can go into a Bundle. id_category and name have setters, while
 * img_kkh_url has none and comes only from parsing.
 */
package com.alvitra.patient.model.mall;

import java.io.Serializable;

/**
 * A shop category (v2/category/list): its id, name and picture URL. Passed to the category's
 * product list.
 */
public class ShopClassBean implements Serializable {
    private int id_category;
    private String name;
    private String img_kkh_url;

    public int getId_category() {
        return id_category;
    }

    public void setId_category(int id_category) {
        this.id_category = id_category;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getImg_kkh_url() {
        return img_kkh_url;
    }
}
