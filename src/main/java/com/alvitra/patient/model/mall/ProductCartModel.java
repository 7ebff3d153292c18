/*
 * Holds a whole cart: ids, date text, the list of cart lines, totals and a nested postage object.
 * total_price, total_org_price and total_num are stored values, not sums over product_list, so
 * replacing or editing the list leaves them unchanged until they are set as well.
 */
package com.alvitra.patient.model.mall;

import java.io.Serializable;
import java.util.List;

public class ProductCartModel implements Serializable{
	private int id_cart;
	private int id_carrier;
	private int id_address_delivery;
	private int id_customer;
	private int id_guest;
	private String date_add;
	private String date_upd;
	/**
	 * Null until set; the getter returns this same list, so cart lines added through it become
	 * part of this model.
	 */
	private List<ProductCartBean> product_list;
	private float total_price;
	private float total_org_price;
	/**
	 * total_num is an int while the two prices are floats; mixing them in arithmetic widens the
	 * int to float.
	 */
	private int total_num;
	private ProductCartPostage postage;
	
	public int getId_cart() {
		return id_cart;
	}
	public void setId_cart(int id_cart) {
		this.id_cart = id_cart;
	}
	public int getId_carrier() {
		return id_carrier;
	}
	public void setId_carrier(int id_carrier) {
		this.id_carrier = id_carrier;
	}
	public int getId_address_delivery() {
		return id_address_delivery;
	}
	public void setId_address_delivery(int id_address_delivery) {
		this.id_address_delivery = id_address_delivery;
	}
	public int getId_customer() {
		return id_customer;
	}
	public void setId_customer(int id_customer) {
		this.id_customer = id_customer;
	}
	public int getId_guest() {
		return id_guest;
	}
	public void setId_guest(int id_guest) {
		this.id_guest = id_guest;
	}
	public String getDate_add() {
		return date_add;
	}
	public void setDate_add(String date_add) {
		this.date_add = date_add;
	}
	public String getDate_upd() {
		return date_upd;
	}
	public void setDate_upd(String date_upd) {
		this.date_upd = date_upd;
	}
	public List<ProductCartBean> getProduct_list() {
		return product_list;
	}
	public void setProduct_list(List<ProductCartBean> product_list) {
		this.product_list = product_list;
	}
	public float getTotal_price() {
		return total_price;
	}
	public void setTotal_price(float total_price) {
		this.total_price = total_price;
	}
	public float getTotal_org_price() {
		return total_org_price;
	}
	public void setTotal_org_price(float total_org_price) {
		this.total_org_price = total_org_price;
	}
	public int getTotal_num() {
		return total_num;
	}
	public void setTotal_num(int total_num) {
		this.total_num = total_num;
	}
	public ProductCartPostage getPostage() {
		return postage;
	}
	public void setPostage(ProductCartPostage postage) {
		this.postage = postage;
	}
	
	/**
	 * ProductCartPostage is a non-static inner class, so each instance holds a hidden reference to
	 * a ProductCartModel and must be created through one, as in cart.new ProductCartPostage();
	 * Java serialization of it also writes that enclosing model.
	 */
	public class ProductCartPostage implements Serializable{
		/**
		 * exempt_num is a float and status is an int; no method here compares exempt_num with the
		 * cart totals.
		 */
		private float exempt_num;
		private int status;
		public float getExempt_num() {
			return exempt_num;
		}
		public void setExempt_num(float exempt_num) {
			this.exempt_num = exempt_num;
		}
		public int getStatus() {
			return status;
		}
		public void setStatus(int status) {
			this.status = status;
		}
	}
}
