/*
 * Parses a doctor contact once from a JSON object and then exposes it read-only, with no setters.
 * Missing string keys give empty strings and a missing doctor_pk gives 0. The doctor's name comes
 * from the real_name key.
 */
package com.alvitra.patient.model;

import org.json.JSONObject;

public class Contact {
    private long mDoctorPk;
    private String mDoctorName;
    private String mTitle;
    private String mDepartment;
    private String mHospital;
    private String mHeaderPicUrl;

    public Contact(JSONObject json) {
        mHeaderPicUrl = json.optString("header_pic_url");
        mDoctorPk = json.optLong("doctor_pk");
        mDoctorName = json.optString("real_name");
        mTitle = json.optString("title");
        mDepartment = json.optString("department");
        mHospital = json.optString("hospital");
    }

    public long getDoctorPk() {
        return mDoctorPk;
    }

    public String getDoctorName() {
        return mDoctorName;
    }

    public String getTitle() {
        return mTitle;
    }

    public String getDepartment() {
        return mDepartment;
    }

    public String getHospital() {
        return mHospital;
    }

    public String getHeaderPicUrl() {
        return mHeaderPicUrl;
    }
}
