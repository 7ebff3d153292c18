/*
 * Read-only holder filled by JSON parsing, with no setters. Nested objects and lists are filled
 * from nested JSON the same way and stay null when their key is missing.
 */
package com.alvitra.patient.model.mall;

import java.io.Serializable;
import java.util.List;

/**
 * A product as v2/product/view/ answers it: prices, made-in, the pager images, the detail images,
 * the attribute rows (attribute1) and the share data. Field names are the JSON keys.
 */
public class ProductDetailBean implements Serializable {
    private String kkid;
    private String name;
    private String description;
    /**
     * The four prices are floats as sent, so a missing one reads 0 and amounts carry binary
     * rounding.
     */
    private float price;
    private float wholesale_price;
    private float jd_price;
    private float tb_price;
    private String guige;
    private ProductMadeIn madein;
    /**
     * Both image lists hold ProductImageInfo entries; images and images_detail are separate keys
     * and either may be absent.
     */
    private List<ProductImageInfo> images;
    private List<ProductImageInfo> images_detail;
    private ProductAttributeModel attribute1;
    /**
     * share holds the article data used to share this product.
     */
    private ShareArticleBean share;

    public String getKkid() {
        return kkid;
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    public float getPrice() {
        return price;
    }

    public float getWholesale_price() {
        return wholesale_price;
    }

    public float getJd_price() {
        return jd_price;
    }

    public float getTb_price() {
        return tb_price;
    }

    public String getGuige() {
        return guige;
    }

    public ProductMadeIn getMadein() {
        return madein;
    }

    public List<ProductImageInfo> getImages() {
        return images;
    }

    public List<ProductImageInfo> getImages_detail() {
        return images_detail;
    }

    public ProductAttributeModel getAttribute1() {
        return attribute1;
    }

    public ShareArticleBean getShare() {
        return share;
    }
}
