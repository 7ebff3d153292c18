// Stand-in for the SAF framework's UrlBuilder (no registry serves SAF). Own code written from the
// app's callers: a base URL plus query parameters, URL-encoded, in the order added.
package cn.salesuite.saf.http.rest;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.LinkedHashMap;
import java.util.Map;

public class UrlBuilder {

    private final String url;
    private final Map<String, String> params = new LinkedHashMap<String, String>();

    public UrlBuilder(String url) {
        this.url = url;
    }

    public UrlBuilder parameter(String key, String value) {
        params.put(key, value);
        return this;
    }

    public String buildUrl() {
        StringBuilder sb = new StringBuilder(url);
        char sep = url.indexOf('?') < 0 ? '?' : '&';
        for (Map.Entry<String, String> e : params.entrySet()) {
            sb.append(sep).append(encode(e.getKey())).append('=').append(encode(e.getValue()));
            sep = '&';
        }
        return sb.toString();
    }

    static String encode(String s) {
        try {
            return URLEncoder.encode(s == null ? "" : s, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }
}
