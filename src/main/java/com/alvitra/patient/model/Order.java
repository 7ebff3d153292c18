/*
 * Holds one entry of an order list: its pk, status code, status description, picture URL and line
 * items. OrderLines parses the line items from the orderlines array. When that array is missing or
 * empty, the OrderLines object is still created, but its getList returns null.
 */
package com.alvitra.patient.model;

import org.json.JSONArray;
import org.json.JSONObject;

public class Order {
    private long mOrderPk;
    private String mStatus;
    private String mStatusDesc;
    private OrderLines mOrderLines;
    private String mPicUrl;

    public Order(JSONObject jsonOrder) {
        mOrderPk = jsonOrder.optLong("order_pk");
        mStatus = jsonOrder.optString("status");
        mStatusDesc = jsonOrder.optString("status_desc");
        mPicUrl = jsonOrder.optString("order_pic_url");

        JSONArray lines = jsonOrder.optJSONArray("orderlines");
        mOrderLines = new OrderLines(lines);
    }

    public long getOrderPk() {
        return mOrderPk;
    }

    public String getStatus() {
        return mStatus;
    }

    public String getStatusDesc() {
        return mStatusDesc;
    }

    public String getPicUrl() {
        return mPicUrl;
    }

    public OrderLines getOrderLines() {
        return mOrderLines;
    }
}
