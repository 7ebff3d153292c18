/*
 * Callbacks a request drives: onPreExecute first, then onPostExecute followed by read or failure.
 */
package com.alvitra.patient.http;

import org.json.JSONObject;

public interface IOAgent
{
	void read(JSONObject obj);
	void failure(boolean timeout, int errorCode,
                 String errorMsgToUser, JSONObject results);
	void onPreExecute();
	void onPostExecute();
}
