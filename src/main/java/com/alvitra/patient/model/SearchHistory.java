/*
 * Pairs a row's text with a type string that tells keyword rows from the clear row; both are fixed
 * at construction.
 */
package com.alvitra.patient.model;

/**
 * One row of the search history: a stored keyword with type "item", or the trailing row with
 * type "clear" that empties the history.
 */
public class SearchHistory {
    private String name;
    private String type;

    public SearchHistory(String name, String type) {
        this.name = name;
        this.type = type;
    }

    public String getName() {
        return name;
    }

    public String getType() {
        return type;
    }
}
