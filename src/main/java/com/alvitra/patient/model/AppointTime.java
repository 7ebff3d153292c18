/*
 * Parses an appointment_list JSON array into bookable time slots. Each slot has a clinic-time key,
 * available count, date parts, weekday, category and timeslot descriptions and a hospital name.
 * The public constructor returns a wrapper holding only the list; items come from the private
 * constructor and have a null list. Position is not set by parsing and stays 0 until setPosition
 * is called.
 */
package com.alvitra.patient.model;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class AppointTime {
	private int mClinicTimePK;
	private int mAvailNum;
	private int mYear;
	private int mMonth;
	private int mDay;
	private String mTimesLotDesc;
	private String mWeekdayDesc;
	private String mCategoryDesc;
	private String hospitalName;

	private List<AppointTime> mList;
	private int mPosition;

	public AppointTime(JSONObject jsonObject) {
		JSONArray array = jsonObject.optJSONArray("appointment_list");
		List<AppointTime> list = new ArrayList<AppointTime>();
		for (int i = 0; i < array.length(); i++) {
			JSONObject object = array.optJSONObject(i);
			// Each element must carry an appointment_date object; its year, month and day are
			// passed as separate ints.
			JSONObject date = object.optJSONObject("appointment_date");
			// The private constructor takes weekday, category, timeslot and then hospital, all
			// Strings, so the compiler will not catch a swapped argument; this call passes them in
			// that order.
			AppointTime appointTime = new AppointTime(object.optInt("clinictime_pk"), object.optInt("avail_num"),
					 date.optInt("year"), date.optInt("month"),
					date.optInt("day"),
					object.optString("weekday_desc"),
					object.optString("category_desc"),
					object.optString("timeslot_desc"),
					object.optString("place_hospital_name"));
			list.add(appointTime);
		}
		mList = list;
	}

	private AppointTime(int clinicTimePK, int availNum, int year,
			int month, int day, String weekdayDesc, String categoryDesc,
			String timesLotDesc, String hospitalName) {
		this.mClinicTimePK = clinicTimePK;
		this.mAvailNum = availNum;
		this.mYear = year;
		this.mMonth = month;
		this.mDay = day;
		this.mWeekdayDesc = weekdayDesc;
		this.mCategoryDesc = categoryDesc;
		this.mTimesLotDesc = timesLotDesc;
		this.hospitalName=hospitalName;
	}

	public String getTimesLotDesc() {
		return mTimesLotDesc;
	}

	public int getClinicTimePK() {
		return mClinicTimePK;
	}

	public int getMonth() {
		return mMonth;
	}

	public int getDay() {
		return mDay;
	}

	public int getYear() {
		return mYear;
	}

	public int getAvailNum() {
		return mAvailNum;
	}

	public String getCategoryDesc() {
		return mCategoryDesc;
	}

	public String getWeekdayDesc() {
		return mWeekdayDesc;
	}

	public int getPosition() {
		return mPosition;
	}

	public List<AppointTime> getList() {
		return mList;
	}

	public void setPosition(int mPosition) {
		this.mPosition = mPosition;
	}

	public String getHospitalName() {
		return hospitalName;
	}

	public void setHospitalName(String hospitalName) {
		this.hospitalName = hospitalName;
	}
}
