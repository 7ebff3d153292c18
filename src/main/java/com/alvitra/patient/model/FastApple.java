/*
 * Turns a server reply into gift option entries: the public constructor walks the objects array
 * and calls the private constructor once per element, so only the outer object has a list and only
 * the entries have values.
 */
package com.alvitra.patient.model;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A flash gift option: sending it gives the doctor amount apples plus fee apples for a quicker
 * reply. Like Address, the object built from a response holds only the parsed list of options.
 */
public class FastApple {
    private long pk;
    private int amount;
    private int fee;
    private ArrayList<FastApple> list;

    public FastApple(JSONObject json) {
        JSONArray array = json.optJSONArray("objects");
        list = new ArrayList<FastApple>();
        // The null check sits in the loop condition, so a missing objects array leaves the list
        // empty, never null.
        for (int i = 0; array != null && i < array.length(); i++) {
            JSONObject object = array.optJSONObject(i);
            // Missing keys read as 0; for example {"pk":5,"amount":10} gives pk 5, amount 10 and
            // fee 0.
            list.add(new FastApple(object.optLong("pk"), object.optInt("amount"), object.optInt("fee")));
        }
    }

    private FastApple(long pk, int amount, int fee) {
        this.pk = pk;
        this.amount = amount;
        this.fee = fee;
    }

    public long getPk() {
        return pk;
    }

    public int getAmount() {
        return amount;
    }

    public int getFee() {
        return fee;
    }

    public ArrayList<FastApple> getList() {
        return list;
    }
}
