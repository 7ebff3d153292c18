/*
 * Builds URLs and connections for requests that share one base URL and one ordered list of
 * name-value parameters. Callers add parameters, then call a request method. doGet puts the
 * parameters into the query string. doPost and doUploadFile pass them as an array to a network
 * task, which writes them into the body. Each method hands the opened connection and the IOAgent
 * to that task.
 */
package com.alvitra.patient.http;

import com.alvitra.patient.utility.MLog;
import com.newrelic.agent.android.instrumentation.HttpInstrumentation;

import java.io.FileInputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.net.URLEncoder;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public abstract class BaseHttpClient {

	final static String HTTP = "http";
	final static String HTTPS = "https";

	/**
	 * Returns null when opening fails, after printing the exception. In doPost, the
	 * NullPointerException that follows is caught and reported through io.failure.
	 */
	public static HttpURLConnection createConnection(URL url) {
		HttpURLConnection connection = null;
		try {
			// HTTPS connections use the platform's default certificate and host name checks
			connection = (HttpURLConnection) HttpInstrumentation.openConnection(url
					.openConnection());
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return connection;
	}

	/**
	 * Returns null if the parts don't form a valid URL, and KKHHttpClient then uses that null as
	 * its base URL.
	 */
	public static URL createURL(String protocol, String host, int port,
			String file) {
		URL url = null;
		try {
			url = new URL(protocol, host, port, file);
		} catch (MalformedURLException e) {
			e.printStackTrace();
		}
		return url;
	}

	public static URL addQueryOnURL(URL baseURL, List<NameValuePair> parameters) {
		URL url = baseURL;
		String baseURLStr = String.valueOf(baseURL);
		try {
			url = new URL(String.format("%s?%s", baseURLStr,
					genQueryByParam(parameters)));
		} catch (MalformedURLException ex) {
			ex.printStackTrace();
		}
		return url;
	}

	public static String genQueryByParam(List<NameValuePair> parameters) {
		NameValuePair[] parameterArray = new NameValuePair[parameters.size()];
		parameters.toArray(parameterArray);

		return genQueryByParam(parameterArray);
	}

	/**
	 * Joins name=value pairs with & in array order. Nothing is encoded here: values depend on
	 * addParameter having encoded them, and names are sent exactly as given.
	 */
	public static String genQueryByParam(NameValuePair[] parameters) {
		StringBuilder queryBuilder = new StringBuilder();
		for (int i = 0; i < parameters.length; i++) {
			NameValuePair parameter = parameters[i];
			if (i != 0) {
				queryBuilder.append("&");
			}
			queryBuilder.append(String.format("%s=%s", parameter.getName(),
					parameter.getValue()));
		}
		return queryBuilder.toString();
	}

	/**
	 * Passing null key and trust managers makes the context use the installed default managers.
	 */
	static SSLSocketFactory getSSLFactory() throws Exception {
		SSLContext context = SSLContext.getInstance("TLS");
		context.init(null, null, new SecureRandom());
		return context.getSocketFactory();
	}

	URL mBaseURL;
	/**
	 * Insertion order is the order used in the query string and in the multipart parts. Subclasses
	 * append to this list before the base request reads it.
	 */
	List<NameValuePair> mParameters = new ArrayList<NameValuePair>();

	public BaseHttpClient(URL url) {
		mBaseURL = url;
	}

	/**
	 * Values are URL-encoded as UTF-8 when added, so every later use sees the encoded form: the
	 * query string, the multipart body and the signature. Null values are stored as null. Returns
	 * this client as the caller's type, so calls chain.
	 */
	@SuppressWarnings("unchecked")
	public <T extends BaseHttpClient> T addParameter(String key, String value) {
		try {
			if(value == null){
				mParameters.add(new BasicNameValuePair(key, value));
			}else{
				mParameters.add(new BasicNameValuePair(key, URLEncoder.encode(value, "utf-8")));
			}
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return (T) this;
	}

	/**
	 * Sends the decimal form through the String overload, so -5 becomes "-5" and is then encoded
	 * like any other value.
	 */
	public <T extends BaseHttpClient> T addParameter(String key, int value) {
		return addParameter(key, String.valueOf(value));
	}

	public <T extends BaseHttpClient> T addParameter(String key, long value) {
		return addParameter(key, String.valueOf(value));
	}

	/**
	 * Parameters go to the task as an array rather than into the URL. Any exception, including one
	 * from a null connection, is reported through io.failure as a timeout.
	 */
	public void doPost(IOAgent io) {
		try {
			HttpURLConnection connection = createConnection(mBaseURL);
			MLog.d("POST request url:"+mBaseURL);
			// The method and headers must be set before the task connects, because
			// HttpURLConnection rejects them after that. setDoOutput allows the task to write a
			// request body.
			connection.setRequestMethod("POST");
			setHeader(connection);
			connection.setDoOutput(true);
			BasicNetworkTask networkTask = new BasicNetworkTask(connection, io);

			NameValuePair[] parameters = new NameValuePair[mParameters.size()];
			networkTask.run(mParameters.toArray(parameters));
		} catch (Exception ex) {
			io.failure(true, -1, "", null);
		}
	}

	public void doGet(IOAgent io) {
		try {
			HttpURLConnection connection = createConnection(addQueryOnURL(
					mBaseURL, mParameters));
			MLog.d("GET request url:"+addQueryOnURL(mBaseURL, mParameters));
			connection.setRequestMethod("GET");
			BasicNetworkTask networkTask = new BasicNetworkTask(connection, io);
			networkTask.run();
		} catch (ProtocolException ex) {
			io.failure(true, -1, "", null);
		}
	}

	public void doUploadFile(IOAgent io, FileInputStream stream,
			String fileName) {
		try {
			HttpURLConnection connection = createConnection(mBaseURL);
			MLog.d("File request url:"+mBaseURL);
			// setHeader isn't called on this path; the multipart task sets its own method and
			// content type.
			MultipartNetworkTask networkTask = new MultipartNetworkTask(
					connection, io, stream);
			if (fileName != null && !fileName.isEmpty())
				networkTask.setFileName(fileName);
			NameValuePair[] parameters = new NameValuePair[mParameters.size()];
			networkTask.run(mParameters.toArray(parameters));
		} catch (Exception ex) {
			io.failure(true, -1, "", null);
		}
	}

	/**
	 * Only doPost calls this, before the task runs.
	 */
	abstract void setHeader(HttpURLConnection connection);

}
