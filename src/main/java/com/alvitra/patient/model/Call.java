/*
 * Parses the call object nested in a response into a call record. The record holds status, time
 * description, duration, fees, attached picture URLs, timestamp, doctor details, key, symptom and
 * gift amount. Apart from mAttachedPics, each field comes straight from one key of the call
 * object, and the opt getters give empty strings and 0 for missing keys. Only status and gift
 * amount can be changed after construction.
 */
package com.alvitra.patient.model;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class Call {
	private String mStatus;
	private String mTimeDesc;
	private int mDuration;
	private int mPhoneFeeUnit;
	private List<String> mAttachedPics;
	private long mTs;
	private String mDoctorName;
	private String mStatusDesc;
	private String mDepartment;
	private int mPhoneFee;
	private long mDoctorPk;
	private String mDoctorPicUrl;
	private int mPk;
	private String mSymptom;
	private int giftAmount;

	public Call(JSONObject jsonObject) {
		// The list is created before parsing, so getAttachedPics returns an empty list, not null,
		// when attach_pics is absent.
		mAttachedPics = new ArrayList<String>();
		JSONObject callObject = jsonObject.optJSONObject("call");
		mStatus = callObject.optString("status");
		mTimeDesc = callObject.optString("timedesc");
		mDuration = callObject.optInt("duration");
		mPhoneFeeUnit = callObject.optInt("phone_fee_unit");
		
		JSONArray jsonArray = callObject.optJSONArray("attach_pics");
		if(jsonArray!=null)
		{
			for (int i = 0; i < jsonArray.length(); i++) {
				// Each attach_pics element is an object, and only its url field is kept, in array
				// order.
				mAttachedPics.add(jsonArray.optJSONObject(i).optString("url"));
			}
		}

		mTs = callObject.optLong("ts");
		mDoctorName = callObject.optString("doctor_name");
		mStatusDesc = callObject.optString("status_desc");
		mDepartment = callObject.optString("department");
		mPhoneFee = callObject.optInt("phone_fee");
		// The doctor key is read as a long, while the call's own pk is read as an int.
		mDoctorPk = callObject.optLong("doctor_pk");
		mDoctorPicUrl = callObject.optString("doctor_pic_url");
		mPk = callObject.optInt("pk");
		mSymptom = callObject.optString("symptom");
		giftAmount= callObject.optInt("gift_amount");
	}

	public String getStatus() {
		return mStatus;
	}

	public String getTimeDesc() {
		return mTimeDesc;
	}

	public int getDuration() {
		return mDuration;
	}

	public int getPhoneFeeUnit() {
		return mPhoneFeeUnit;
	}

	public long getTs() {
		return mTs;
	}

	public String getDoctorName() {
		return mDoctorName;
	}

	public String getStatusDesc() {
		return mStatusDesc;
	}

	public String getDepartment() {
		return mDepartment;
	}

	public int getPhoneFee() {
		return mPhoneFee;
	}

	public long getDoctorPk() {
		return mDoctorPk;
	}

	public List<String> getAttachedPics() {
		return mAttachedPics;
	}

	public String getDoctorPicUrl() {
		return mDoctorPicUrl;
	}

	public int getPk() {
		return mPk;
	}

	public String getSymptom() {
		return mSymptom;
	}

	public void setStatus(String status) {
		this.mStatus = status;
	}

	public int getGiftAmount() {
		return giftAmount;
	}

	public void setGiftAmount(int giftAmount) {
		this.giftAmount = giftAmount;
	}



}
