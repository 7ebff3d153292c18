/*
 * Bundles one order with its list of charges for serialization; both start null, and the list
 * getter returns the stored list itself, so changes made through it reach this model.
 */
package com.alvitra.patient.model.mall;

import java.io.Serializable;
import java.util.List;

public class OrderDetailModel implements Serializable{
	private OrderDetailBean order;
	private List<OrderDetailCharge> charge_list;
	
	public List<OrderDetailCharge> getCharge_list() {
		return charge_list;
	}
	public void setCharge_list(List<OrderDetailCharge> charge_list) {
		this.charge_list = charge_list;
	}
	public OrderDetailBean getOrder() {
		return order;
	}
	public void setOrder(OrderDetailBean order) {
		this.order = order;
	}
}
