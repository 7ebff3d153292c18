/*
 * Runs an HTTP request prepared elsewhere and reports the outcome to an IOAgent. run() only warns
 * with a toast when the device is offline, then executes on a shared cached pool. doInBackground
 * writes the parameters when needed, checks the status, and returns the body on 200, or null with
 * mBasicHttpException set. onPostExecute turns that into read(), or through the static failure()
 * into a code and message parsed from the error body.
 */
package com.alvitra.patient.http;

import android.os.AsyncTask;
import android.widget.Toast;

import com.alvitra.patient.R;
import com.alvitra.patient.MyApplication;
import com.alvitra.patient.utility.StringUtil;
import com.alvitra.patient.utility.SystemServiceUtil;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.util.Scanner;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.http.NameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Runs one prepared connection off the main thread, then on the main thread calls read(json) on
 * HTTP 200 or failure otherwise, and onPostExecute in both cases.
 */
public class BasicNetworkTask extends AsyncTask<NameValuePair, Void, String> {
  /**
   * Shared by every BasicNetworkTask; a cached pool starts a thread whenever none is idle, so
   * requests run in parallel rather than on AsyncTask's serial default.
   */
  static ExecutorService FULL_TASK_EXECUTOR = Executors.newCachedThreadPool();

  IOAgent mIOAgent;
  HttpURLConnection mConnection;
  /**
   * Set in doInBackground only when the request fails, and read in onPostExecute when the result
   * is null.
   */
  BasicHttpException mBasicHttpException;

  public BasicNetworkTask(HttpURLConnection connection, IOAgent IOAgent) {
    mConnection = connection;
    mIOAgent = IOAgent;
  }

  @Override
  protected void onPreExecute() {
    super.onPreExecute();
    mIOAgent.onPreExecute();
  }

  @Override
  protected void onPostExecute(String result) {
    super.onPostExecute(result);
    if (result != null) {
      try {
        // A blank 200 body becomes an empty JSONObject; a body that is not JSON goes to failure
        // with timeout true and code -1.
        mIOAgent.read(StringUtil.isBlank(result) ? new JSONObject() : new JSONObject(result));
      } catch (JSONException e) {
        mIOAgent.failure(true, -1, "", null);
      }
    } else {
      failure(mIOAgent, mBasicHttpException);
    }
    mIOAgent.onPostExecute();
  }

  /**
   * Reads the error body the way KKHVolleyRequest.deliverError does: only a JSON body clears
   * timeout and gives its errorCode (or status) and message.
   */
  static void failure(IOAgent io, BasicHttpException ex) {
    // timeout stays true unless the message parses as JSON. For example, a body
    // {"status":403,"msg":"x"} gives errorCode 0, then 403 from status, message "x", and timeout
    // false.
    boolean timeout = true;
    int errorCode = ex.getStatusCode();
    String errorMsgToUser = ex.getMessage();
    try {
      JSONObject json = new JSONObject(errorMsgToUser);
      errorCode = json.optInt("errorCode");
      errorMsgToUser = json.optString("errorMsgToUser");
      timeout = false;
      if (errorCode == 0) {
        errorCode = json.optInt("status");
      }
      // The user message falls back to "msg" whenever the "errorMsg" key is missing or empty,
      // replacing any errorMsgToUser value.
      if (json.optString("errorMsg").equals("")) {
        errorMsgToUser = json.optString("msg");
      }
    } catch (Exception e) {
      // not a JSON body
    }
    io.failure(timeout, errorCode, errorMsgToUser, null);
  }

  @Override
  protected String doInBackground(NameValuePair... params) {
    String str = null;
    try {
      int code = -1;
      // Parameters are written only on connections set up for output, as the string from
      // genQueryByParam encoded in UTF-8.
      if (mConnection.getDoOutput()) {
        OutputStream outStream = mConnection.getOutputStream();
        BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(outStream, "UTF-8"));
        writer.write(BaseHttpClient.genQueryByParam(params));
        writer.flush();
      }
      try {
        code = mConnection.getResponseCode();
      } catch (IOException e) {
        // A 401 without an authentication challenge surfaces as an IOException
        if (e.getMessage() != null && e.getMessage().contains("authentication challenge")) {
          // Other IOExceptions leave code at -1. Both cases take the non-200 branch below, which
          // replaces this exception with one holding whatever error body can be read.
          code = HttpURLConnection.HTTP_UNAUTHORIZED;
          mBasicHttpException = new BasicHttpException("", HttpURLConnection.HTTP_UNAUTHORIZED);
        }
      }
      if (code != HttpURLConnection.HTTP_OK) {
        String errorMsg = "";
        try {
          // The \A delimiter makes next() return the whole stream as one token; a missing or
          // unreadable error stream leaves the message empty.
          Scanner s = new Scanner(mConnection.getErrorStream(), "UTF-8").useDelimiter("\\A");
          if (s.hasNext()) {
            errorMsg = s.next();
          } else {
            errorMsg = "";
          }
        } catch (Exception e) {
          // do nothing
        }
        mBasicHttpException = new BasicHttpException(errorMsg, code);
      } else {
        Scanner s = new Scanner(mConnection.getInputStream(), "UTF-8").useDelimiter("\\A");
        if (s.hasNext()) {
          str = s.next();
        } else {
          str = "";
        }
      }
    } catch (IOException e) {
      // I/O failures carry status -1 and the exception's message, which failure() then tries to
      // parse as JSON.
      mBasicHttpException = new BasicHttpException(e.getMessage(), -1);
    }
    // str is still null here for any non-200 status or I/O failure, which is how onPostExecute
    // tells failure from success.
    mConnection.disconnect();
    return str;
  }

  public void run(NameValuePair... params) {
    // Being offline only shows a toast; the request is still executed.
    if (!SystemServiceUtil.checkNetworkStatus(MyApplication.getInstance())) {
      Toast.makeText(MyApplication.getInstance(), R.string.network_error_message, Toast.LENGTH_SHORT).show();
    }
    executeOnExecutor(FULL_TASK_EXECUTOR, params);
  }
}
