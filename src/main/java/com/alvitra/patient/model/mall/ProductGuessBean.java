/*
 * Holds one product entry with price figures, descriptive text, a made-in object, attribute and
 * tag lists, and two ints for a selection count and a selected flag. Getters and setters pass
 * values through unchanged, and nothing is derived or validated. Several fields that look numeric
 * are Strings here, so their text must be parsed before use in arithmetic.
 */
package com.alvitra.patient.model.mall;

import java.io.Serializable;
import java.util.List;

public class ProductGuessBean implements Serializable{
	/**
	 * id_product is a String here while ProductCartBean holds it as an int, so matching the two
	 * needs a parse, e.g. Integer.parseInt("12") == 12; parseInt throws NumberFormatException on
	 * null or non-digit text.
	 */
	private String id_product;
	private String kkid;
	/**
	 * quantity is text, while selectnum below is an int that nothing here keeps within it; a
	 * selection count of 5 against a quantity of "3" is accepted.
	 */
	private String quantity;
	/**
	 * price, wholesale_price, jd_price and tb_price are floats, but hospital_price below is a
	 * String, so comparing it with them needs Float.parseFloat first.
	 */
	private float price;
	private float wholesale_price;
	private float jd_price;
	private float tb_price;
	private String short_msg;
	/**
	 * Java serialization writes madein and the runtime lists in product_attribute and kkhtags too,
	 * so those types must be serializable for writing to succeed.
	 */
	private ProductMadeIn madein;
	private String guige;
	private String hospital_price;
	private String id_product_kkh;
	private String allowed_coupon;
	private String name;
	private String cover_img;
	private List<ProductAttribute> product_attribute;
	private List<String> kkhtags;
	/**
	 * selectnum and selected read 0 until set, so an entry never touched looks unselected with a
	 * count of zero.
	 */
	private int selectnum;
	private int selected;
	
	public int getSelectnum() {
		return selectnum;
	}
	public void setSelectnum(int selectnum) {
		this.selectnum = selectnum;
	}
	public int getSelected() {
		return selected;
	}
	public void setSelected(int selected) {
		this.selected = selected;
	}
	public String getId_product() {
		return id_product;
	}
	public void setId_product(String id_product) {
		this.id_product = id_product;
	}
	public String getKkid() {
		return kkid;
	}
	public void setKkid(String kkid) {
		this.kkid = kkid;
	}
	public String getQuantity() {
		return quantity;
	}
	public void setQuantity(String quantity) {
		this.quantity = quantity;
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
	public String getShort_msg() {
		return short_msg;
	}
	public void setShort_msg(String short_msg) {
		this.short_msg = short_msg;
	}
	public ProductMadeIn getMadein() {
		return madein;
	}
	public void setMadein(ProductMadeIn madein) {
		this.madein = madein;
	}
	public String getGuige() {
		return guige;
	}
	public void setGuige(String guige) {
		this.guige = guige;
	}
	public String getHospital_price() {
		return hospital_price;
	}
	public void setHospital_price(String hospital_price) {
		this.hospital_price = hospital_price;
	}
	public String getId_product_kkh() {
		return id_product_kkh;
	}
	public void setId_product_kkh(String id_product_kkh) {
		this.id_product_kkh = id_product_kkh;
	}
	public String getAllowed_coupon() {
		return allowed_coupon;
	}
	public void setAllowed_coupon(String allowed_coupon) {
		this.allowed_coupon = allowed_coupon;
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
	public List<ProductAttribute> getProduct_attribute() {
		return product_attribute;
	}
	public void setProduct_attribute(List<ProductAttribute> product_attribute) {
		this.product_attribute = product_attribute;
	}
	/**
	 * Returns the stored list itself, so tags added through it change this entry.
	 */
	public List<String> getKkhtags() {
		return kkhtags;
	}
	public void setKkhtags(List<String> kkhtags) {
		this.kkhtags = kkhtags;
	}
}
