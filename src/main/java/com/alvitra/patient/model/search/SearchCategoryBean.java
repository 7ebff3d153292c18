/*
 * Read-only id and name filled by JSON parsing; the inherited type still has to be set to
 * TYPE_CATEGORY.
 */
package com.alvitra.patient.model.search;

import java.io.Serializable;

/**
 * A category in the shop search result (search/result, data.category.list).
 */
public class SearchCategoryBean extends BaseSearchBean implements Serializable {
    private int id;
    private String name;

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }
}
