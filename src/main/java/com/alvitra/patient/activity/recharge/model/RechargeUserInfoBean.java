/*
 * Holds the account balance, today's recharged total and the member flag with plain getters and
 * setters; being Serializable, the account can be put in a Bundle.
 */
package com.alvitra.patient.activity.recharge.model;

import java.io.Serializable;

/**
 * The account from user/accountinfo: balance, today's recharges and the vip flag. Field names are
 * the JSON keys.
 */
public class RechargeUserInfoBean implements Serializable {
	/**
	 * A float, so unlike the int fields the balance can carry a fractional part.
	 */
	private float amount;
	private int today_amount;
	/**
	 * 1 for a member.
	 */
	private int is_vip;

	public float getAmount() {
		return amount;
	}
	public void setAmount(float amount) {
		this.amount = amount;
	}
	public int getToday_amount() {
		return today_amount;
	}
	public void setToday_amount(int today_amount) {
		this.today_amount = today_amount;
	}
	public int getIs_vip() {
		return is_vip;
	}
	public void setIs_vip(int is_vip) {
		this.is_vip = is_vip;
	}
}
