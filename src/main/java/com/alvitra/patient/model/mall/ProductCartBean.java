/*
 * Holds one cart line: cart, product and attribute ids, quantity, a selected flag, stored price
 * totals, product info and its attributes. Every field is set and read as is. setQuantity does not
 * recompute item_total_price or the other totals, so code that changes quantity must also set the
 * totals again.
 */
package com.alvitra.patient.model.mall;

import java.io.Serializable;
import java.util.List;

public class ProductCartBean implements Serializable{
	private int id_cart;
	private int id_product;
	private int id_product_attribute;
	/**
	 * quantity and selected are ints that read 0 until set, so a line never filled in looks like
	 * zero items and not selected.
	 */
	private int quantity;
	private int selected;
	private String date_add;
	
	/**
	 * The four float totals are independent stored values; none is derived from another, from
	 * quantity or from p_info.
	 */
	private float item_total_price;
	private float item_total_org_price;
	private float item_total_price_coupon;
	private float item_total_org_price_coupon;
	/**
	 * The attributes appear twice, as this String and as the product_attribute list, and this
	 * class keeps no link between the two.
	 */
	private String product_attribute_string;
	
	/**
	 * Serializing a cart line also writes p_info and the runtime list in product_attribute, so
	 * their types must be serializable for writing to succeed.
	 */
	private ProductDetailBeanCart p_info;
	private List<ProductAttribute> product_attribute;
	
	public int getId_cart() {
		return id_cart;
	}
	public void setId_cart(int id_cart) {
		this.id_cart = id_cart;
	}
	public int getId_product() {
		return id_product;
	}
	public void setId_product(int id_product) {
		this.id_product = id_product;
	}
	public int getId_product_attribute() {
		return id_product_attribute;
	}
	public void setId_product_attribute(int id_product_attribute) {
		this.id_product_attribute = id_product_attribute;
	}
	public int getQuantity() {
		return quantity;
	}
	public void setQuantity(int quantity) {
		this.quantity = quantity;
	}
	public int getSelected() {
		return selected;
	}
	public void setSelected(int selected) {
		this.selected = selected;
	}
	public String getDate_add() {
		return date_add;
	}
	public void setDate_add(String date_add) {
		this.date_add = date_add;
	}
	public ProductDetailBeanCart getP_info() {
		return p_info;
	}
	public void setP_info(ProductDetailBeanCart p_info) {
		this.p_info = p_info;
	}
	/**
	 * Returns the stored list itself, so edits through it change this cart line.
	 */
	public List<ProductAttribute> getProduct_attribute() {
		return product_attribute;
	}
	public void setProduct_attribute(List<ProductAttribute> product_attribute) {
		this.product_attribute = product_attribute;
	}
	public float getItem_total_price() {
		return item_total_price;
	}
	public void setItem_total_price(float item_total_price) {
		this.item_total_price = item_total_price;
	}
	public float getItem_total_org_price() {
		return item_total_org_price;
	}
	public void setItem_total_org_price(float item_total_org_price) {
		this.item_total_org_price = item_total_org_price;
	}
	public float getItem_total_price_coupon() {
		return item_total_price_coupon;
	}
	public void setItem_total_price_coupon(float item_total_price_coupon) {
		this.item_total_price_coupon = item_total_price_coupon;
	}
	public float getItem_total_org_price_coupon() {
		return item_total_org_price_coupon;
	}
	public void setItem_total_org_price_coupon(float item_total_org_price_coupon) {
		this.item_total_org_price_coupon = item_total_org_price_coupon;
	}
	public String getProduct_attribute_string() {
		return product_attribute_string;
	}
	public void setProduct_attribute_string(String product_attribute_string) {
		this.product_attribute_string = product_attribute_string;
	}
}
