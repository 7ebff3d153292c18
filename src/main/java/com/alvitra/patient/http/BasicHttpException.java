/*
 * An HttpException that also keeps the int status given to its constructor; the tasks pass -1 when
 * no status was received.
 */
package com.alvitra.patient.http;

import org.apache.http.HttpException;

public class BasicHttpException extends HttpException {

	int mStatusCode = -1;

	public BasicHttpException(String description, int status) {
		super(description);
		mStatusCode = status;
	}

	public int getStatusCode() {
		return mStatusCode;
	}

}
