/*
 * Holds one notice's id, title, detail text, three links, time and client-side read mark, each
 * with a plain getter and setter, so client code can change any field, such as status, on an
 * instance it holds.
 */
package com.alvitra.patient.model;

import java.io.Serializable;

/**
 * One system notice. Field names are the JSON keys, so renaming one stops it being filled.
 * Serializable because the lists are kept in preferences and a notice is passed to its web page.
 */
public class Notice implements Serializable {
	/**
	 * Long, so ids beyond the int range still fit.
	 */
	private long pk;
	private String title;
	private String detail;
	private String link_url;
	private String cover_pic_url;
	private String share_pic_url;
	/**
	 * Seconds.
	 */
	private long ts;
	/**
	 * Set on the client: 2 for a notice not read yet, 0 once the list was shown.
	 */
	private int status;

	public long getPk() {
		return pk;
	}
	public void setPk(long pk) {
		this.pk = pk;
	}
	public String getTitle() {
		return title;
	}
	public void setTitle(String title) {
		this.title = title;
	}
	public String getDetail() {
		return detail;
	}
	public void setDetail(String detail) {
		this.detail = detail;
	}
	public String getLink_url() {
		return link_url;
	}
	public void setLink_url(String link_url) {
		this.link_url = link_url;
	}
	public String getCover_pic_url() {
		return cover_pic_url;
	}
	public void setCover_pic_url(String cover_pic_url) {
		this.cover_pic_url = cover_pic_url;
	}
	public String getShare_pic_url() {
		return share_pic_url;
	}
	public void setShare_pic_url(String share_pic_url) {
		this.share_pic_url = share_pic_url;
	}
	public long getTs() {
		return ts;
	}
	public void setTs(long ts) {
		this.ts = ts;
	}
	public int getStatus() {
		return status;
	}
	public void setStatus(int status) {
		this.status = status;
	}
}
