/*
 * Mutable holder for the product facts inside a cart or order line, with a getter and a setter per
 * field. It repeats part of ProductDetailBean's keys and adds id_product_kkh, cover_img and the
 * two flags, with a single cover picture in place of image lists.
 */
package com.alvitra.patient.model.mall;

import java.io.Serializable;

/**
 * The product facts carried with a cart line or an order line (p_info). Field names are the JSON
 * keys.
 */
public class ProductDetailBeanCart implements Serializable{
	/**
	 * kkid is a string key, named the same as in ProductDetailBean, RecommendBean and
	 * SearchSalerankBean.
	 */
	private String kkid;
	private String id_product_kkh;
	private String name;
	private String cover_img;
	private String guige;
	/**
	 * Prices are floats as sent; a missing one reads 0.
	 */
	private float price;
	private float wholesale_price;
	private float jd_price;
	private float tb_price;
	/**
	 * 1 while the product is on sale.
	 */
	private int active;
	/**
	 * 1 when a coupon may be used on it.
	 */
	private int allowed_coupon;

	public String getKkid() {
		return kkid;
	}
	public void setKkid(String kkid) {
		this.kkid = kkid;
	}
	public String getId_product_kkh() {
		return id_product_kkh;
	}
	public void setId_product_kkh(String id_product_kkh) {
		this.id_product_kkh = id_product_kkh;
	}
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public String getCover_img() {
		return cover_img;
	}
	public void setCover_img(String cover_img) {
		this.cover_img = cover_img;
	}
	public String getGuige() {
		return guige;
	}
	public void setGuige(String guige) {
		this.guige = guige;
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
	public int getActive() {
		return active;
	}
	/**
	 * Any int is stored; no check limits active or allowed_coupon to 0 and 1.
	 */
	public void setActive(int active) {
		this.active = active;
	}
	public int getAllowed_coupon() {
		return allowed_coupon;
	}
	public void setAllowed_coupon(int allowed_coupon) {
		this.allowed_coupon = allowed_coupon;
	}
}
