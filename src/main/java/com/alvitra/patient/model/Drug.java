/*
 * Represents a drug row that is either a title header or a drug item. The String constructor sets
 * TITLE, and the JSON constructor sets DRUG from the item_pk, item_name and pic keys. The pk, name
 * and picture constructor leaves type null unless setType is called.
 */
package com.alvitra.patient.model;

import org.json.JSONObject;

public class Drug {
    long pk;
    String name;
    String picUrl;
    DrugItemType type;

    public Drug() {
        super();
    }

    /**
     * Leaves type null, unlike the other two constructors with arguments.
     */
    public Drug(long pk, String name, String picUrl) {
        this.pk = pk;
        this.name = name;
        this.picUrl = picUrl;
    }

    public Drug(String name) {
        this.name = name;
        this.type = DrugItemType.TITLE;
    }

    public Drug(JSONObject obj) {
        super();
        pk = obj.optLong("item_pk");
        name = obj.optString("item_name");
        picUrl = obj.optString("pic");
        this.type = DrugItemType.DRUG;
    }

    public long getPk() {
        return pk;
    }

    public void setPk(long pk) {
        this.pk = pk;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPicUrl() {
        return picUrl;
    }

    public void setPicUrl(String picUrl) {
        this.picUrl = picUrl;
    }

    public DrugItemType getType() {
        return type;
    }

    public void setType(DrugItemType type) {
        this.type = type;
    }

    public enum DrugItemType {
        DRUG, TITLE
    }
}
