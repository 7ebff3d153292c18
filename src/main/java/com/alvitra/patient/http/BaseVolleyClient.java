/*
 * Subclasses supply two header sets, and the URL is built with createURL from one of
 * MyApplication's host fields. Callers chain addParameter calls and then pick one do method, which
 * builds a KKHVolleyRequest from the params map and adds it to the queue that VolleySingleton
 * holds. The params map belongs to the instance and is never cleared, so a second do call sends
 * every parameter added before it again. The listener each request gets has an empty body.
 */
package com.alvitra.patient.http;

import com.android.volley.Request;
import com.android.volley.Response;
import com.alvitra.patient.MyApplication;
import com.alvitra.patient.manager.VolleySingleton;
import com.alvitra.patient.model.UploadFile;
import com.alvitra.patient.utility.MLog;

import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * Builds a request on one of the app's hosts and queues it on the shared volley queue. Parameters
 * keep their raw values; a GET sends them in the query string, a POST as a form body and an upload
 * as multipart fields. KKHVolleyRequest routes the outcome to the IOAgent.
 */
public abstract class BaseVolleyClient {

    /**
     * Keys are unique, so adding a key twice keeps the last value; HashMap order means the order
     * of parameters in the query string is not fixed.
     */
    protected Map<String, String> params = new HashMap<>();
    /**
     * Base URL from the constructor; doGet appends the query to a copy, so mUrl itself is never
     * changed.
     */
    String mUrl;

    public BaseVolleyClient(String url) {
        mUrl = url;
    }

    public static String createURL(String path) {
        // Reads the main host field from the application object on every call.
        return createURL(MyApplication.getInstance().urlhost, path);
    }

    public static String createURL(String url, String path) {
        // Plain concatenation with no separator added, so exactly one of host and path must carry
        // the joining slash.
        return url + path;
    }

    public static String createURL(HttpUrlType httpUrlType, String path) {
        MyApplication app = MyApplication.getInstance();
        // Each host type picks its own MyApplication field; any other value falls back to the main
        // host.
        switch (httpUrlType) {
            case URL_HOST_CHAT:
                return createURL(app.urlhostChat, path);
            case URL_HOST_SHOP:
                return createURL(app.urlhostShop, path);
            case URL_HOST_SCIENCE:
                return createURL(app.urlhostScience, path);
            case URL_HOST_COUPON:
                return createURL(app.urlhostCoupon, path);
            case URL_HOST_USRCENTER:
                return createURL(app.urlhostUsercenter, path);
            default:
                return createURL(path);
        }
    }

    public static HttpURLConnection createConnection(URL url) {
        return BaseHttpClient.createConnection(url);
    }

    /**
     * Returns this client as the caller's type, so calls chain. A null value is sent as an empty
     * string.
     */
    @SuppressWarnings("unchecked")
    public <T extends BaseVolleyClient> T addParameter(String key, String value) {
        params.put(key, value == null ? "" : value);
        return (T) this;
    }

    /**
     * Numbers are stored as their decimal text, for example 42 becomes "42".
     */
    public <T extends BaseVolleyClient> T addParameter(String key, int value) {
        return addParameter(key, String.valueOf(value));
    }

    public <T extends BaseVolleyClient> T addParameter(String key, long value) {
        return addParameter(key, String.valueOf(value));
    }

    /**
     * Floats, booleans, edited texts, JSON objects... are sent as their text.
     */
    public <T extends BaseVolleyClient> T addParameter(String key, Object value) {
        return addParameter(key, String.valueOf(value));
    }

    abstract void setHeader(Map<String, String> map);

    abstract void setHeaderExtra(Map<String, String> map);

    public void doGet(IOAgent io) {
        StringBuilder url = new StringBuilder(mUrl);
        // The first parameter is led by "?" unless mUrl already contains one, and every later one
        // by "&": for mUrl "a/b" with x=1 and y=2 the URL becomes "a/b?x=1&y=2", in whatever order
        // the map gives.
        for (String key : params.keySet()) {
            url.append(url.indexOf("?") < 0 ? "?" : "&");
            try {
                // Only values are URL-encoded and keys are appended as they are; Java always
                // supports UTF-8, so the catch branch does not run in practice.
                url.append(key).append("=").append(URLEncoder.encode(params.get(key), "utf-8"));
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }
        MLog.d("GET request url:" + url);
        Map<String, String> headers = new HashMap<>();
        // doGet and the plain doPost use setHeader; only the doPost that takes a host type uses
        // setHeaderExtra.
        setHeader(headers);
        add(new KKHVolleyRequest(Request.Method.GET, url.toString(), listener(), null, headers, null, io));
    }

    public void doPost(IOAgent io) {
        MLog.d("POST request url:" + mUrl);
        Map<String, String> headers = new HashMap<>();
        setHeader(headers);
        // Here params goes to the request as the body values, while doGet passes null and carries
        // them in the URL instead.
        add(new KKHVolleyRequest(Request.Method.POST, mUrl, listener(), null, headers, params, io));
    }

    /**
     * Posts with the extra headers, which carry the SIG over the parameters present now.
     */
    public void doPost(HttpUrlType httpUrlType, IOAgent io) {
        MLog.d("POST request url:" + mUrl);
        Map<String, String> headers = new HashMap<>();
        setHeaderExtra(headers);
        add(new KKHVolleyRequest(Request.Method.POST, mUrl, listener(), null, headers, params, io));
    }

    public void doUploadFile(IOAgent io, List<UploadFile> list) {
        MLog.d("File request url:" + mUrl);
        // No headers are set for uploads; files and params go to the multipart constructor of
        // KKHVolleyRequest.
        add(new KKHVolleyRequest(mUrl, listener(), null, list, params, io));
    }

    public void doUploadFile(IOAgent io, UploadFile file) {
        // A single file is wrapped in an immutable one-element list.
        doUploadFile(io, Collections.singletonList(file));
    }

    /**
     * Makes a new listener with an empty body for each request.
     */
    private static Response.Listener<JSONObject> listener() {
        return new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
            }
        };
    }

    private static void add(Request<JSONObject> request) {
        // Adding to the queue runs the request off the calling thread, so this method returns at
        // once.
        VolleySingleton.getInstance().getRequestQueue().add(request);
    }
}
