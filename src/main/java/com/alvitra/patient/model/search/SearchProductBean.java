/*
 * Serializable search result for one product. It extends BaseSearchBean with identifiers, a name,
 * several prices, a cover image, a ProductMadeIn, tags, stock quantity, a short message and guige.
 * The accessors only store and return values, with no checks. Java serialization writes the
 * superclass fields only if BaseSearchBean is itself Serializable, and needs madein to be
 * serializable whenever it is non-null.
 */
package com.alvitra.patient.model.search;

import com.alvitra.patient.model.mall.ProductMadeIn;

import java.io.Serializable;

public class SearchProductBean extends BaseSearchBean implements Serializable{
    /**
     * Two integer ids are kept side by side, id_product and id_product_kkh, along with the string
     * kkid; none of them is derived from another here.
     */
    private int id_product;
    private int id_product_kkh;
    private String kkid;
    private String name;
    /**
     * The four price fields are float primitives, so an unset price reads as 0.0 and can't be told
     * apart from a real zero. Float also rounds decimal amounts; for example, 0.1f is stored as a
     * close binary approximation.
     */
    private float price;
    private float wholesale_price;
    private float tb_price;
    private float jd_price;
    private String cover_img;
    private ProductMadeIn madein;
    private String kkhtags;
    /**
     * quantity is a primitive, so it reads as 0 when never set.
     */
    private int quantity;
    private String short_msg;
    /**
     * hospital_price is an int, unlike the float prices. A caller must convert to int before
     * calling the setter, which drops any fractional part.
     */
    private int hospital_price;
    private String guige;

    public String getKkid() {
        return kkid;
    }

    public void setKkid(String kkid) {
        this.kkid = kkid;
    }

    public int getId_product_kkh() {
        return id_product_kkh;
    }

    public void setId_product_kkh(int id_product_kkh) {
        this.id_product_kkh = id_product_kkh;
    }

    public int getId_product() {
        return id_product;
    }

    public void setId_product(int id_product) {
        this.id_product = id_product;
    }

    public float getPrice() {
        return price;
    }

    public void setPrice(float price) {
        this.price = price;
    }

    public float getWholesale_price() {
        return wholesale_price;
    }

    public void setWholesale_price(float wholesale_price) {
        this.wholesale_price = wholesale_price;
    }

    public String getCover_img() {
        return cover_img;
    }

    public void setCover_img(String cover_img) {
        this.cover_img = cover_img;
    }

    public float getJd_price() {
        return jd_price;
    }

    public void setJd_price(float jd_price) {
        this.jd_price = jd_price;
    }

    public float getTb_price() {
        return tb_price;
    }

    public void setTb_price(float tb_price) {
        this.tb_price = tb_price;
    }

    public String getKkhtags() {
        return kkhtags;
    }

    public void setKkhtags(String kkhtags) {
        this.kkhtags = kkhtags;
    }

    public String getGuige() {
        return guige;
    }

    public void setGuige(String guige) {
        this.guige = guige;
    }

    public ProductMadeIn getMadein() {
        return madein;
    }

    public void setMadein(ProductMadeIn madein) {
        this.madein = madein;
    }

    public int getQuantity() {
        return quantity;
    }

    public void setQuantity(int quantity) {
        this.quantity = quantity;
    }

    public String getShort_msg() {
        return short_msg;
    }

    public void setShort_msg(String short_msg) {
        this.short_msg = short_msg;
    }

    public int getHospital_price() {
        return hospital_price;
    }

    public void setHospital_price(int hospital_price) {
        this.hospital_price = hospital_price;
    }


    public String getName() {
        return this.name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
