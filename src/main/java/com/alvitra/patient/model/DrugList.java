/*
 * Parses a server drug_list response into a list of lightweight drug items. The public constructor
 * reads the array and builds one private-constructor instance per entry, holding pk, picture, name
 * and type, while the outer instance only carries the list.
 */
package com.alvitra.patient.model;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class DrugList {
	private int mPk;
	private String mName;
	private String mPic;
	private String mType;
	private List<DrugList> mList;

	/**
	 * Expects a drug_list array of objects; each entry's item_pk, pic, item_name and item_type
	 * become one item, with absent keys defaulting to 0 or "".
	 */
	public DrugList(JSONObject json) {
		JSONArray result = json.optJSONArray("drug_list");
		List<DrugList> list = new ArrayList<DrugList>();
		for (int i = 0; i < result.length(); i++) {
			JSONObject jsonObject = result.optJSONObject(i);
			list.add(new DrugList(jsonObject.optInt("item_pk"), jsonObject.optString("pic"), jsonObject.optString("item_name"), jsonObject.optString("item_type")));
		}
		this.mList = list;
	}

	private DrugList(int pk, String pic, String name, String type) {
		this.mPk = pk;
		this.mPic = pic;
		this.mName = name;
		this.mType = type;
	}

	public String getPic() {
		return mPic;
	}

	public String getName() {
		return mName;
	}

	public int getPk() {
		return mPk;
	}

	public String getType() {
		return mType;
	}
	
	public List<DrugList> getList() {
		return mList;
	}
}
