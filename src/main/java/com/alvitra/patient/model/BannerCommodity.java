/*
 * Holds one banner entry: its image address, link, type and title, read only through getters
 * because nothing in the class sets the fields.
 */
package com.alvitra.patient.model;

/**
 * One banner of the shop's activity list. Plain holder filled by Gson; the field names mirror the
 * snake_case keys.
 */
public class BannerCommodity {
    private String pic_url;
    private String url;
    private String type;
    private String title;

    public String getPic_url() {
        return pic_url;
    }

    public String getUrl() {
        return url;
    }

    public String getType() {
        return type;
    }

    public String getTitle() {
        return title;
    }
}
