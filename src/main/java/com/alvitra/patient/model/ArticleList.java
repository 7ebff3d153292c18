/*
 * Models article data parsed from org.json values. A single object becomes one entry, while an
 * array becomes a container whose list holds one entry per element. Missing keys fall back to the
 * opt defaults (zero, empty string, false), and an absent pics array gives an empty list.
 */
package com.alvitra.patient.model;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class ArticleList {

	private int mPK;
	private String mTitle;
	private String mSummary;
	private boolean mIsComplete;
	private long mTs;
	private List<String> mPics;
	private List<ArticleList> mList;
	
	public ArticleList() {
		
	}
	
	/**
	 * Elements take their key from "bc_pk". The container's own fields keep their defaults, and
	 * its pics stay null.
	 */
	public ArticleList(JSONArray array) {
		List<ArticleList> list = new ArrayList<ArticleList>();
		for (int i = 0; i < array.length(); i++) {
			JSONObject jsonObject = array.optJSONObject(i);
			ArticleList al = new ArticleList(jsonObject.optInt("bc_pk"),
					jsonObject.optString("title"),
					jsonObject.optString("summary"),
					jsonObject.optBoolean("is_complete"),
					jsonObject.optLong("ts"),
					jsonObject.optJSONArray("pics"));
			list.add(al);
		}
		mList = list;
	}
	
	/**
	 * Pics entries are read with optString, so each one is stored as a string.
	 */
	private ArticleList(int pk, String title, String summary, boolean isComplete, long ts, JSONArray array) {
		mPK = pk;
		mTitle = title;
		mSummary = summary;
		mIsComplete = isComplete;
		mTs = ts;
		
		List<String> pics = new ArrayList<String>();
		if (array != null) {
			for (int j = 0; j < array.length(); j++) {
				pics.add(array.optString(j));
			}
		}
		mPics = pics;
	}
	
	public ArticleList(JSONObject jsonObject) {
		// This form reads the key from "pk", not "bc_pk".
		mPK = jsonObject.optInt("pk");
		mTitle = jsonObject.optString("title");
		mSummary = jsonObject.optString("summary");
		mTs = jsonObject.optLong("ts");
		mIsComplete = jsonObject.optBoolean("is_complete");
		
		JSONArray pics = jsonObject.optJSONArray("pics");
		List<String> list = new ArrayList<String>();
		if (pics != null) {
			for (int i = 0; i < pics.length(); i++) {
				list.add(pics.optString(i));
			}
		}
		mPics = list;
	}

	public int getPK() {
		return mPK;
	}

	public String getTitle() {
		return mTitle;
	}
	
	public void setmTitle(String title){
		mTitle = title;
	}

	public String getSummary() {
		return mSummary;
	}

	public boolean isComplete() {
		return mIsComplete;
	}

	public long getTs() {
		return mTs;
	}

	public List<String> getPics() {
		return mPics;
	}

	/**
	 * Stays null unless the array constructor built this instance.
	 */
	public List<ArticleList> getList() {
		return mList;
	}

	public void setPK(int mPK) {
		this.mPK = mPK;
	}

	public void setTs(long mTs) {
		this.mTs = mTs;
	}	
}
