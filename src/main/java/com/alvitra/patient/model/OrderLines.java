/*
 * Serves both as the list of an order's line items and as each single item. The public constructor
 * takes the orderlines JSON array, builds one entry per element with the private constructor and
 * keeps the entries in mList. The container's own item fields stay at their defaults, and each
 * entry's mList stays null.
 */
package com.alvitra.patient.model;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class OrderLines {
    private double mUnitPrice;

    private String mItemName;

    private int mQuantity;

    private int mPk;

    private List<OrderLines> mList;

    private String mItemPic;

    private String mItemDesc;

    public OrderLines(JSONArray jsonOrderlines) {
        // For a null or empty array mList is left null, so callers of getList must handle null
        // rather than an empty list.
        if (jsonOrderlines != null && jsonOrderlines.length() != 0) {
            List<OrderLines> list = new ArrayList<>();
            for (int i = 0; i < jsonOrderlines.length(); i++) {
                JSONObject object = jsonOrderlines.optJSONObject(i);
                // The line's pk is taken from "item_pk", not from "pk".
                // unit_price comes in fen, as in DrugDetail.
                list.add(new OrderLines(object.optInt("item_pk"), object.optString("item_name"), object.optString("pic"),
                        object.optString("item_desc"), object.optInt("quantity"), object.optDouble("unit_price", 0) / 100));
            }
            mList = list;
        }
    }

    /**
     * unitPrice arrives already divided by 100, so a unit_price of 350 is stored as 3.5, and a
     * missing unit_price gives 0.
     */
    private OrderLines(int pk, String itemName, String itemPic, String itemDesc, int quantity, double unitPrice) {
        this.mPk = pk;
        this.mUnitPrice = unitPrice;
        this.mItemName = itemName;
        this.mItemPic = itemPic;
        this.mItemDesc = itemDesc;
        this.mQuantity = quantity;
    }

    public String getItemName() {
        return mItemName;
    }

    public int getQuantity() {
        return mQuantity;
    }

    public String getItemPic() {
        return mItemPic;
    }

    public String getItemDesc() {
        return mItemDesc;
    }

    public List<OrderLines> getList() {
        return mList;
    }

    public int getPk() {
        return mPk;
    }

    public double getUnitPrice() {
        return mUnitPrice;
    }
}
