// Stand-in for the SAF framework's RestClient (no registry serves SAF). Own code written from the
// app's callers: a blocking HTTP GET or form POST on the calling thread (the app calls it from its
// background tasks and reads the result right after); a 2xx body goes to the handler, failures
// reach no handler.
package cn.salesuite.saf.http.rest;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

public class RestClient {

    public static void get(String url, HttpResponseHandler handler) {
        request("GET", url, null, handler);
    }

    public static void post(String url, Map<String, String> params, HttpResponseHandler handler) {
        StringBuilder body = new StringBuilder();
        if (params != null) {
            for (Map.Entry<String, String> e : params.entrySet()) {
                if (body.length() > 0) body.append('&');
                body.append(UrlBuilder.encode(e.getKey())).append('=').append(UrlBuilder.encode(e.getValue()));
            }
        }
        request("POST", url, body.toString(), handler);
    }

    private static void request(String method, String url, String body, HttpResponseHandler handler) {
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setRequestMethod(method);
            conn.setConnectTimeout(15000);
            conn.setReadTimeout(15000);
            if (body != null) {
                conn.setDoOutput(true);
                conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
                OutputStream out = conn.getOutputStream();
                out.write(body.getBytes("UTF-8"));
                out.close();
            }
            int code = conn.getResponseCode();
            if (code >= 200 && code < 300 && handler != null) {
                handler.onSuccess(read(conn.getInputStream()));
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (conn != null) conn.disconnect();
        }
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        byte[] b = new byte[4096];
        for (int n; (n = in.read(b)) != -1; ) buf.write(b, 0, n);
        in.close();
        return buf.toString("UTF-8");
    }
}
