/*
 * Holds a recommended doctor's id, name, picture URL, title and rating, filled from JSON or
 * through setters, and passes between Android components as a Parcelable. writeToParcel and the
 * protected Parcel constructor must write and read the five fields in the same order, and CREATOR
 * rebuilds instances through that constructor.
 */
package com.alvitra.patient.model;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONObject;

public class RecommendDoctor implements Parcelable {
    /**
     * The fields are package-private, so other classes in this package can read them without the
     * getters.
     */
    long doctorPk;
    String doctorName;
    String doctorPicUrl;
    String title;
    /**
     * Kept as the raw rating string from JSON rather than a number; a missing key gives an empty
     * string.
     */
    String rate;

    public RecommendDoctor() {

    }

    public RecommendDoctor(JSONObject o) {
        // The JSON key is doctor_id, stored as doctorPk.
        this.doctorPk = o.optLong("doctor_id");
        this.doctorName = o.optString("doctor_name");
        this.doctorPicUrl = o.optString("doctor_pic_url");
        this.title = o.optString("title_med");
        this.rate = o.optString("rating");
    }

    public long getDoctorPk() {
        return doctorPk;
    }

    public void setDoctorPk(long doctorPk) {
        this.doctorPk = doctorPk;
    }

    public String getDoctorName() {
        return doctorName;
    }

    public void setDoctorName(String doctorName) {
        this.doctorName = doctorName;
    }

    public String getDoctorPicUrl() {
        return doctorPicUrl;
    }

    public void setDoctorPicUrl(String doctorPicUrl) {
        this.doctorPicUrl = doctorPicUrl;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getRate() {
        return rate;
    }

    public void setRate(String rate) {
        this.rate = rate;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The order is one long then four Strings; any change here needs the same change in the
        // Parcel constructor.
        dest.writeLong(this.doctorPk);
        dest.writeString(this.doctorName);
        dest.writeString(this.doctorPicUrl);
        dest.writeString(this.title);
        dest.writeString(this.rate);
    }

    protected RecommendDoctor(Parcel in) {
        this.doctorPk = in.readLong();
        this.doctorName = in.readString();
        this.doctorPicUrl = in.readString();
        this.title = in.readString();
        this.rate = in.readString();
    }

    public static final Creator<RecommendDoctor> CREATOR = new Creator<RecommendDoctor>() {
        @Override
        public RecommendDoctor createFromParcel(Parcel source) {
            return new RecommendDoctor(source);
        }

        @Override
        public RecommendDoctor[] newArray(int size) {
            return new RecommendDoctor[size];
        }
    };
}
