/*
 * Carries a postage record: an id, an int free-shipping flag and a float amount. Nothing links the
 * fields, so postage keeps its value whatever is_free_shipping holds.
 */
package com.alvitra.patient.model.mall;

import java.io.Serializable;

public class PostageBean implements Serializable{
	private int id;
	private int is_free_shipping;
	private float postage;
	
	public int getId() {
		return id;
	}
	public void setId(int id) {
		this.id = id;
	}
	public int getIs_free_shipping() {
		return is_free_shipping;
	}
	public void setIs_free_shipping(int is_free_shipping) {
		this.is_free_shipping = is_free_shipping;
	}
	public float getPostage() {
		return postage;
	}
	public void setPostage(float postage) {
		this.postage = postage;
	}
}
