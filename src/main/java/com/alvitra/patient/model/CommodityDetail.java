/*
 * Stores one commodity line with its amounts, quantity, item and SKU identifiers, picture, enable
 * and SKU flags, and publish time, all through plain getters and setters with no validation.
 * Because it implements Serializable, an instance can go through Java serialization, for example
 * as a Bundle extra. For that to work, the List stored in sku_list must itself be serializable.
 * Amounts are longs here, while Commodity uses ints.
 */
package com.alvitra.patient.model;

import java.io.Serializable;
import java.util.List;

public class CommodityDetail implements Serializable {
    /**
     * Nothing relates this to original_amount or quantity. No total is computed in this class.
     */
    private long amount;
    private int quantity;
    private int id;
    private String name;
    private int item_id;
    private long original_amount;
    private boolean is_enable;
    private String type;
    private String sku;
    private int sku_id;
    private String pic;
    private boolean is_sku;
    /**
     * Null until setSku_list is called. The setter stores the caller's list without copying it, so
     * later changes to that list show through getSku_list.
     */
    private List<Integer> sku_list;
    private long publish_ts;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getItem_id() {
        return item_id;
    }

    public void setItem_id(int item_id) {
        this.item_id = item_id;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getQuantity() {
        return quantity;
    }

    public void setQuantity(int quantity) {
        this.quantity = quantity;
    }

    public long getOriginal_amount() {
        return original_amount;
    }

    public void setOriginal_amount(long original_amount) {
        this.original_amount = original_amount;
    }

    public long getAmount() {
        return amount;
    }

    public void setAmount(long amount) {
        this.amount = amount;
    }

    /**
     * The getter is named after the field, not with the usual isEnable form. Code that finds
     * properties by the bean naming pattern will not see it as a getter.
     */
    public boolean is_enable() {
        return is_enable;
    }

    public void setIs_enable(boolean is_enable) {
        this.is_enable = is_enable;
    }

    /**
     * Follows the same naming as is_enable(). The value is set only through setIs_sku.
     */
    public boolean is_sku() {
        return is_sku;
    }

    public void setIs_sku(boolean is_sku) {
        this.is_sku = is_sku;
    }

    public String getSku() {
        return sku;
    }

    public void setSku(String sku) {
        this.sku = sku;
    }

    public int getSku_id() {
        return sku_id;
    }

    public void setSku_id(int sku_id) {
        this.sku_id = sku_id;
    }

    public List<Integer> getSku_list() {
        return sku_list;
    }

    public void setSku_list(List<Integer> sku_list) {
        this.sku_list = sku_list;
    }

    public long getPublish_ts() {
        return publish_ts;
    }

    public void setPublish_ts(long publish_ts) {
        this.publish_ts = publish_ts;
    }

    public String getPic() {
        return pic;
    }

    public void setPic(String pic) {
        this.pic = pic;
    }

}
