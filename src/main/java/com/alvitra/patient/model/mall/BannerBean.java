/*
 * Read-only banner data filled by JSON parsing, with no setters. type decides which of id_product
 * and act_url is meant, while imgurl is kept for either type.
 */
package com.alvitra.patient.model.mall;

import java.io.Serializable;

/**
 * A banner of the mall's top pager (v2/apost/minbanner). type 1 opens the product id_product,
 * type 0 opens the page at act_url.
 */
public class BannerBean implements Serializable {
    private int type;
    private int id_product;
    private String imgurl;
    private String act_url;

    public int getType() {
        return type;
    }

    public int getId_product() {
        return id_product;
    }

    public String getImgurl() {
        return imgurl;
    }

    public String getAct_url() {
        return act_url;
    }
}
