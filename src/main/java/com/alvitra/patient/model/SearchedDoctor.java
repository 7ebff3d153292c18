/*
 * Builds result rows for the doctor search: a row made from a type alone carries only that type,
 * while a JSON row gets type DOCTOR and reads every doctor field, including the list of service
 * codes. After construction a row changes only through its live services list.
 */
package com.alvitra.patient.model;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * One row of the doctor search results: a doctor read from JSON, or a title or no-result row made
 * from its type alone.
 */
public class SearchedDoctor {

    public enum ItemType {
        DOCTOR, TITLE, NO_RESULT, OTHER_AREA_TITLE
    }

    /**
     * The JSON constructor always sets DOCTOR; the other kinds come only from the type
     * constructor.
     */
    private ItemType type;
    private long pk;
    private String name;
    private String headerPic;
    private String title;
    private String department;
    private String hospital;
    private String feature;
    private int medalCount;
    private int medalLevel;
    /**
     * Average reply time in seconds.
     */
    private long replyTime;
    private double review;
    private int giftAmount;
    private boolean hot;
    /**
     * Service codes: MSG, PHN, APT, DRG, OTH.
     */
    private List<String> services = new ArrayList<>();

    /**
     * All other fields stay at their defaults: null texts and zeros.
     */
    public SearchedDoctor(ItemType type) {
        this.type = type;
    }

    public SearchedDoctor(JSONObject o) {
        this.type = ItemType.DOCTOR;
        this.pk = o.optLong("pk");
        // The name comes from the doctor_name key, not from name.
        this.name = o.optString("doctor_name");
        this.headerPic = o.optString("header_pic");
        this.title = o.optString("title");
        this.department = o.optString("department");
        this.hospital = o.optString("hospital");
        this.feature = o.optString("feature");
        this.medalCount = o.optInt("medal_count");
        this.medalLevel = o.optInt("medal_level");
        this.replyTime = o.optLong("reply_time");
        // The explicit 0 replaces optDouble's default of NaN, so a missing or non-numeric review
        // reads as 0.
        this.review = o.optDouble("review", 0);
        this.giftAmount = o.optInt("gift_amount");
        this.hot = o.optBoolean("is_hot");
        JSONArray array = o.optJSONArray("services");
        if (array != null) {
            for (int i = 0; i < array.length(); i++) {
                // Each entry is read as a string, in order; for example ["MSG","PHN"] gives the
                // two codes MSG then PHN.
                services.add(array.optString(i));
            }
        }
    }

    public ItemType getType() {
        return type;
    }

    public long getPk() {
        return pk;
    }

    public String getName() {
        return name;
    }

    public String getHeaderPic() {
        return headerPic;
    }

    public String getTitle() {
        return title;
    }

    public String getDepartment() {
        return department;
    }

    public String getHospital() {
        return hospital;
    }

    public String getFeature() {
        return feature;
    }

    public int getMedalCount() {
        return medalCount;
    }

    public int getMedalLevel() {
        return medalLevel;
    }

    public long getReplyTime() {
        return replyTime;
    }

    public double getReview() {
        return review;
    }

    public int getGiftAmount() {
        return giftAmount;
    }

    public boolean isHot() {
        return hot;
    }

    public List<String> getServices() {
        return services;
    }
}
