/*
 * Parses a doctor search result into a wrapper whose doctors list holds one SearchDoctor per
 * entry. The wrapper constructor picks the array key and picture key from the dynamically flag,
 * then passes each entry's fields to the per-doctor constructor. That constructor reads the
 * MESSAGE medal level the same way Recommend does. A wrapper has only doctors filled, while a
 * per-doctor instance leaves doctors null.
 */
package com.alvitra.patient.model;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class SearchDoctor {
	private int pk;
	private String experience;
	private String picUrl;
	private String hospital;
	private String department;
	private String name;
	private String title;
	private String specialty;
	private String clinicTime;
	private boolean isRegistered;
	private int messageMedalLevel;
	private List<SearchDoctor> doctors;


	/**
	 * With dynamically true, results come from objects and the picture from header_pic; otherwise
	 * they come from doctor_list and doctor_pic_url. All other keys are the same for both.
	 */
	public SearchDoctor(JSONObject json, boolean dynamically) {
		JSONArray objects;
		if(dynamically){
			objects = json.optJSONArray("objects");
		}else {
			objects = json.optJSONArray("doctor_list");
		}
		// doctors is always null at this point in a new instance, so the list is always created; a
		// missing array leaves it empty rather than null.
		if (null == doctors) {
			doctors = new ArrayList<SearchDoctor>();
		}
		if (null != objects) {
			for (int i = 0; i < objects.length(); i++) {
				JSONObject object = objects.optJSONObject(i);
				doctors.add(new SearchDoctor(
						object.optInt("pk"),
						object.optString("doctor_name"),
						object.optJSONArray("medal_list"),
						object.optString("hospital"),
						object.optString("department"),
						object.optString("title"),
						dynamically?object.optString("header_pic"):object.optString("doctor_pic_url"),
						object.optBoolean("is_registered"),
						object.optString("specialty"),
						object.optString("clinic_time"),
						object.optString("experience")
				));
			}
		}
	}

	/**
	 * header_pic holds whichever picture key the wrapper chose.
	 */
	public SearchDoctor(int pk, String doctor_name, JSONArray medalList, String hospital, String department, String title, String header_pic,
			boolean is_registered, String specialty, String clinic_time, String experience){
		this.pk  = pk;
		this.name = doctor_name;
		this.title = title;
		this.hospital = hospital;
		this.department = department;
		this.picUrl = header_pic;
		this.clinicTime = clinic_time;
		this.isRegistered = is_registered;
		this.specialty = specialty;
		this.experience = experience;
		// The MESSAGE medal rule matches Recommend: the category match ignores case, the first
		// match wins, and the level stays 0 when there is none.
		if (medalList == null || medalList.length() <= 0) {
			return;
		}
		for (int i = 0; i < medalList.length(); i++) {
			String category = medalList.optJSONObject(i).optString("category");
			if (category != null && Recommend.MedalType.MESSAGE.name().equals(category.toUpperCase())) {
				messageMedalLevel = medalList.optJSONObject(i).optInt("level");
				return;
			}
		}
	}

	public int getPk() {
		return pk;
	}

	public String getName() {
		return name;
	}

	public int getMessageMedalLevel() {
		return messageMedalLevel;
	}

	public String getHospital() {
		return hospital;
	}

	public String getTitle() {
		return title;
	}

	public String getPicUrl() {
		return picUrl;
	}

	public String getDepartment() {
		return department;
	}

	public String getClinicTime() {
		return clinicTime;
	}

	public String getSpecialty() {
		return specialty;
	}

    public String getExperience() {
        return experience;
    }

    public boolean isRegistered() {
        return isRegistered;
    }

	public List<SearchDoctor> getDoctors() {
		return doctors;
	}
}
