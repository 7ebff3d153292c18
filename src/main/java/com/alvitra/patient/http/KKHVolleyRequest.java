/*
 * Volley request that turns the response body into a JSONObject and reports the outcome to an
 * IOAgent, optionally sending files as a multipart body. Constructing it calls the agent's
 * onPreExecute at once. On success the agent's onPostExecute and read run, then the listener; on
 * an error onPostExecute and failure run, then Volley's error listener. Requests are never cached
 * and never retried.
 */
package com.alvitra.patient.http;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkError;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.alvitra.patient.R;
import com.alvitra.patient.log.LogWrapper;
import com.alvitra.patient.model.UploadFile;
import com.alvitra.patient.utility.StringUtil;
import com.alvitra.patient.utility.ToastUtil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class KKHVolleyRequest extends Request<JSONObject> {
    private Response.Listener<JSONObject> mListener;
    private Map<String, String> mMap;
    private Map<String, String> mHeaders;
    private IOAgent mIOAgent;

    public KKHVolleyRequest(int method, String url, Response.Listener<JSONObject> listener,
                            Response.ErrorListener errorListener, Map<String, String> headers, Map<String, String> map, IOAgent agent) {
        super(method, url, errorListener);
        // 60,000 ms timeout with zero retries; the backoff multiplier then has no effect.
        setRetryPolicy(new DefaultRetryPolicy(60000, 0, 1.0F));
        setShouldCache(false);
        mListener = listener;
        mMap = map;
        mIOAgent = agent;
        mHeaders = headers;
        // Runs last, once all fields are set; the agent must be non-null.
        mIOAgent.onPreExecute();
    }

    /**
     * Always a POST; no headers are given, so getHeaders later supplies an empty map.
     */
    public KKHVolleyRequest(String url, Response.Listener<JSONObject> listener,
                            Response.ErrorListener errorListener, List<UploadFile> list, Map<String, String> map, IOAgent agent) {
        super(Method.POST, url, errorListener);
        setRetryPolicy(new DefaultRetryPolicy(60000, 0, 1.0F));
        setShouldCache(false);
        mListener = listener;
        mMap = map;
        mUploadFiles = list;
        mIOAgent = agent;
        mIOAgent.onPreExecute();
    }

    @Override
    protected Map<String, String> getParams()
            throws AuthFailureError {
        // A null map is replaced with an empty one, which leaves Volley's default form body empty.
        if (mMap == null) {
            mMap = new HashMap<>();
        }
        return mMap;
    }

    @Override
    public Map<String, String> getHeaders() throws AuthFailureError {
        if (mHeaders == null) {
            mHeaders = new HashMap<>();
        }
        return mHeaders;
    }

    @Override
    protected Response<JSONObject> parseNetworkResponse(
            NetworkResponse response) {
        Response<JSONObject> result;
        try {
            String jsonString = new String(response.data,
                    HttpHeaderParser.parseCharset(response.headers, "utf-8"));
            JSONObject jsonObject;
            // A blank body becomes an empty JSONObject, so replies without a body still succeed.
            if (StringUtil.isBlank(jsonString)) {
                jsonObject = new JSONObject();
            } else {
                jsonObject = new JSONObject(jsonString);
            }
            result = Response.success(jsonObject,
                    HttpHeaderParser.parseCacheHeaders(response));
        } catch (UnsupportedEncodingException e) {
            ParseError parseError = new ParseError(e);
            result = Response.error(parseError);
        } catch (JSONException e) {
            ParseError parseError = new ParseError(e);
            result = Response.error(parseError);
        }
        return result;
    }

    @Override
    protected void deliverResponse(JSONObject response) {
        mIOAgent.onPostExecute();
        mIOAgent.read(response);
        mListener.onResponse(response);
    }

    @Override
    public void deliverError(VolleyError error) {
        mIOAgent.onPostExecute();
        // Only the toast depends on the error type; every error is still parsed below.
        if (error instanceof NetworkError) {
            ToastUtil.showShort(R.string.error_connect_failed);
        }
        // stays true unless the error body is a parseable JSON response
        boolean timeout = true;
        int errorCode = -1;
        String errorMsgToUser = "";
        JSONObject result = null;
        try {
            // Errors with no response, such as a timeout, have a null networkResponse; the
            // exception is caught, leaving timeout true, errorCode -1 and an empty message.
            String bodyStr = new String(error.networkResponse.data, HttpHeaderParser.parseCharset(error.networkResponse.headers, "utf-8"));
            errorMsgToUser = bodyStr;
            errorCode = error.networkResponse.statusCode;
            JSONObject json = new JSONObject(bodyStr);
            // Example: the body {"status":400,"msg":"bad"} gives errorCode 0, then status 400;
            // errorMsg is empty, so the message becomes "bad" and timeout is false. A non-JSON
            // body stops at the constructor, keeping the raw body as the message and the HTTP
            // status as the code, with timeout still true.
            errorCode = json.optInt("errorCode");
            errorMsgToUser = json.optString("errorMsgToUser");
            String errorMsg = json.optString("errorMsg");
            timeout = false;
            if (errorCode == 0) {
                errorCode = json.optInt("status");
            }
            if (errorMsg.equals("")) {
                errorMsgToUser = json.optString("msg");
            }
        } catch (Exception e) {
            LogWrapper.getInstance().e(KKHVolleyRequest.class.getName(), error);
        } finally {
            // Placed in finally so the agent hears of every error even when parsing throws;
            // results is always null.
            mIOAgent
                    .failure(timeout, errorCode, errorMsgToUser, result);
        }
        super.deliverError(error);
    }

    String mCrlf = "\r\n";
    String mTwoHyphens = "--";
    String mBoundarySeed = "*****";
    /**
     * Relies on the three fields above being initialized first, in textual order; each part starts
     * with "--*****" and a CRLF.
     */
    String mBoundary =
            mTwoHyphens + mBoundarySeed + mCrlf;
    String mContentType = "multipart/form-data;boundary=" + mBoundarySeed;
    /**
     * Field initializers run before the constructor body, so this null does not overwrite the
     * upload constructor's assignment.
     */
    private List<UploadFile> mUploadFiles = null;

    @Override
    public byte[] getBody() throws AuthFailureError {
        if (mUploadFiles == null || mUploadFiles.isEmpty()) {
            return super.getBody();
        }
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        // Every file gets its own copy of all form fields, so with two files and one parameter,
        // that parameter's part appears twice.
        for (UploadFile file : mUploadFiles) {
            StringBuilder bean = new StringBuilder();
            for (String key : mMap.keySet()) {
                bean.append(mBoundary);
                bean.append(String.format("Content-Disposition: form-data; name=\"%s\"%s", key, mCrlf));
                bean.append(mCrlf);
                bean.append(mMap.get(key));
                bean.append(mCrlf);
            }
            bean.append(mBoundary);
            bean.append(String.format("Content-Disposition: form-data; name=\"%s\"; filename=\"%s\"%s", file.getName(), file.getFileName(), mCrlf));
            bean.append(String.format("Content-Type: %s%s", file.getMime(), mCrlf));
            bean.append(mCrlf);

            try {
                bos.write(bean.toString().getBytes("utf-8"));
                bos.write(file.getValue());
                bos.write(mCrlf.getBytes("utf-8"));
            } catch (final IOException e) {
                e.printStackTrace();
            }
        }
        try {
            // The body ends with the closing delimiter, "--*****--".
            bos.write((mTwoHyphens + mBoundarySeed + mTwoHyphens + mCrlf).getBytes("utf-8"));
        } catch (IOException e) {
            e.printStackTrace();
        }
        return bos.toByteArray();
    }

    @Override
    public String getBodyContentType() {
        // Without files, Volley's default form-encoded type applies, matching the default body.
        if (mUploadFiles == null || mUploadFiles.isEmpty()) {
            return super.getBodyContentType();
        }
        return mContentType;
    }
}
