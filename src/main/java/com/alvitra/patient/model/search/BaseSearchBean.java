/*
 * Subclasses add their own parsed fields and inherit type.
 */
package com.alvitra.patient.model.search;

import java.io.Serializable;

/**
 * Common base of the shop search results, so categories and products share one list. The type is
 * set on the client after parsing and tells the adapter which subclass a row is.
 */
public class BaseSearchBean implements Serializable{
    public static final int TYPE_CATEGORY = 1;
    public static final int TYPE_PRODUCT = 2;

    /**
     * Starts at 0, which matches neither constant, so a row is neither a category nor a product
     * until setType runs.
     */
    private int type;

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }
}
