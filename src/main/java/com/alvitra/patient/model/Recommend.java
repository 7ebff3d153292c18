/*
 * Turns one recommendation JSON object into a read-only doctor card, with every field set in the
 * constructor and exposed only through getters. The constructor copies the plain fields first,
 * then scans medal_list for the MESSAGE medal's level, using the MedalType enum that SearchDoctor
 * also relies on.
 */
package com.alvitra.patient.model;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A recommended doctor card read from JSON. messageMedalLevel is 0 when there is no MESSAGE medal.
 * pk is the recommendation's own key; the detail adds its text, its big picture and whether the
 * patient already follows the doctor.
 */
public class Recommend {

    private int mPk;
    private long mDocPk;
    private String mDepartment;
    private String mPicBig;
    private String mDetail;
    private boolean mIsFriend;
    private String mPic;
    private String mTitle;
    private String mName;
    private String mHospital;
    private int messageMedalLevel;

    /**
     * Medal categories are matched by constant name; MESSAGE is the only one, and SearchDoctor
     * reuses it.
     */
    public enum MedalType {
        MESSAGE
    }

    public Recommend(JSONObject o) {
        this.mPic = o.optString("header_pic_url");
        this.mName = o.optString("name");
        this.mHospital = o.optString("hospital");
        this.mTitle = o.optString("title_med");
        // The doctor key is read as a long, while the recommendation's own pk is read as an int.
        this.mDocPk = o.optLong("doctor_pk");
        this.mPk = o.optInt("pk");
        this.mDepartment = o.optString("department");
        this.mPicBig = o.optString("pic_big");
        this.mDetail = o.optString("detail");
        this.mIsFriend = o.optBoolean("is_friend");
        JSONArray jsonArray = o.optJSONArray("medal_list");
        // A missing or empty medal list returns early with messageMedalLevel still 0; all other
        // fields are already set by then.
        if (jsonArray == null || jsonArray.length() <= 0) {
            return;
        }
        for (int i = 0; i < jsonArray.length(); i++) {
            String category = jsonArray.optJSONObject(i).optString("category");
            // The category is upper-cased first, so "message" and "Message" both match. The first
            // matching entry wins and the loop stops, so later MESSAGE entries are ignored. A
            // missing category yields an empty string, which never matches.
            if (category != null && MedalType.MESSAGE.name().equals(category.toUpperCase())) {
                messageMedalLevel = jsonArray.optJSONObject(i).optInt("level");
                return;
            }
        }
    }

    public String getTitle() {
        return this.mTitle;
    }

    public String getName() {
        return this.mName;
    }

    public int getMessageMedalLevel() {
        return messageMedalLevel;
    }

    public String getHospital() {
        return this.mHospital;
    }

    public String getPic() {
        return this.mPic;
    }

    public long getDocPk() {
        return this.mDocPk;
    }

    public int getPk() {
        return this.mPk;
    }

    public String getDepartment() {
        return this.mDepartment;
    }

    public String getPicBig() {
        return this.mPicBig;
    }

    public String getDetail() {
        return this.mDetail;
    }

    public boolean getIsFriend() {
        return this.mIsFriend;
    }
}
