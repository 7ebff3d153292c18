/*
 * Holds one recharge's id, payment channel, cash amount and creation time with plain getters and
 * setters; being Serializable, an instance can be put in an Intent or a Bundle.
 */
package com.alvitra.patient.activity.recharge.model;

import java.io.Serializable;

/**
 * One recharge: the record that recharge/create returns and each row of the recharge history.
 * Field names are the JSON keys, so renaming one stops it being filled.
 */
public class RechargeRecordBean implements Serializable {
	private String kkid;
	/**
	 * "wx" or "alipay".
	 */
	private String channel;
	/**
	 * A whole number exactly as the JSON gives it; no unit conversion happens here.
	 */
	private int recharge_cash;
	/**
	 * Kept as the server's text; nothing here parses it.
	 */
	private String created_at;

	public String getKkid() {
		return kkid;
	}
	public void setKkid(String kkid) {
		this.kkid = kkid;
	}
	public String getChannel() {
		return channel;
	}
	public void setChannel(String channel) {
		this.channel = channel;
	}
	public int getRecharge_cash() {
		return recharge_cash;
	}
	public void setRecharge_cash(int recharge_cash) {
		this.recharge_cash = recharge_cash;
	}
	public String getCreated_at() {
		return created_at;
	}
	public void setCreated_at(String created_at) {
		this.created_at = created_at;
	}
}
