/*
 * Holds one search suggestion: the keyword, its highlighted form and two type strings. Which type
 * field is filled depends on the constructor used, so callers must read the field their
 * constructor set.
 */
package com.alvitra.patient.model;

import org.json.JSONObject;

public class SearchAutoWord {
	String keyword;
	String type;
	String highLightKeyword;
	String itemType;

	/**
	 * The second argument goes into itemType, not type, and type and highLightKeyword stay null.
	 */
	public SearchAutoWord(String keyword, String type) {
		this.keyword = keyword;
		this.itemType = type;
	}

	public SearchAutoWord() {
	}

	public SearchAutoWord(JSONObject o) {
		this.keyword = o.optString("keyword");
		this.type = o.optString("keyword_type");
		this.highLightKeyword = o.optString("highlight_keyword");
	}

	/**
	 * Here type comes from the newKeyword argument instead of keyword_type, and itemType is set as
	 * given.
	 */
	public SearchAutoWord(JSONObject o, String newKeyword, String itemType) {
		this.keyword = o.optString("keyword");
		this.highLightKeyword = o.optString("highlight_keyword");
		this.type = newKeyword;
		this.itemType = itemType;
	}

	public String getKeyword() {
		return keyword;
	}

	public void setKeyword(String keyword) {
		this.keyword = keyword;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getHighLightKeyword() {
		return highLightKeyword;
	}

	public void setHighLightKeyword(String highLightKeyword) {
		this.highLightKeyword = highLightKeyword;
	}

	public String getItemType() {
		return itemType;
	}

	public void setItemType(String itemType) {
		this.itemType = itemType;
	}

}
