package com.alvitra.patient.http;

import com.alvitra.patient.model.UploadFile;
import com.alvitra.patient.util.AppUtil;
import com.alvitra.patient.utility.StringUtil;
import com.alvitra.patient.utility.encrypt.MD5Util;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Signs every request with a fresh nounce and sign2 before handing it to BaseVolleyClient.
 */
public class KKHVolleyClient extends BaseVolleyClient {
    Map<String, String> mHeaderMap = new HashMap<>();
    String mPath;

    public static KKHVolleyClient newConnection(String path) {
        return new KKHVolleyClient(path);
    }

    public static KKHVolleyClient newConnection(String url, String path) {
        return new KKHVolleyClient(url, path);
    }

    public static KKHVolleyClient newConnection(HttpUrlType httpUrlType, String path) {
        return new KKHVolleyClient(httpUrlType, path);
    }

    public KKHVolleyClient(String path) {
        super(createKKHURL(path));
        // Kept because the path, not the full URL, goes into the signature.
        mPath = path;
    }

    public KKHVolleyClient(String url, String path) {
        super(createKKHURL(url, path));
        mPath = path;
    }

    public KKHVolleyClient(HttpUrlType httpUrlType, String path) {
        super(createKKHURL(httpUrlType, path));
        mPath = path;
    }

    public static String createKKHURL(String path) {
        return BaseVolleyClient.createURL(path);
    }

    public static String createKKHURL(String url, String path) {
        return BaseVolleyClient.createURL(url, path);
    }

    public static String createKKHURL(HttpUrlType httpUrlType, String path) {
        return BaseVolleyClient.createURL(httpUrlType, path);
    }


    @Override
    void setHeader(Map<String, String> map) {
        map.put("Accept", "application/json");
        map.put("Content-Type", "application/x-www-form-urlencoded");
        map.putAll(mHeaderMap);
    }

    @Override
    void setHeaderExtra(Map<String, String> map) {
        map.put("Accept", "application/json");
        map.put("Content-Type", "application/x-www-form-urlencoded");
        map.putAll(mHeaderMap);
        // SIG is computed from the params present at this moment, so every parameter must be added
        // first.
        map.put("SIG", getHeaderExtraSig());
    }

    private String getHeaderExtraSig() {
        Map<String, String> map = new HashMap<>();
        map.putAll(params);
        String encodeStr = MD5Util.md5(StringUtil.map2String(map), 2);
        map.clear();
        return encodeStr;
    }

    public KKHVolleyClient setHeaderMap(String key, String value) {
        mHeaderMap.put(key, value);
        return this;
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
    public void doPost(HttpUrlType httpUrlType, IOAgent io) {
        // Only URL_HOST_API posts are signed. Other hosts are posted without nounce or sign2.
        switch (httpUrlType) {
            case URL_HOST_API:
                encryptByRandomNounce();
                break;
        }
        super.doPost(httpUrlType, io);
    }

    @Override
    public void doUploadFile(IOAgent io, List<UploadFile> list) {
        encryptByRandomNounce();
        super.doUploadFile(io, list);
    }

    @Override
    public void doUploadFile(IOAgent io, UploadFile file) {
        encryptByRandomNounce();
        super.doUploadFile(io, file);
    }

    /**
     * Must run after the last addParameter call, because the signature covers only the params
     * present now. Each call draws a new 8-character nounce and overwrites nounce and sign2.
     * secret goes into the signed dict only and is never sent; values are URL-encoded as UTF-8 for
     * signing only, while params keep their raw values. On a repeat call, the previous nounce and
     * sign2 are already in params and get signed too.
     */
    protected void encryptByRandomNounce() {
        AppUtil.getEncryptMap(params, mPath);
    }

}
