/*
 * Holds the state of one order as plain mutable fields: ids, state, payment and date text, money
 * figures, a delivery address and product lines. Setters store values as given and getters return
 * them as stored, so no total is recomputed when another field changes and no rule ties the fields
 * together. Primitive fields read as 0 until set, while String, address and list fields read as
 * null. The same class is nested in both OrderCreateModel and OrderDetailModel.
 */
package com.alvitra.patient.model.mall;

import java.io.Serializable;
import java.util.List;

/**
 * Java serialization also writes address_delivery and the runtime list in order_product_list, so
 * AddressBean, OrderCreateProductBean and that list implementation must be serializable for
 * writing to succeed.
 */
public class OrderDetailBean implements Serializable{
	private int id_order;
	private String kkid;
	private int id_carrier;
	private int id_customer;
	private String u_kkid;
	private int id_cart;
	private int id_address_delivery;
	private int current_state;
	private String payment;
	/**
	 * total_discounts and c_value are ints while the other money fields are float; in mixed
	 * arithmetic Java widens the int, so 5 + 19.5f gives 24.5f.
	 */
	private int total_discounts;
	/**
	 * The float amounts keep about seven significant digits and store decimals as the nearest
	 * binary value, so 19.9f is not exactly 19.9; round when formatting and compare with a
	 * tolerance rather than with ==.
	 */
	private float total_paid;
	private float total_paid_real;
	private float total_products;
	/**
	 * invoice_date, date_upd and date_add are kept as text and are never parsed here, so their
	 * format is whatever the setter received.
	 */
	private String invoice_date;
	private String reference;
	private int valid;
	private String c_kkid;
	private String shipping_number;
	private String delivery_number;
	private int c_value;
	private String ref_kkid;
	private String date_upd;
	private String date_add;
	/**
	 * order_price_allowed_coupon is an int while the wholesale and reduction prices beside it are
	 * floats; no method here relates them.
	 */
	private int order_price_allowed_coupon;
	private float order_wholesale_price;
	private float order_reduction_price;
	private int coupon_availability_num;
	/**
	 * address_delivery holds a whole AddressBean next to the int id_address_delivery, and nothing
	 * here checks that the two refer to the same address.
	 */
	private AddressBean address_delivery;
	/**
	 * order_product_list uses the same element type as OrderCreateModel's order_detail_list, but
	 * the two are separate references, so setting one does not fill the other.
	 */
	private List<OrderCreateProductBean> order_product_list;
	/**
	 * carrier_fee is stored on its own and is not added into total_paid or any other total by this
	 * class.
	 */
	private float carrier_fee;
	
	public int getId_order() {
		return id_order;
	}
	public void setId_order(int id_order) {
		this.id_order = id_order;
	}
	public String getKkid() {
		return kkid;
	}
	public void setKkid(String kkid) {
		this.kkid = kkid;
	}
	public int getId_carrier() {
		return id_carrier;
	}
	public void setId_carrier(int id_carrier) {
		this.id_carrier = id_carrier;
	}
	public int getId_customer() {
		return id_customer;
	}
	public void setId_customer(int id_customer) {
		this.id_customer = id_customer;
	}
	public String getU_kkid() {
		return u_kkid;
	}
	public void setU_kkid(String u_kkid) {
		this.u_kkid = u_kkid;
	}
	public int getId_cart() {
		return id_cart;
	}
	public void setId_cart(int id_cart) {
		this.id_cart = id_cart;
	}
	public int getId_address_delivery() {
		return id_address_delivery;
	}
	public void setId_address_delivery(int id_address_delivery) {
		this.id_address_delivery = id_address_delivery;
	}
	public int getCurrent_state() {
		return current_state;
	}
	public void setCurrent_state(int current_state) {
		this.current_state = current_state;
	}
	public String getPayment() {
		return payment;
	}
	public void setPayment(String payment) {
		this.payment = payment;
	}
	public int getTotal_discounts() {
		return total_discounts;
	}
	public void setTotal_discounts(int total_discounts) {
		this.total_discounts = total_discounts;
	}
	public float getTotal_paid() {
		return total_paid;
	}
	public void setTotal_paid(float total_paid) {
		this.total_paid = total_paid;
	}
	public float getTotal_paid_real() {
		return total_paid_real;
	}
	public void setTotal_paid_real(float total_paid_real) {
		this.total_paid_real = total_paid_real;
	}
	public float getTotal_products() {
		return total_products;
	}
	public void setTotal_products(float total_products) {
		this.total_products = total_products;
	}
	public String getInvoice_date() {
		return invoice_date;
	}
	public void setInvoice_date(String invoice_date) {
		this.invoice_date = invoice_date;
	}
	public String getReference() {
		return reference;
	}
	public void setReference(String reference) {
		this.reference = reference;
	}
	public int getValid() {
		return valid;
	}
	public void setValid(int valid) {
		this.valid = valid;
	}
	public String getC_kkid() {
		return c_kkid;
	}
	public void setC_kkid(String c_kkid) {
		this.c_kkid = c_kkid;
	}
	public String getShipping_number() {
		return shipping_number;
	}
	public void setShipping_number(String shipping_number) {
		this.shipping_number = shipping_number;
	}
	public String getDelivery_number() {
		return delivery_number;
	}
	public void setDelivery_number(String delivery_number) {
		this.delivery_number = delivery_number;
	}
	public int getC_value() {
		return c_value;
	}
	public void setC_value(int c_value) {
		this.c_value = c_value;
	}
	public String getRef_kkid() {
		return ref_kkid;
	}
	public void setRef_kkid(String ref_kkid) {
		this.ref_kkid = ref_kkid;
	}
	public String getDate_upd() {
		return date_upd;
	}
	public void setDate_upd(String date_upd) {
		this.date_upd = date_upd;
	}
	public String getDate_add() {
		return date_add;
	}
	public void setDate_add(String date_add) {
		this.date_add = date_add;
	}
	public int getOrder_price_allowed_coupon() {
		return order_price_allowed_coupon;
	}
	public void setOrder_price_allowed_coupon(int order_price_allowed_coupon) {
		this.order_price_allowed_coupon = order_price_allowed_coupon;
	}
	public float getOrder_wholesale_price() {
		return order_wholesale_price;
	}
	public void setOrder_wholesale_price(float order_wholesale_price) {
		this.order_wholesale_price = order_wholesale_price;
	}
	public float getOrder_reduction_price() {
		return order_reduction_price;
	}
	public void setOrder_reduction_price(float order_reduction_price) {
		this.order_reduction_price = order_reduction_price;
	}
	public int getCoupon_availability_num() {
		return coupon_availability_num;
	}
	public void setCoupon_availability_num(int coupon_availability_num) {
		this.coupon_availability_num = coupon_availability_num;
	}
	public AddressBean getAddress_delivery() {
		return address_delivery;
	}
	public void setAddress_delivery(AddressBean address_delivery) {
		this.address_delivery = address_delivery;
	}
	/**
	 * Returns the stored list itself, not a copy, so adding or removing lines through it changes
	 * this order.
	 */
	public List<OrderCreateProductBean> getOrder_product_list() {
		return order_product_list;
	}
	public void setOrder_product_list(List<OrderCreateProductBean> order_product_list) {
		this.order_product_list = order_product_list;
	}
	public float getCarrier_fee() {
		return carrier_fee;
	}
	public void setCarrier_fee(float carrier_fee) {
		this.carrier_fee = carrier_fee;
	}
}
