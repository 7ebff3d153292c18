/*
 * Maps the appointment_detail object of a response onto a serializable appointment record covering
 * date, timeslot, doctor, patient, status, queue counts, fees and hospital details. Both
 * appointment_detail and its nested appointment_date are dereferenced directly, so the input is
 * expected to contain them. Setters exist only for status, gift amount, appointment flag, work
 * timestamp, patient name and address. All other fields keep the values parsed at construction.
 */
package com.alvitra.patient.model;

import org.json.JSONObject;

import java.io.Serializable;

public class AppointDetail implements Serializable {
	private int mYear;
	private int mMonth;
	private int mDay;
	private String mTimesLotDesc;
	private String mCategoryDesc;
	private String mWeekdayDesc;
	private long  mDoctorId;
	private String mPatientName;
	private String mStatusDesc;
	private String mDoctorMessage;
	private String mStatus;
	private long mPk;
	private int mAvailNum;
	private int mWaitNum;
	private boolean mPhoneEnable;
	private int mFee;
	private String mPromotionFee;
	private int giftAmount;
	private String hospitalAddress;
	/**
	 * These four fields are package-private, so other classes in the model package can read and
	 * write them directly.
	 */
	boolean isUfhAppointment;
	long workTs;
	String patientName;
	String ufhAddress;

	public AppointDetail(JSONObject jsonObject) {
		JSONObject appointmentDetailObject = jsonObject.optJSONObject("appointment_detail");
		JSONObject appointmentDateObject = appointmentDetailObject.optJSONObject("appointment_date");
		this.mYear = appointmentDateObject.optInt("year");
		this.mMonth = appointmentDateObject.optInt("month");
		this.mDay = appointmentDateObject.optInt("day");

		this.mTimesLotDesc = appointmentDetailObject.optString("timeslot_desc");
		this.mCategoryDesc = appointmentDetailObject.optString("category_desc");
		this.mWeekdayDesc = appointmentDetailObject.optString("weekday_desc");
		this.mDoctorId = appointmentDetailObject.optLong("doctor_pk");
		// patient_name is read into both mPatientName and patientName. setPatientName changes only
		// the second, so getmPatientName keeps returning the parsed value after a set.
		this.mPatientName = appointmentDetailObject.optString("patient_name");
		this.mStatusDesc = appointmentDetailObject.optString("status_desc");
		this.mDoctorMessage = appointmentDetailObject.optString("doctor_message");
		this.mStatus = appointmentDetailObject.optString("status");
		this.mPk = appointmentDetailObject.optLong("pk");
		this.mAvailNum = appointmentDetailObject.optInt("avail_num");
		this.mWaitNum = appointmentDetailObject.optInt("wait_num");
		// optBoolean gives false when phone_enable is absent.
		this.mPhoneEnable = appointmentDetailObject.optBoolean("phone_enable");
		// Integer division drops any remainder: a fee of 1550 becomes 15, and 99 becomes 0.
		this.mFee = appointmentDetailObject.optInt("fee") / 100;
		// The promotion fee stays the raw string from the JSON and is not divided like fee.
		this.mPromotionFee = appointmentDetailObject.optString("promotion_fee");
		this.giftAmount = appointmentDetailObject.optInt("gift_amount");
		this.hospitalAddress = appointmentDetailObject.optString("hospital_address");
		this.isUfhAppointment = appointmentDetailObject.optBoolean("is_ufh_appointment");
		// work_ts defaults to 0 when absent.
		this.workTs = appointmentDetailObject.optLong("work_ts");
		this.patientName= appointmentDetailObject.optString("patient_name");
		this.ufhAddress=appointmentDetailObject.optString("ufh_address");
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

	public String getCategoryDesc() {
		return mCategoryDesc;
	}

	public String getWeekdayDesc() {
		return mWeekdayDesc;
	}

	public long getDoctorId() {
		return mDoctorId;
	}

	public String getmPatientName() {
		return mPatientName;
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

	public long getPk() {
		return mPk;
	}

	public int getAvailNum() {
		return mAvailNum;
	}

	public int getWaitNum() {
		return mWaitNum;
	}

	public boolean ismPhoneEnable() {
		return mPhoneEnable;
	}

	public int getFee() {
		return mFee;
	}

	public String getPromotionFee() {
		return mPromotionFee;
	}

	/**
	 * Only mStatus is replaced; mStatusDesc keeps the parsed description, so the two can disagree
	 * after a set.
	 */
	public void setStatus(String status) {
		this.mStatus = status;
	}

	public int getGiftAmount() {
		return giftAmount;
	}

	public void setGiftAmount(int giftAmount) {
		this.giftAmount = giftAmount;
	}

	public String getHospitalAddress() {
		return hospitalAddress;
	}

	public boolean isUfhAppointment() {
		return isUfhAppointment;
	}

	public void setUfhAppointment(boolean ufhAppointment) {
		isUfhAppointment = ufhAppointment;
	}

	public long getWorkTs() {
		return workTs;
	}

	public void setWorkTs(long workTs) {
		this.workTs = workTs;
	}

	public String getPatientName() {
		return patientName;
	}

	public void setPatientName(String patientName) {
		this.patientName = patientName;
	}

	public String getUfhAddress() {
		return ufhAddress;
	}

	public void setUfhAddress(String ufhAddress) {
		this.ufhAddress = ufhAddress;
	}

}
