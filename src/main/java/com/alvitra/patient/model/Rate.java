/*
 * Holds either a doctor's rating summary with its reviews or a single review, and passes between
 * Android components as a Parcelable. The JSON constructor fills the averages from rating_agg and
 * turns each review_list entry into a single-review Rate through the five-argument constructor.
 * Nested Rates therefore have a name, rating, text and time, but no averages or list.
 * writeToParcel and the private Parcel constructor must keep the same field order, and the list is
 * written recursively with this class's CREATOR.
 */
package com.alvitra.patient.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class Rate implements Parcelable {
	
	/**
	 * Android uses this to rebuild instances, including each element of rateList.
	 */
	public static final Parcelable.Creator<Rate> CREATOR = new Parcelable.Creator<Rate>() {  
        @Override  
        public Rate createFromParcel(Parcel source) {  
            return new Rate(source);  
        }  
        
        @Override  
        public Rate[] newArray(int size) {  
            return new Rate[size];  
        }  
    };

	private long id;
	
	private long ts;
	
	private float rating;
	
	private String name;
	
	/**
	 * Copied through the parcel but set by no constructor or method in this class.
	 */
	private int patientId;
	
	private String review;
	
	private int totalCount;
	
	private float avgRating;
	
	private float speedAvgRating;
	
	private float attitudeAvgRating;
	
	private float valueAvgRating;
	
	private List<Rate> rateList;
	
	/**
	 * UI state only; it isn't written to the parcel, so an unparcelled Rate is not expandable
	 * until setExpandable is called.
	 */
	private boolean expandable;
	
	public Rate() {};
	
	public Rate(JSONObject json) {
		
		JSONObject ratingAvgJson = json.optJSONObject("rating_agg");
		// When rating_agg is missing, totalCount and all averages stay 0; a missing key inside it
		// makes optDouble return NaN, which the float cast keeps as NaN.
		if (ratingAvgJson != null) {
			this.totalCount = ratingAvgJson.optInt("reviewer_count");
			this.avgRating = (float)ratingAvgJson.optDouble("total_avg_rating");
			this.speedAvgRating = (float)ratingAvgJson.optDouble("speed_avg_rating");
			this.attitudeAvgRating = (float)ratingAvgJson.optDouble("attitude_avg_rating");
			this.valueAvgRating = (float)ratingAvgJson.optDouble("value_avg_rating");
		}
		
		// Without review_list, rateList stays null rather than empty. Each entry's avg_rating
		// becomes that single review's rating.
		JSONArray rateJsonList = json.optJSONArray("review_list");
		if (rateJsonList != null) {
			this.rateList = new ArrayList<Rate>();
			for (int i = 0; i < rateJsonList.length(); i++) {
				JSONObject rateJson = rateJsonList.optJSONObject(i);
				Rate rate = new Rate(rateJson.optLong("pk"), rateJson.optString("reviewer_name"), 
						(float)rateJson.optDouble("avg_rating"), rateJson.optString("review_text"), rateJson.optLong("ts"));
				rateList.add(rate);
			}
		}
	}
	
	public Rate(long id, String name, float rating, String review, long ts) {
		this.id = id;
		this.name = name;
		this.rating = rating;
		this.review = review;
		this.ts = ts;
	}
	
	/**
	 * Overwrites only id, the three component ratings and review, reading per-review keys that
	 * differ from the rating_agg names; every other field keeps its value.
	 */
	public void set(JSONObject json) {
		id = json.optInt("pk");
		speedAvgRating = (float)json.optDouble("speed_rating");
		attitudeAvgRating = (float)json.optDouble("attitude_rating");
		valueAvgRating = (float)json.optDouble("value_rating");
		review = json.optString("review_text");
	}
	
	public long getId() {
		return this.id;
	}
	
	public float getAvgRating() {
		return this.avgRating;
	}
	
	public float getSpeedAvgRating() {
		return speedAvgRating;
	}

	public float getAttitudeAvgRating() {
		return this.attitudeAvgRating;
	}
	
	public float getValueAvgRating() {
		return this.valueAvgRating;
	}
	
	public long getTs() {
		return this.ts;
	}
	
	public float getRating() {
		return this.rating;
	}
	
	public String getName() {
		return this.name;
	}
	
	public int getTotalCount() {
		return this.totalCount;
	}
	
	public void setTotalCount(int totalCount) {
		this.totalCount = totalCount;
	}
	
	public List<Rate> getRateList() {
		return this.rateList;
	}
	
	public int getPatientId() {
		return patientId;
	}

	public String getReview() {
		return review;
	}
	
	public void setExpandable(boolean flag) {
		this.expandable = flag;
	}
	
	public boolean isExpandable() {
		return this.expandable;
	}

	@Override
	public int describeContents() {

		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeLong(this.id);
		dest.writeLong(this.ts);
		dest.writeFloat(this.rating);
		
		dest.writeString(this.name);
		
		dest.writeInt(this.patientId);
		dest.writeString(this.review);
		
		dest.writeInt(totalCount);
		dest.writeFloat(avgRating);
		dest.writeFloat(speedAvgRating);
		dest.writeFloat(attitudeAvgRating);
		dest.writeFloat(valueAvgRating);
		// A null rateList is written as a null list, and createTypedArrayList reads it back as
		// null.
		dest.writeTypedList(rateList);

	}

	private Rate(Parcel in) {
		this.id = in.readLong();
		this.ts = in.readLong();
		this.rating = in.readFloat();
		this.name = in.readString();
		this.patientId = in.readInt();
		this.review = in.readString();
		
		totalCount = in.readInt();
		avgRating = in.readFloat();
		speedAvgRating = in.readFloat();
		attitudeAvgRating = in.readFloat();
		valueAvgRating = in.readFloat();
		// rateList is still null here, so the list is created from the parcel
		rateList = in.createTypedArrayList(Rate.CREATOR);
	}
}
