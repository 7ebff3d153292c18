/*
 * Maps one appointment JSON object onto read-only fields: date parts, timeslot, weekday and status
 * descriptions, doctor message, status, patient name and primary key. Missing string keys come
 * back from optString as empty strings, and missing numbers come back as 0.
 */
package com.alvitra.patient.model;

import org.json.JSONObject;

public class Appoint {
	private int mYear;
	private int mMonth;
	private int mDay;
	private String mTimesLotDesc;
	private String mWeekdayDesc;
	private String mStatusDesc;
	private String mDoctorMessage;
	private String mStatus;
	private String patientRealName;
	private long mPk;

	public Appoint(JSONObject jsonObject) {
		JSONObject appointmentDateObject = jsonObject
				.optJSONObject("appointment_date");
		// The date object is optional; without it year, month and day stay 0, so callers cannot
		// tell a missing date from a zero one.
		if (appointmentDateObject != null) {
			this.mYear = appointmentDateObject.optInt("year");
			this.mMonth = appointmentDateObject.optInt("month");
			this.mDay = appointmentDateObject.optInt("day");
		}
		this.mTimesLotDesc = jsonObject.optString("timeslot_desc");
		this.mWeekdayDesc = jsonObject.optString("weekday_desc");
		this.mStatusDesc = jsonObject.optString("status_desc");
		this.mDoctorMessage = jsonObject.optString("doctor_message");
		this.mStatus = jsonObject.optString("status");
		this.patientRealName = jsonObject.optString("patient_name");
		// The key is read from appointment_pk, not pk.
		this.mPk = jsonObject.optLong("appointment_pk");
	}

	public int getYear() {
		return mYear;
	}

	public int getMonth() {
		return mMonth;
	}

	public int getDay() {
		return mDay;
	}

	public String getTimesLotDesc() {
		return mTimesLotDesc;
	}

	public String getWeekdayDesc() {
		return mWeekdayDesc;
	}

	public String getStatusDesc() {
		return mStatusDesc;
	}

	public String getDoctorMessage() {
		return mDoctorMessage;
	}

	public String getStatus() {
		return mStatus;
	}

	public String getPatientRealName() {
		return patientRealName;
	}

	public long getPk() {
		return mPk;
	}

}
