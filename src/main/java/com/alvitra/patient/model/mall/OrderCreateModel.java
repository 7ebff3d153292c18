/*
 * Pairs an order with its list of product lines for serialization; both start null, and the list
 * getter returns the stored list itself, so editing it edits this model.
 */
package com.alvitra.patient.model.mall;

import java.io.Serializable;
import java.util.List;

public class OrderCreateModel implements Serializable{
	private List<OrderCreateProductBean> order_detail_list;
	private OrderDetailBean order;
	
	public List<OrderCreateProductBean> getOrder_detail_list() {
		return order_detail_list;
	}
	public void setOrder_detail_list(List<OrderCreateProductBean> order_detail_list) {
		this.order_detail_list = order_detail_list;
	}
	public OrderDetailBean getOrder() {
		return order;
	}
	public void setOrder(OrderDetailBean order) {
		this.order = order;
	}
}
