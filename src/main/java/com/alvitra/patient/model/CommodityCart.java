/*
 * Holds a shopping cart's data: a total amount, an item count, two URL strings and a list of
 * CommodityDetail entries. It has no logic of its own, and each field is null or 0 until its
 * setter is called.
 */
package com.alvitra.patient.model;

import java.util.List;

public class CommodityCart {
	private long amount;
	private int commodity_num;
	private String url;
	private String cart_url;
	/**
	 * The setter stores the list it is given as is, without copying it.
	 */
	private List<CommodityDetail> commodity_list;

	public long getAmount() {
		return amount;
	}

	public void setAmount(long amount) {
		this.amount = amount;
	}

	public int getCommodity_num() {
		return commodity_num;
	}

	public void setCommodity_num(int commodity_num) {
		this.commodity_num = commodity_num;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getCart_url() {
		return cart_url;
	}

	public void setCart_url(String cart_url) {
		this.cart_url = cart_url;
	}

	public List<CommodityDetail> getCommodity_list() {
		return commodity_list;
	}

	public void setCommodity_list(List<CommodityDetail> commodity_list) {
		this.commodity_list = commodity_list;
	}

}
