/*
 * Targets one server path. The URL is built from the app's protocol string resource, baseUrl,
 * urlPort and the path with a leading slash. Before each GET, POST or upload, a nounce and a sign2
 * signature are appended to the parameters, and then the base request runs. Only POST goes through
 * setHeader, which asks for JSON and declares a form body.
 */
package com.alvitra.patient.http;

import com.alvitra.patient.R;
import com.alvitra.patient.MyApplication;
import com.alvitra.patient.utility.StringUtil;

import java.io.FileInputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class KKHHttpClient extends BaseHttpClient {

	public static KKHHttpClient newConnection(String path) {
		return new KKHHttpClient(path);
	}
	
	String mPath ; 
	
	public KKHHttpClient(String path) {
		super(createKKHURL(path));
		mPath = path ; 
	}

	public static URL createKKHURL(String path) {
		return createURL(MyApplication.getInstance().getString(R.string.protocol), MyApplication.getInstance().baseUrl,
                MyApplication.getInstance().urlPort, "/" + path);
	}
	
	/**
	 * Builds a map of nounce, the raw path, the secret key and every current parameter; a
	 * parameter with an equal key replaces the earlier entry. It then appends nounce and the
	 * StringUtil.SHA1 result of that map as sign2. The secret is signed but not sent. Example:
	 * with a=1, the list becomes a, nounce, sign2. This must run before the base request reads
	 * mParameters.
	 */
	protected void encryptByRandomNounce(){
		String nounce = StringUtil.getCharAndNumr(8);
		Map<String, String> dict = new HashMap<String, String>();
		dict.put("nounce", String.valueOf(nounce));
		dict.put("path", mPath);
        dict.put("secret", MyApplication.getInstance().secretKey);
        
        for(int i=0;i<mParameters.size();i++){
        	NameValuePair parameter = mParameters.get(i);
        	dict.put(parameter.getName(), parameter.getValue());
        }
        mParameters.add(new BasicNameValuePair("nounce", String.valueOf(nounce)));
        mParameters.add(new BasicNameValuePair("sign2", StringUtil.SHA1(dict)));
	}
	
	@Override
	public void doGet(IOAgent io) {
		encryptByRandomNounce();
		super.doGet(io);
	}

	@Override
	public void doPost(IOAgent io) {
		encryptByRandomNounce();
		super.doPost(io);
	}

	@Override
	public void doUploadFile(IOAgent io, FileInputStream stream, String fileName) {
		encryptByRandomNounce();
		super.doUploadFile(io, stream, fileName);
	}

	@Override
	void setHeader(HttpURLConnection connection) {
		connection.setRequestProperty("Accept",
				"application/json");
        connection.setRequestProperty("Content-Type",
        		"application/x-www-form-urlencoded");
	}

}
