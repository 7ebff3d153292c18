/*
 * Parses a department directory from JSON into a list of category names and a map from each
 * category to its departments. The public constructor must read categories before departments,
 * because bindDepartments walks mCategoriesList to find its keys. Each entry in the map is itself
 * a Department built by the private constructor. Only its pk, name and doctor count are set, and
 * its list fields stay null.
 */
package com.alvitra.patient.model;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class Department {

	private int mPk;
	private String mName;
	private int mDocCount;
	private List<String> mCategoriesList;
	private Map<String, List<Department>> mList;

	private Department(int pk, String name, int docCount) {
		mPk = pk;
		mName = name;
		mDocCount = docCount;
	}
	
	/**
	 * Expects a departments object holding a categories array and a departmentdict object. If
	 * either is absent, the opt* calls return null and the next step throws NullPointerException.
	 */
	public Department(JSONObject json) {
		JSONObject jsonObject = json.optJSONObject("departments");
		JSONArray categories =jsonObject.optJSONArray("categories");
		bindSections(categories);
		JSONObject departmentDict = jsonObject.optJSONObject("departmentdict");
		bindDepartments(departmentDict);
	}

	private void bindSections(JSONArray array) {
		List<String> sectionList = new ArrayList<String>();
		for (int i = 0; i < array.length(); i++) {
			sectionList.add(array.optString(i));
		}
		mCategoriesList = sectionList;
	}

	/**
	 * Builds a HashMap keyed by category name. Every category must have an array under the same
	 * key in the dictionary, or the length call throws. A category listed twice replaces its
	 * earlier entry with an equal list.
	 */
	private void bindDepartments(JSONObject json) {
		Map<String, List<Department>> list = new HashMap<String, List<Department>>();
		for (String section : mCategoriesList) {
			List<Department> departments = new ArrayList<Department>();
			JSONArray departmentArray = json.optJSONArray(section);
			for (int i = 0; i < departmentArray.length(); i++) {
				JSONObject departmentObj = departmentArray.optJSONObject(i);
				departments.add(new Department(departmentObj.optInt("pk"), departmentObj.optString("name"), departmentObj.optInt("doc_count")));
			}
			list.put(section, departments);
		}
		mList = list;
	}

	public int getPk() {
		return mPk;
	}

	public String getName() {
		return mName;
	}

	public int getDocCount() {
		return mDocCount;
	}

	public List<String> getCategoriesList() {
		return mCategoriesList;
	}

	public Map<String, List<Department>> getList() {
		return mList;
	}

}
