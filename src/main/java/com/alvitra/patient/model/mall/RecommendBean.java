/*
 * Mutable holder for one recommended product, filled by JSON parsing, with a getter and a setter
 * per field.
 */
package com.alvitra.patient.model.mall;

import java.io.Serializable;

/**
 * A product in one of the shop's recommendation lists. Field names are the JSON keys. The prices
 * are kept as the text the server sends.
 */
public class RecommendBean implements Serializable{
	private String kkid;
	private String name;
	/**
	 * Unlike ProductDetailBean's floats, these prices are strings: they show as sent, but any
	 * arithmetic needs parsing first, which fails on null or non-numeric text.
	 */
	private String price;
	private String wholesale_price;
	/**
	 * The picture URL.
	 */
	private String images;

	public String getKkid() {
		return kkid;
	}
	public void setKkid(String kkid) {
		this.kkid = kkid;
	}
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public String getPrice() {
		return price;
	}
	public void setPrice(String price) {
		this.price = price;
	}
	public String getWholesale_price() {
		return wholesale_price;
	}
	public void setWholesale_price(String wholesale_price) {
		this.wholesale_price = wholesale_price;
	}
	public String getImages() {
		return images;
	}
	public void setImages(String images) {
		this.images = images;
	}
}
