/*
 * Reads a user profile from the nested wx_user_info object of a response and exposes it only
 * through getters, so the values are fixed after construction.
 */
package com.alvitra.patient.model;

import org.json.JSONObject;

public class WxUserInfo {

    private String mProvince;
    private String mUnionId;
    private String mOpenId;
    private String mNickname;
    private String mPicUrl;
    private String mSex;
    private String mRegionName;
    private int mRegionPk;

    public WxUserInfo(JSONObject jsobj) {
        // The outer object must contain wx_user_info, because every field is read from it.
        JSONObject wxUserObj = jsobj.optJSONObject("wx_user_info");

        mProvince = wxUserObj.optString("province");
        mUnionId = wxUserObj.optString("unionid");
        mOpenId = wxUserObj.optString("openid");
        mNickname = wxUserObj.optString("nickname");
        mPicUrl = wxUserObj.optString("pic_url");
        mSex = wxUserObj.optString("sex");
        mRegionName = wxUserObj.optString("region_name");
        // The region pk is the only numeric field and is 0 when absent; sex is kept as a string as
        // sent.
        mRegionPk = wxUserObj.optInt("region_pk");
    }

    public String getProvince() {
        return mProvince;
    }

    public String getUnionId() {
        return mUnionId;
    }

    public String getOpenId() {
        return mOpenId;
    }

    public String getNickname() {
        return mNickname;
    }

    public String getPicUrl() {
        return mPicUrl;
    }

    public String getSex() {
        return mSex;
    }

    public String getRegionName() {
        return mRegionName;
    }

    public int getRegionPk() {
        return mRegionPk;
    }
}
