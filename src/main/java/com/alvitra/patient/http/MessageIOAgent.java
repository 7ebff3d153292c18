/*
 * Fetches a patient's messages over HTTP with KKHVolleyClient, saves them through
 * MessageRepository and passes every callback on to an optional wrapped KKHIOAgent. Each fetch
 * method first records which request is in flight in currentRequest, then issues a GET with this
 * object as the callback. success reads that shared field later to choose the saveMessages flags,
 * so overlapping requests would save with the wrong flags. A timeout triggers at most one retry,
 * and that retry is always the new-message fetch.
 */
package com.alvitra.patient.http;

import com.alvitra.patient.domain.Patient;
import com.alvitra.patient.greenDao.repository.MessageRepository;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Wrapped QPG message agent: saves received messages and forwards callbacks to the wrapped agent.
 *
 */
public class MessageIOAgent implements IOAgent {
	KKHIOAgent mWrappedAgent;
	/**
	 * Never reset, so only one timeout retry is allowed over the whole life of this agent.
	 */
	private int reloadCount = 0;
	/**
	 * Set by each fetch method and read in success to pick the save flags for the response.
	 */
	private int currentRequest = 0;

	private long doctorPk;
	/**
	 * Sent as the before_pk paging cursor in getHistoryByPk, so set it before calling that method.
	 */
	private long beforePk;
	private final int REQUEST_GET_NEW_MESSAGE = 0;
	private final int REQUEST_GET_HISTORY_MESSAGE = 1;
	private final int REQUEST_GET_ALL_HISTORY_MESSAGE = 2;

	public MessageIOAgent(KKHIOAgent agent) {
		mWrappedAgent = agent;
	}

	public void get() {
		currentRequest = REQUEST_GET_NEW_MESSAGE;
		KKHVolleyClient.newConnection(String.format("patients/%d/messages/v2/", Patient.getPK()))
				.doGet(this);
	}

	public void getHistoryByPk() {
		currentRequest = REQUEST_GET_HISTORY_MESSAGE;
		KKHVolleyClient
				.newConnection(String.format("messages/from_users/%d/to_users/%d/history/", Patient.getPK(), getDoctorPk()))
				.addParameter("page_size", 20).addParameter("before_pk", getBeforePk())
				.addParameter("category", "P2D").doGet(this);
	}

	public void getAllHistoryMsg() {
		currentRequest = REQUEST_GET_ALL_HISTORY_MESSAGE;
		KKHVolleyClient.newConnection(String.format("patients/%d/messages/", Patient.getPK()))
				.addParameter("after", 0).doGet(this);
	}

	@Override
	public void read(JSONObject dataObject) {
		// Saving runs before the wrapped agent's read, so the messages are already stored when
		// that agent handles the response.
		success(dataObject);
		if (mWrappedAgent != null) {
			mWrappedAgent.read(dataObject);
		}
	}

	public void success(JSONObject dataObject) {
		// Takes the "objects" array first and falls back to "message_list". If neither is present
		// nothing is saved, but read still forwards the data.
		JSONArray objects = dataObject.optJSONArray("objects");

		if (objects == null)
			objects = dataObject.optJSONArray("message_list");
		if (objects != null) {
			if ((currentRequest) == REQUEST_GET_HISTORY_MESSAGE) {
				MessageRepository.saveMessages(objects, false, true);
			} else if (currentRequest == REQUEST_GET_ALL_HISTORY_MESSAGE) {
				MessageRepository.saveMessages(objects, true, true);
			} else {
				MessageRepository.saveMessages(objects, true, false);
			}
		}
	}

	@Override
	public void failure(boolean isTimeout, int stateCode, String msg, JSONObject errors) {
		if (mWrappedAgent != null) {
			mWrappedAgent.failure(isTimeout, stateCode, msg, errors);
		}
		// The wrapped agent is told about the failure even when a retry follows. The retry calls
		// get() whichever request timed out.
		if (isTimeout && reloadCount < 1) {
			reloadCount++;
			// Fires onPreExecute again so the wrapped agent sees the retried request start.
			onPreExecute();
			get();
		}
	}

	@Override
	public void onPreExecute() {
		if (mWrappedAgent != null) {
			mWrappedAgent.onPreExecute();
		}
	}

	@Override
	public void onPostExecute() {
		if (mWrappedAgent != null) {
			mWrappedAgent.onPostExecute();
		}
	}

	public long getDoctorPk() {
		return doctorPk;
	}

	public void setDoctorPk(long doctorPk) {
		this.doctorPk = doctorPk;
	}

	public long getBeforePk() {
		return beforePk;
	}

	public void setBeforePk(long beforePk) {
		this.beforePk = beforePk;
	}
}
