/*
 * Holds one offer's pay amount, extra cash and hot flag as ints with plain getters and setters;
 * being Serializable, an offer can be put in a Bundle.
 */
package com.alvitra.patient.activity.recharge.model;

import java.io.Serializable;

/**
 * One recharge offer from recharge/getrules: pay amount_money and re_cash is added on top.
 * Field names are the JSON keys.
 */
public class RechargeRuleBean implements Serializable {
	/**
	 * Whole numbers only, so a fractional amount cannot be held.
	 */
	private int amount_money;
	private int re_cash;
	/**
	 * 1 marks the offer that is preselected.
	 */
	private int is_hot;

	public int getAmount_money() {
		return amount_money;
	}
	public void setAmount_money(int amount_money) {
		this.amount_money = amount_money;
	}
	public int getRe_cash() {
		return re_cash;
	}
	public void setRe_cash(int re_cash) {
		this.re_cash = re_cash;
	}
	public int getIs_hot() {
		return is_hot;
	}
	public void setIs_hot(int is_hot) {
		this.is_hot = is_hot;
	}
}
