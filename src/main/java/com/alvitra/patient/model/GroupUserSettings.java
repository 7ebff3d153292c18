/*
 * Holds one member's settings for a group: a pinned flag with its pin timestamp, a do-not-disturb
 * flag, a nickname, a status string and a timestamp. The JSONObject constructor and toString use
 * the same seven keys, so the output of toString, parsed into a JSONObject and passed back to the
 * constructor, restores every field.
 */
package com.alvitra.patient.model;

import org.json.JSONException;
import org.json.JSONObject;

public class GroupUserSettings {

	private boolean isTop;

	private boolean isNoDisturb;

	private long memberPk;

	private long ts;

	private long topTs;

	private String nickname;

	private String status;

	/**
	 * Leaves the booleans false, the longs 0 and both strings null until the setters run.
	 */
	public GroupUserSettings() {
	}

	/**
	 * Each key is read with an opt method, so a missing key gives false, 0 or an empty string
	 * instead of throwing.
	 */
	public GroupUserSettings(JSONObject jsonHospital) {
		memberPk = jsonHospital.optLong("member_pk");
		nickname = jsonHospital.optString("nickname");
		isTop = jsonHospital.optBoolean("is_top");
		topTs = jsonHospital.optLong("top_ts");
		isNoDisturb = jsonHospital.optBoolean("is_no_disturb");
		status = jsonHospital.optString("status");
		ts = jsonHospital.optLong("ts");
	}

	public long getMemberPk() {
		return memberPk;
	}

	public void setMemberPk(long memberPk) {
		this.memberPk = memberPk;
	}

	public String getNickname() {
		return nickname;
	}

	public void setNickname(String nickname) {
		this.nickname = nickname;
	}

	public boolean isTop() {
		return isTop;
	}

	public void setIsTop(boolean isTop) {
		this.isTop = isTop;
	}

	public boolean isNoDisturb() {
		return isNoDisturb;
	}

	public void setIsNoDisturb(boolean isNoDisturb) {
		this.isNoDisturb = isNoDisturb;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public long getTs() {
		return ts;
	}

	public void setTs(long ts) {
		this.ts = ts;
	}

	public long getTopTs() {
		return topTs;
	}

	public void setTopTs(long topTs) {
		this.topTs = topTs;
	}

	/**
	 * The settings as the JSON that the JSONObject constructor reads back (GroupRoom keeps it as
	 * its data).
	 */
	@Override
	public String toString() {
		JSONObject json = new JSONObject();
		try {
			json.put("member_pk", memberPk);
			// A null nickname or status makes put drop the key, and the constructor then reads it
			// back as an empty string.
			json.put("nickname", nickname);
			json.put("is_top", isTop);
			json.put("top_ts", topTs);
			json.put("is_no_disturb", isNoDisturb);
			json.put("status", status);
			json.put("ts", ts);
		} catch (JSONException e) {
		}
		return json.toString();
	}

}
