/*
 * Holds a duty room's open window, open flag and new-message flag, parsed from JSON. Timestamps
 * are converted from seconds to milliseconds while parsing, so setters must be given milliseconds.
 */
package com.alvitra.patient.model;

import org.json.JSONObject;

public class DutyroomStatus {
	private long startTs;
	private long endTs;
	private boolean isOpen;
	private boolean hasNewMessage;

	public DutyroomStatus(JSONObject object) {
		// Multiplying by 1000 turns seconds into milliseconds, for example 1500 becomes 1500000. A
		// missing key gives 0.
		startTs = object.optLong("start_ts") * 1000;
		endTs = object.optLong("end_ts") * 1000;
		isOpen = object.optBoolean("is_open");
		hasNewMessage = object.optBoolean("has_new_message");
	}

	public boolean isHasNewMessage() {
		return hasNewMessage;
	}

	public void setHasNewMessage(boolean hasNewMessage) {
		this.hasNewMessage = hasNewMessage;
	}

	public long getStartTs() {
		return startTs;
	}

	public void setStartTs(long startTs) {
		this.startTs = startTs;
	}

	public long getEndTs() {
		return endTs;
	}

	public void setEndTs(long endTs) {
		this.endTs = endTs;
	}

	public boolean isOpen() {
		return isOpen;
	}

	public void setIsOpen(boolean isOpen) {
		this.isOpen = isOpen;
	}
}
