/*
 * Read-only pair filled by JSON parsing: the word to show and its id_category, 0 when missing.
 */
package com.alvitra.patient.model.search;

import java.io.Serializable;

/**
 * A hot search word (search/wordlist) and the category it opens.
 */
public class SearchHotwordBean implements Serializable {
    private String keyword;
    private int id_category;

    public String getKeyword() {
        return keyword;
    }

    public int getId_category() {
        return id_category;
    }
}
