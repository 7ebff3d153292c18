/*
 * Serializable holder for one address, filled by JSON parsing and passed around whole; every field
 * has a getter and a setter, and nothing is checked on set.
 */
package com.alvitra.patient.model.mall;

import java.io.Serializable;

/**
 * A delivery address of the shop account. Field names are the JSON keys, so renaming one stops it
 * being filled. address1 holds the region ("province city district"), address2 the street.
 */
public class AddressBean implements Serializable{
	/**
	 * The address's id; 0 when the JSON has none.
	 */
	private int id_address;
	/**
	 * The name comes in two parts, kept as the server sends them.
	 */
	private String firstname;
	private String lastname;
	private String address1;
	private String address2;
	/**
	 * A long, so leading zeros are lost.
	 */
	private long phone;
	/**
	 * phone_mobile stays text, unlike phone, so its digits are kept exactly as sent.
	 */
	private String phone_mobile;
	/**
	 * 1 for the default address.
	 */
	private int is_default;

	public int getId_address() {
		return id_address;
	}
	public void setId_address(int id_address) {
		this.id_address = id_address;
	}
	public String getFirstname() {
		return firstname;
	}
	public void setFirstname(String firstname) {
		this.firstname = firstname;
	}
	public String getLastname() {
		return lastname;
	}
	public void setLastname(String lastname) {
		this.lastname = lastname;
	}
	public String getAddress1() {
		return address1;
	}
	public void setAddress1(String address1) {
		this.address1 = address1;
	}
	public String getAddress2() {
		return address2;
	}
	public void setAddress2(String address2) {
		this.address2 = address2;
	}
	public long getPhone() {
		return phone;
	}
	public void setPhone(long phone) {
		this.phone = phone;
	}
	public String getPhone_mobile() {
		return phone_mobile;
	}
	public void setPhone_mobile(String phone_mobile) {
		this.phone_mobile = phone_mobile;
	}
	public int getIs_default() {
		return is_default;
	}
	/**
	 * Any int is stored here; no check limits it to 0 or 1.
	 */
	public void setIs_default(int is_default) {
		this.is_default = is_default;
	}
}
