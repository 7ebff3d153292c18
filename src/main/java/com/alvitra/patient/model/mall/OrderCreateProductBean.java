/*
 * Mutable holder for one order line: name, quantity, a price and the nested product facts, each
 * with a getter and a setter.
 */
package com.alvitra.patient.model.mall;

import java.io.Serializable;

/**
 * One product line of an order. Field names are the JSON keys.
 */
public class OrderCreateProductBean implements Serializable{
	private String product_name;
	private int product_quantity;
	/**
	 * A float, so the amount carries binary rounding; format it before showing.
	 */
	private float original_wholesale_price;
	/**
	 * Filled from the nested p_info object; null when the JSON has none.
	 */
	private ProductDetailBeanCart p_info;

	public String getProduct_name() {
		return product_name;
	}
	public void setProduct_name(String product_name) {
		this.product_name = product_name;
	}
	public int getProduct_quantity() {
		return product_quantity;
	}
	public void setProduct_quantity(int product_quantity) {
		this.product_quantity = product_quantity;
	}
	public float getOriginal_wholesale_price() {
		return original_wholesale_price;
	}
	public void setOriginal_wholesale_price(float original_wholesale_price) {
		this.original_wholesale_price = original_wholesale_price;
	}
	public ProductDetailBeanCart getP_info() {
		return p_info;
	}
	public void setP_info(ProductDetailBeanCart p_info) {
		this.p_info = p_info;
	}
}
