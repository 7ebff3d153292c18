/*
 * Holds one coupon record as plain mutable state, with a getter and a setter for each private
 * field that store and return the value unchanged. No method validates, converts or derives
 * anything, so every rule about ranges and about how fields relate stays with the callers. The int
 * and long fields read as 0 until set, and the String and object fields read as null, so an unset
 * value looks the same as a real 0.
 */
package com.alvitra.patient.model.mall;

import java.io.Serializable;

/**
 * Java serialization writes every field, including category_data, so when category_data is
 * non-null, CouponCategoryBean must itself be Serializable or writing the coupon fails with
 * NotSerializableException.
 */
public class CouponBean implements Serializable{
	private int availability;
	private String created;
	private int min_use_price;
	private int success;
	private String submitted_by;
	private String expiry_date;
	private String last_used;
	/**
	 * coupon_value and min_use_price are ints, so they hold whole amounts only; a fractional
	 * amount needs an explicit cast or rounding before it can be passed to their setters.
	 */
	private int coupon_value;
	private String coupon_code;
	private String u_kkid;
	private String kkid;
	private int fail;
	private int status;
	/**
	 * create_date is the only date field held as a long; created, expiry_date, last_used and
	 * update_date are Strings, so comparing or sorting across them needs a separate parse for each
	 * kind.
	 */
	private long create_date;
	private String update_date;
	private int locked;
	private String channel;
	private int coupon_type;
	/**
	 * category is a plain int and category_data is a separate object; nothing here keeps the two
	 * in step, so setting one leaves the other as it was.
	 */
	private int category;
	private CouponCategoryBean category_data;
	public int getAvailability() {
		return availability;
	}
	public void setAvailability(int availability) {
		this.availability = availability;
	}
	public String getCreated() {
		return created;
	}
	public void setCreated(String created) {
		this.created = created;
	}
	public int getMin_use_price() {
		return min_use_price;
	}
	public void setMin_use_price(int min_use_price) {
		this.min_use_price = min_use_price;
	}
	public int getSuccess() {
		return success;
	}
	public void setSuccess(int success) {
		this.success = success;
	}
	public String getSubmitted_by() {
		return submitted_by;
	}
	public void setSubmitted_by(String submitted_by) {
		this.submitted_by = submitted_by;
	}
	public String getExpiry_date() {
		return expiry_date;
	}
	public void setExpiry_date(String expiry_date) {
		this.expiry_date = expiry_date;
	}
	public String getLast_used() {
		return last_used;
	}
	public void setLast_used(String last_used) {
		this.last_used = last_used;
	}
	public int getCoupon_value() {
		return coupon_value;
	}
	public void setCoupon_value(int coupon_value) {
		this.coupon_value = coupon_value;
	}
	public String getCoupon_code() {
		return coupon_code;
	}
	public void setCoupon_code(String coupon_code) {
		this.coupon_code = coupon_code;
	}
	public String getU_kkid() {
		return u_kkid;
	}
	public void setU_kkid(String u_kkid) {
		this.u_kkid = u_kkid;
	}
	public String getKkid() {
		return kkid;
	}
	public void setKkid(String kkid) {
		this.kkid = kkid;
	}
	public int getFail() {
		return fail;
	}
	public void setFail(int fail) {
		this.fail = fail;
	}
	public int getStatus() {
		return status;
	}
	public void setStatus(int status) {
		this.status = status;
	}
	public long getCreate_date() {
		return create_date;
	}
	public void setCreate_date(long create_date) {
		this.create_date = create_date;
	}
	public String getUpdate_date() {
		return update_date;
	}
	public void setUpdate_date(String update_date) {
		this.update_date = update_date;
	}
	public int getLocked() {
		return locked;
	}
	public void setLocked(int locked) {
		this.locked = locked;
	}
	public String getChannel() {
		return channel;
	}
	public void setChannel(String channel) {
		this.channel = channel;
	}
	public int getCoupon_type() {
		return coupon_type;
	}
	public void setCoupon_type(int coupon_type) {
		this.coupon_type = coupon_type;
	}
	public int getCategory() {
		return category;
	}
	public void setCategory(int category) {
		this.category = category;
	}
	/**
	 * Returns the stored reference itself, so any change made through the returned object is seen
	 * by this coupon too.
	 */
	public CouponCategoryBean getCategory_data() {
		return category_data;
	}
	public void setCategory_data(CouponCategoryBean category_data) {
		this.category_data = category_data;
	}
}
