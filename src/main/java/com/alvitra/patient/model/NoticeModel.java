/*
 * Holds one notice reply: the server's current time and its list of Notice objects, both settable.
 * Like Notice it is Serializable, so the whole reply can be stored as one object.
 */
package com.alvitra.patient.model;

import java.io.Serializable;
import java.util.List;

/**
 * Reply of patients/{pk}/notice/: the server time and the notices after the asked time. Field
 * names are the JSON keys.
 */
public class NoticeModel implements Serializable {
	private long now_ts;
	private List<Notice> notice_list;

	public long getNow_ts() {
		return now_ts;
	}
	public void setNow_ts(long now_ts) {
		this.now_ts = now_ts;
	}
	public List<Notice> getNotice_list() {
		return notice_list;
	}
	public void setNotice_list(List<Notice> notice_list) {
		this.notice_list = notice_list;
	}
}
