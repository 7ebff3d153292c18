/*
 * Read-only product key and name filled by JSON parsing, with no setters; both are null when
 * missing.
 */
package com.alvitra.patient.model.search;

import java.io.Serializable;

/**
 * A product of the sales ranking (salerank/list).
 */
public class SearchSalerankBean implements Serializable {
    private String kkid;
    private String name;

    public String getKkid() {
        return kkid;
    }

    public String getName() {
        return name;
    }
}
