/*
 * Parses one drug's detail from the drug object of a JSON response and exposes it through getters
 * only. The picture list is always non-null. The price is converted from the server's integer
 * units by dividing by 100.
 */
package com.alvitra.patient.model;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class DrugDetail {

	private int mPk;
	private List<String> mPics;
	private String mName;
	private double mUnitPrice;
	private String mDescription;
	private String mType;
	
	public DrugDetail(JSONObject json) {
		// Assumes the drug object is present. If it is missing, optJSONObject returns null and the
		// next line throws.
		JSONObject drugDetailObj = json.optJSONObject("drug");
		JSONArray picsArr = drugDetailObj.optJSONArray("pics");
		List<String> picsList = new ArrayList<String>();
		if (picsArr != null) {
			for (int i = 0; i < picsArr.length(); i++) {
				String pic = picsArr.optString(i);
				picsList.add(pic);
			}
		}
		mPics = picsList;
		mPk = drugDetailObj.optInt("item_pk");
		mName = drugDetailObj.optString("item_name");
		// Converts hundredths to whole units, for example 1250 becomes 12.5. A missing key makes
		// optDouble return NaN, and the result stays NaN.
		mUnitPrice = drugDetailObj.optDouble("unit_price") / 100;
		mDescription = drugDetailObj.optString("item_desc");
		mType = drugDetailObj.optString("item_type");
	}

	public int getPk() {
		return mPk;
	}

	public List<String> getPics() {
		return mPics;
	}

	public String getName() {
		return mName;
	}

	public double getUnitPrice() {
		return mUnitPrice;
	}

	public String getType() {
		return mType;
	}

	public String getDescription() {
		return mDescription;
	}

}
