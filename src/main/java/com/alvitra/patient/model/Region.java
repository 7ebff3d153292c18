/*
 * Holds a list of regions parsed from JSON, each a pk and name pair. The constructor builds the
 * list exactly as given. pullAll rebuilds it with a placeholder in front and returns, in a map,
 * where the current patient's region and MyApplication's wxRegion fall in that list.
 */
package com.alvitra.patient.model;

import com.alvitra.patient.MyApplication;
import com.alvitra.patient.domain.Patient;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Region {
	private int mPk;
	private String mName;

	private List<Region> mList;

	public Region(JSONObject json) {

		JSONArray jsonArray  = json.optJSONArray("regions");
		List<Region> region = new ArrayList<Region>();
		// The regions array must be present, because optJSONArray returns null for a missing key
		// and the loop would then throw.
		for (int i = 0; i < jsonArray.length(); i++) {
			JSONObject object = jsonArray.optJSONObject(i);
			region.add(new Region(object.optInt("pk"), object.optString("name")));
		}
		this.mList = region;
	}

	public Map<String, Integer> pullAll(JSONObject json) {
		int position = 0;
		int wxPosition = 0;
		Map<String, Integer> map = new HashMap<>();
		Patient patient = Patient.currentPatient();
		try {
			JSONArray jsonArray = json.getJSONArray("regions");
			List<Region> region = new ArrayList<Region>();
			// The placeholder with pk 0 at index 0 shifts every JSON entry by one, hence i+1: a
			// match at JSON index 2 gives position 3. No match leaves 0, the placeholder's own
			// index.
			region.add(new Region(0, "未知"));
			for (int i = 0; i < jsonArray.length(); i++) {
				JSONObject object = jsonArray.getJSONObject(i);
				region.add(new Region(object.optInt("pk"), object
						.optString("name")));
				if (object.optString("name").equals(patient.getRegion()))
					position = i+1;
				if (object.optString("name").equals(MyApplication.getInstance().wxRegion))
					wxPosition = i+1;
			}
			this.mList = region;
			
		} catch (JSONException e) {
		}
		// Both keys are always present; if getJSONArray or getJSONObject threw, mList is left
		// unchanged and the map holds the positions found before the failure, 0 by default.
		map.put("position", position);
		map.put("wxPosition", wxPosition);
		return map;
	}

	/**
	 * Returns the name, so converting a Region to a string shows its name.
	 */
	public String toString() {
		return this.mName;
	}

	public Region() {
	}

	private Region(int key, String value) {
		this.mPk = key;
		this.mName = value;
	}

	public int getPk() {
		return this.mPk;
	}

	public String getName() {
		return this.mName;
	}

	public List<Region> getList() {
		return this.mList;
	}
}
