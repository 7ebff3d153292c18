/*
 * Sends the parameters and one file as a multipart/form-data POST from the inherited task's
 * doInBackground. doInBackground sets the method and headers, writes one part per parameter, then
 * the file part and the closing boundary. On status 200 it reads the whole response body as text.
 * Any other status, or an I/O error, leaves the result null and stores a BasicHttpException in
 * mBasicHttpException. run starts the task only when the network check passes.
 */
package com.alvitra.patient.http;

import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.alvitra.patient.R;
import com.alvitra.patient.MyApplication;
import com.alvitra.patient.utility.SystemServiceUtil;
import com.newrelic.agent.android.instrumentation.AsyncTaskInstrumentation;

import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.util.Scanner;

import org.apache.http.NameValuePair;

public class MultipartNetworkTask extends BasicNetworkTask {
		
	String mAttachmentName = "file";
	String mAattachmentFileName = "avatar.png";
	String mCrlf = "\r\n";
	String mTwoHyphens = "--";
	String mBoundarySeed = "*****";
	/**
	 * The delimiter line before every part is "--*****" plus CRLF. The Content-Type header names
	 * only the seed, because multipart adds the "--" prefix in the body.
	 */
	String mBoundary = mTwoHyphens + mBoundarySeed + mCrlf;

	FileInputStream mInputStream;
	
	public MultipartNetworkTask(HttpURLConnection connection,
			IOAgent ioAgent, FileInputStream stream) {
		super(connection, ioAgent);
		mInputStream = stream ;
	}

	public void setFileName(String fileName){
		mAattachmentFileName = fileName ;
	}
	
	@Override
	protected String doInBackground(NameValuePair... parameters) {
		String result = null;
		try {
			int statusCode = -1;
			mConnection.setUseCaches(false);
			mConnection.setDoOutput(true);
			mConnection.setRequestMethod("POST");

			mConnection.setRequestProperty("Connection", "Keep-Alive");
			mConnection.setRequestProperty("Cache-Control", "no-cache");

			mConnection.setRequestProperty("Content-Type",
					"multipart/form-data;boundary=" + mBoundarySeed);

			OutputStream outputStream = mConnection.getOutputStream();
			DataOutputStream outputStreamWriter = new DataOutputStream(outputStream);

			// Each part is written as delimiter, disposition line, blank line, value, then CRLF.
			// writeBytes keeps only the low byte of each char, so parts go out as single-byte
			// text; the values arrive already URL-encoded.
			for(NameValuePair parameter:parameters){
				outputStreamWriter.writeBytes(mBoundary);
				outputStreamWriter
						.writeBytes(String
								.format("Content-Disposition: form-data; name=\"%s\"%s",
										parameter.getName(), mCrlf));
				outputStreamWriter.writeBytes(mCrlf);
				outputStreamWriter.writeBytes(parameter.getValue());
				outputStreamWriter.writeBytes(mCrlf);
				outputStreamWriter.flush();
			}
			outputStreamWriter.writeBytes(mBoundary);
			outputStreamWriter
					.writeBytes(String
							.format("Content-Disposition: form-data; name=\"%s\"; filename=\"%s\"%s",
									mAttachmentName, mAattachmentFileName, mCrlf));
			outputStreamWriter.writeBytes(String.format(
					"Content-Type: image/*%s", mCrlf));
			outputStreamWriter.writeBytes(mCrlf);

			// copy the file in chunks of 1024 bytes
			byte[] buffer = new byte[1024];
			int bufferLength;

			// read returns -1 at the end of the stream, which ends the loop; each chunk is flushed
			// as soon as it is written.
			while ((bufferLength = mInputStream.read(buffer)) > 0) {
				outputStreamWriter.write(buffer, 0, bufferLength);
				outputStreamWriter.flush();
			}

			// send multipart form data necesssary after file data: the closing "--*****--".
			outputStreamWriter.writeBytes(mCrlf);
			outputStreamWriter.writeBytes(mTwoHyphens + mBoundarySeed + mTwoHyphens + mCrlf);
			// Both streams are closed before the response code is read, which completes the
			// request; the caller's file stream is closed here as well.
			mInputStream.close();
			outputStreamWriter.close();
			try {
				statusCode = mConnection.getResponseCode();
			} catch (IOException ex) {
				// A 401 without an authentication challenge surfaces as this IOException, as in
				// BasicNetworkTask; other failures leave statusCode at -1 for the check below.
				if (ex != null && ex.getMessage() != null
						&& ex.getMessage().contains("authentication challenge")) {
					statusCode = HttpURLConnection.HTTP_UNAUTHORIZED;
					mBasicHttpException = new BasicHttpException("", 401);
				}
			}
			// Only 200 counts as success. A 201 or a 500, for example, leaves the result null and
			// records that status in a BasicHttpException.
			if (statusCode != HttpURLConnection.HTTP_OK) {
				// This runs on the task's thread, which has no looper for a toast.
				if (!SystemServiceUtil.checkNetworkStatus(MyApplication.getInstance())) {
					new Handler(Looper.getMainLooper()).post(() -> Toast.makeText(MyApplication.getInstance(),
							R.string.network_error_message, Toast.LENGTH_SHORT)
							.show());
				}
				mBasicHttpException = new BasicHttpException("", statusCode);
			} else {
				// The \\A delimiter makes the whole response a single token. An empty body gives
				// "" rather than null, so a null result marks a failure.
				Scanner s = new Scanner(
						mConnection.getInputStream(), "UTF-8")
						.useDelimiter("\\A");
				if(s.hasNext()){
					result = s.next();
				}else{
					result = "";
				}
			}
		} catch (IOException ex) {
			mBasicHttpException = new BasicHttpException(ex.getMessage(), -1);
		}
		// Runs after both the success path and the caught IOException.
		mConnection.disconnect();
		return result;
	}

	@Override
	public void run(NameValuePair... parameters) {
		// With no network the task never starts, and the toast is shown on the caller's thread.
		// Otherwise, instances of AsyncTask are started through AsyncTaskInstrumentation.execute.
		if (SystemServiceUtil.checkNetworkStatus(MyApplication.getInstance())) {
			if(!(this instanceof AsyncTask)){
			    	execute(parameters);
			    }else{
			    	AsyncTaskInstrumentation.execute((AsyncTask)this, parameters);
			    }
		} else {
			Toast.makeText(MyApplication.getInstance(),
					R.string.network_error_message, Toast.LENGTH_SHORT).show();
		}

	}

}
