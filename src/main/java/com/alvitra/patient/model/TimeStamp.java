/*
 * Builds a pk/type/timestamp record from a key-value map, parsing each value from its string form.
 */
package com.alvitra.patient.model;

import com.alvitra.patient.utility.StringUtil;

import java.util.HashMap;

public class TimeStamp {
	private int pk;
	private String type;
	private long ts;

	/**
	 * Only keys that StringUtil.isNotBlank accepts are read; the others keep their defaults of 0
	 * or null. Non-numeric pk or ts text makes valueOf throw NumberFormatException.
	 */
	public TimeStamp(HashMap<String, Object> res) {

		if (StringUtil.isNotBlank(res.get("pk"))) {
			pk = Integer.valueOf(res.get("pk").toString());
		}
		if (StringUtil.isNotBlank(res.get("type"))) {
			type = res.get("type").toString();
		}
		if (StringUtil.isNotBlank(res.get("ts"))) {
			ts = Long.valueOf(res.get("ts").toString());
		}

	}

	public int getPk() {
		return pk;
	}

	public String getType() {
		return type;
	}

	public long getTs() {
		return ts;
	}

}
