/*
 * Keeps the signed-in patient as a lazily created shared instance and keeps its fields in step
 * with server JSON and Preference storage. login stores pk, mobile, kkid and user token and opens
 * the per-patient database, and set fills the profile fields. openApp and
 * openAppHomeRefreshTelephone apply the account_status block, recording the server time offset,
 * gifts, announcements and banners. The static getters fall back to Preference when the in-memory
 * field is zero or blank, so values stay available after reset. forgetPK clears the stored pk,
 * resets the DAO session and drops the instance, and the next access then builds a fresh empty
 * Patient.
 */
package com.alvitra.patient.domain;

import com.alvitra.patient.MyApplication;
import com.alvitra.patient.config.Preference;
import com.alvitra.patient.greenDao.ObjectTs;
import com.alvitra.patient.greenDao.repository.KKHHttpRepository;
import com.alvitra.patient.greenDao.repository.ObjectTsRepository;
import com.alvitra.patient.log.LogWrapper;
import com.alvitra.patient.model.Banner;
import com.alvitra.patient.utility.StringUtil;

import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;

public class Patient {
    /**
     * Zero means the pk is not yet known, and getPK treats zero as the cue to reload it from the
     * patient_pk preference.
     */
    private long mPk;

    private boolean mProfileStatus = false;
    private boolean mHasFriendship = false;
    private String mName;
    private String mMobile;
    private String mAge;
    private int mYearofbirth;
    private String mSex;
    private String mPicUrl;
    private String mRegion;
    private long mTs;
    /**
     * Mirrored in the TAG_TOTAL_GIFT_AMOUNT preference. A zero value makes getGiftAmount reread
     * that preference.
     */
    private int mGiftAmount;
    private String mKkid;
    private String mUserToken;

    boolean registerOfficeEnabled;

    private boolean isInfoComplete;

    /**
     * Holds the banners whose type is not ADV. The list is cleared and refilled whenever a
     * non-empty banner array arrives.
     */
    private ArrayList<Banner> messageBanners = new ArrayList<>();

    private ArrayList<Banner> serviceBanners = new ArrayList<>();

    private static Patient currentPatient = null;

    /**
     * Creates the instance on the first call and returns that same object until reset clears it.
     */
    public static Patient currentPatient() {
        if (currentPatient == null) {
            currentPatient = new Patient();
        }

        return currentPatient;
    }

    /**
     * Copies profile fields from the patient object inside respObj. That key is required:
     * optJSONObject returns null when it is absent, and the next line would then throw
     * NullPointerException.
     */
    public void set(JSONObject respObj) {
        JSONObject patientObj = respObj.optJSONObject("patient");
        mPk = patientObj.optInt("pk");
        // The name is reset to empty first and replaced only when the server value is not blank,
        // so a whitespace-only name ends up empty.
        mName = "";
        if (StringUtil.isNotBlank(patientObj.optString("name"))) {
            mName = patientObj.optString("name");
        }
        mAge = patientObj.optString("age");
        mYearofbirth = patientObj.optInt("yearofbirth");
        mSex = patientObj.optString("sex");
        mPicUrl = patientObj.optString("pic_url");
        mRegion = patientObj.optString("region");

        mTs = patientObj.optLong("ts");

        // Only the first gift entry counts. If it exists, its account_amount is cached and
        // persisted. If there is none, only the field is zeroed: with 50 stored, mGiftAmount
        // becomes 0, and getGiftAmount later reloads and returns 50.
        JSONArray giftArray = patientObj.optJSONArray("account_gifts");
        // A missing array is swapped for an empty one, so optJSONObject(0) returns null instead of
        // being called on null.
        if (giftArray == null) {
            giftArray = new JSONArray();
        }
        if (giftArray.optJSONObject(0) != null) {
            mGiftAmount = giftArray.optJSONObject(0).optInt("account_amount");
            Preference.putInt("TAG_TOTAL_GIFT_AMOUNT", mGiftAmount);
        } else {
            mGiftAmount = 0;
        }

        isInfoComplete = patientObj.optBoolean("info_is_complete");
    }

    /**
     * Saves pk, mobile, kkid and user token both in memory and in Preference, then opens the
     * database keyed by this pk. A missing patient object leaves everything untouched.
     */
    public void login(JSONObject respObj) {
        JSONObject patientObj = respObj.optJSONObject("patient");
        if (patientObj != null) {
            mPk = patientObj.optLong("pk");
            mMobile = patientObj.optString("mobile");

            Preference.putLong("patient_pk", mPk);
            Preference.putString("patient_mobile", mMobile);

            mKkid = patientObj.optString("kkid");
            mUserToken = patientObj.optString("user_token");
            Preference.putString("kkid", mKkid);
            Preference.putString("user_token", mUserToken);

            MyApplication.getInstance().setupDatabase(mPk);
        }
    }

    /**
     * Returns the now_ts string last saved by openApp or openAppHomeRefreshTelephone, or empty
     * text if neither has run.
     */
    public static String getAnnouncementsTs() {
        return Preference.getString("TAG_CURRENT_SERVER_TIME", "");
    }

    /**
     * 首页刷新接口
     *
     * @param respObj
     */
    public void openAppHomeRefreshTelephone(JSONObject respObj) {
        // Applies the same account_status handling as openApp but without the last_notice_ts
        // check, so it never starts the system notice fetch. account_status must be present, or
        // the first read throws NullPointerException.
        JSONArray array;
        JSONObject accountStatusObj = respObj.optJSONObject("account_status");
        //更新Mobile
        mMobile = accountStatusObj.optString("mobile");
        Preference.putString("patient_mobile", mMobile);

        initLogLevel(accountStatusObj);

        // updating patient info here, at this point we already have patient
        // object created.
        mProfileStatus = accountStatusObj.optBoolean("profile_missing");
        mName = accountStatusObj.optString("name");
        mHasFriendship = accountStatusObj.optBoolean("has_friendship");
        registerOfficeEnabled = accountStatusObj.optBoolean("reg_office_enabled", false);
        long nowDate = new Date().getTime();
        // now_ts arrives in seconds and is scaled to milliseconds to match the device clock. For
        // example, a device time of 10,500 ms and now_ts 10 give an offset of 500, stored as
        // "500".
        long serverTime = accountStatusObj.optLong("now_ts") * 1000;
        ObjectTs objectTs = ObjectTsRepository.getObjectTsForType("TAG_FIRST_LAUNCH_APP");
        // A null id is taken to mean no row exists for TAG_FIRST_LAUNCH_APP, so the first server
        // time seen is stored once and later calls leave it alone.
        if (objectTs.getId() == null) {
            objectTs.setType("TAG_FIRST_LAUNCH_APP");
            objectTs.setTs(accountStatusObj.optLong("now_ts"));
            ObjectTsRepository.insertOrUpdate(objectTs);
        }
        Preference.putString("TAG_CURRENT_SERVER_TIME", accountStatusObj.optString("now_ts"));
        Preference.putString("TAG_OFFSET_TIME", (nowDate - serverTime) + "");
        //微信ID
        Preference.putString("TAG_WECHAT_ID", accountStatusObj.optString("weixin_union_id"));
        // save to share preference, only the first entry is used
        array = accountStatusObj.optJSONArray("account_gifts");
        if (array == null) {
            array = new JSONArray();
        }
        // Only the first account_gifts entry is used, and it updates the shared instance and the
        // stored amount. An empty array leaves both unchanged, whereas set zeroes the field in the
        // same case.
        if (array.length() > 0) {
            JSONObject obj = array.optJSONObject(0);
            Patient patient = Patient.currentPatient();
            patient.mGiftAmount = obj.optInt("account_amount");
            Preference.putInt("TAG_TOTAL_GIFT_AMOUNT", obj.optInt("account_amount"));
        }
        array = accountStatusObj.optJSONArray("returned_gifts");
        if (array == null) {
            array = new JSONArray();
        }
        // The returned amount is only persisted and never kept in a field. An empty array keeps
        // the previously stored value.
        if (array.length() > 0) {
            JSONObject obj = array.optJSONObject(0);
            Preference.putInt("TAG_RETURNED_GIFT_AMOUNT", obj.optInt("returned_amount"));
        }

        // cache all announcement
        array = accountStatusObj.optJSONArray("announcements");
        // Announcements are cached in the application session only when the array is non-empty, so
        // an empty or missing array keeps the earlier cache.
        if (array != null && array.length() > 0) {
            MyApplication.getInstance().session.put("SESSION_ANNOUNCEMENTS", array);
        }

        // parse banner
        array = accountStatusObj.optJSONArray("banner");
        // A non-empty array replaces both lists: ADV banners go to serviceBanners and every other
        // type goes to messageBanners. For example, banners typed ADV, another type, ADV yield two
        // service banners and one message banner.
        if (array != null && array.length() > 0) {
            messageBanners.clear();
            serviceBanners.clear();
            for (int i = 0; i < array.length(); i++) {
                JSONObject jo = array.optJSONObject(i);
                Banner banner = new Banner(jo);
                if ("ADV".equals(banner.getType())) {
                    serviceBanners.add(banner);
                } else {
                    messageBanners.add(banner);
                }
            }
        }
    }

    /**
     * Repeats the account_status handling of openAppHomeRefreshTelephone, then compares the
     * server's last_notice_ts with the locally stored notice time to decide whether to fetch
     * system notices.
     */
    public void openApp(JSONObject respObj) {
        JSONArray array;
        JSONObject accountStatusObj = respObj.optJSONObject("account_status");
        //更新Mobile
        mMobile = accountStatusObj.optString("mobile");
        Preference.putString("patient_mobile", mMobile);

        initLogLevel(accountStatusObj);

        // updating patient info here, at this point we already have patient
        // object created.
        mProfileStatus = accountStatusObj.optBoolean("profile_missing");
        mName = accountStatusObj.optString("name");
        mHasFriendship = accountStatusObj.optBoolean("has_friendship");
        registerOfficeEnabled = accountStatusObj.optBoolean("reg_office_enabled", false);
        long nowDate = new Date().getTime();
        long serverTime = accountStatusObj.optLong("now_ts") * 1000;
        ObjectTs objectTs = ObjectTsRepository.getObjectTsForType("TAG_FIRST_LAUNCH_APP");
        if (objectTs.getId() == null) {
            objectTs.setType("TAG_FIRST_LAUNCH_APP");
            objectTs.setTs(accountStatusObj.optLong("now_ts"));
            ObjectTsRepository.insertOrUpdate(objectTs);
        }
        Preference.putString("TAG_CURRENT_SERVER_TIME", accountStatusObj.optString("now_ts"));
        Preference.putString("TAG_OFFSET_TIME", (nowDate - serverTime) + "");
        //微信ID
        Preference.putString("TAG_WECHAT_ID", accountStatusObj.optString("weixin_union_id"));
        // save to share preference, only the first entry is used
        array = accountStatusObj.optJSONArray("account_gifts");
        if (array == null) {
            array = new JSONArray();
        }
        if (array.length() > 0) {
            JSONObject obj = array.optJSONObject(0);
            Patient patient = Patient.currentPatient();
            patient.mGiftAmount = obj.optInt("account_amount");
            Preference.putInt("TAG_TOTAL_GIFT_AMOUNT", obj.optInt("account_amount"));
        }
        array = accountStatusObj.optJSONArray("returned_gifts");
        if (array == null) {
            array = new JSONArray();
        }
        if (array.length() > 0) {
            JSONObject obj = array.optJSONObject(0);
            Preference.putInt("TAG_RETURNED_GIFT_AMOUNT", obj.optInt("returned_amount"));
        }

        // cache all announcement
        array = accountStatusObj.optJSONArray("announcements");
        if (array != null && array.length() > 0) {
            MyApplication.getInstance().session.put("SESSION_ANNOUNCEMENTS", array);
        }

        // parse banner
        array = accountStatusObj.optJSONArray("banner");
        if (array != null && array.length() > 0) {
            messageBanners.clear();
            serviceBanners.clear();
            for (int i = 0; i < array.length(); i++) {
                JSONObject jo = array.optJSONObject(i);
                Banner banner = new Banner(jo);
                if ("ADV".equals(banner.getType())) {
                    serviceBanners.add(banner);
                } else {
                    messageBanners.add(banner);
                }
            }
        }

        // parse notice
        long lastTs = accountStatusObj.optLong("last_notice_ts");

        // The fetch runs when the server time is at least the stored one. With stored 100, a
        // server value of 120 or 100 fetches from 100, and 90 fetches nothing. A missing key reads
        // as 0.
        long nativeTime = Preference.getLongLastTime("last_notice_ts");

        if (lastTs >= nativeTime) {

            if (nativeTime == 0) {
                nativeTime = 0;
            }
            KKHHttpRepository.getSystemNotice2(nativeTime);
        }

    }

    /**
     * Overwrites the global log level with debug_level, which is 0 when absent, on every call. The
     * expiry changes only when debug_expire_ts is non-zero, so a missing value keeps the previous
     * expiry.
     */
    private void initLogLevel(JSONObject accontStatus) {
        if (accontStatus != null) {
            LogWrapper.getInstance().LOG_LEVEL = accontStatus.optInt("debug_level");
            if (accontStatus.optLong("debug_expire_ts") != 0) {
                LogWrapper.getInstance().LOG_EXPIRED_TS = accontStatus.optLong("debug_expire_ts");
            }
        }
    }

    /**
     * Returns the in-memory pk, reloading it from patient_pk when it is zero. Any exception during
     * the read is swallowed and leaves 0, which is then returned.
     */
    public static long getPK() {
        Patient.currentPatient();
        if (Patient.currentPatient().mPk == 0) {

            long patientPk = 0;

            try {

                patientPk = Preference.getLong("patient_pk", 0);

            } catch (Exception e) {

            }

            Patient.currentPatient().mPk = patientPk;

        }

        return Patient.currentPatient().mPk;
    }

    /**
     * A zero amount triggers a reload from TAG_TOTAL_GIFT_AMOUNT, so a real balance of zero is
     * reread on every call.
     */
    public static int getGiftAmount() {
        if (Patient.currentPatient().mGiftAmount == 0) {
            Patient.currentPatient().mGiftAmount = Preference.getInt("TAG_TOTAL_GIFT_AMOUNT", 0);
        }
        return Patient.currentPatient().mGiftAmount;
    }

    /**
     * Subtracts from the current balance, reloading it first if it is zero, and persists the
     * result. The result may drop below zero: 30 minus 50 stores and returns -20.
     */
    public static int decreaseGiftAmount(int amount) {
        Patient.currentPatient().mGiftAmount = Patient.getGiftAmount()
                - amount;
        Preference.putInt("TAG_TOTAL_GIFT_AMOUNT",
                Patient.currentPatient().mGiftAmount);
        return Patient.currentPatient().mGiftAmount;
    }

    /**
     * When the cached mobile is blank, it falls back to patient_mobile, with "0" as the default.
     */
    public static String getMobile() {
        String mobileDefault = "0";
        Preference.getString("patient_mobile", mobileDefault);
        if (StringUtil.isBlank(Patient.currentPatient().mMobile)) {

            String patientMobile = Preference.getString("patient_mobile", "0");

            Patient.currentPatient().mMobile = patientMobile;

        }

        return Patient.currentPatient().mMobile;
    }

    public static String getKkid() {
        if (StringUtil.isBlank(Patient.currentPatient().mKkid)) {
            final String kkid = Preference.getString("kkid", "0");
            Patient.currentPatient().mKkid = kkid;
        }

        return Patient.currentPatient().mKkid;
    }


    public static String getUserToken() {

        if (StringUtil.isBlank(Patient.currentPatient().mUserToken)) {

            final String userToken = Preference.getString("user_token", "0");
            Patient.currentPatient().mUserToken = userToken;

        }

        return Patient.currentPatient().mUserToken;
    }

    /**
     * Zeroes the stored pk, resets the DAO session, then drops the instance. Mobile, kkid,
     * user_token and gift preferences stay stored, so the getters can reload them into the new
     * instance.
     */
    public static void forgetPK() {
        Preference.putLong("patient_pk", 0);

        MyApplication.getInstance().resetDaoSession();
        reset();

    }

    /**
     * Drops only the in-memory instance. Preferences are untouched, so the next getPK reloads
     * patient_pk.
     */
    public static void reset() {
        currentPatient = null;
    }

    @Override
    public String toString() {
        return "pk : " + mPk + " mobile : " + mMobile;
    }

    public long getPk() {
        return mPk;
    }

    public void setPk(int pk) {
        this.mPk = pk;
    }

    public void setMobile(String mobile) {
        this.mMobile = mobile;
    }

    public boolean isProfileStatus() {
        return mProfileStatus;
    }

    public void setProfileStatus(boolean mProfileStatus) {
        this.mProfileStatus = mProfileStatus;
    }

    /**
     * A blank name is filled from patient_name, which only setName writes. set and openApp change
     * mName without persisting it.
     */
    public String getName() {
        if (StringUtil.isBlank(this.mName)) {
            this.mName = Preference.getString("patient_name", "");
        }
        return this.mName;
    }

    /**
     * Keeps any name in memory but persists only non-blank ones, so the preference holds the last
     * real name.
     */
    public void setName(String name) {
        this.mName = name;
        if (StringUtil.isNotBlank(name)) {
            Preference.putString("patient_name", name);
        }
    }

    public boolean isHasFriendship() {
        return mHasFriendship;
    }

    public void setHasFriendship(boolean mHasFriendship) {
        this.mHasFriendship = mHasFriendship;
    }

    public String getAge() {
        return mAge;
    }

    public void setAge(String age) {
        this.mAge = age;
    }

    public int getYearofbirth() {
        return mYearofbirth;
    }

    public void setYearofbirth(int yearofbirth) {
        this.mYearofbirth = yearofbirth;
    }

    public String getSex() {
        return mSex;
    }

    public void setSex(String sex) {
        this.mSex = sex;
    }

    public String getPicUrl() {
        return mPicUrl;
    }

    public void setPicUrl(String picUrl) {
        this.mPicUrl = picUrl;
    }

    public String getRegion() {
        return mRegion;
    }

    public void setRegion(String region) {
        this.mRegion = region;
    }

    public long getTs() {
        return mTs;
    }

    public void setTs(long ts) {
        this.mTs = ts;
    }

    /**
     * Unlike the other code that assigns the field, this setter also writes the amount to
     * TAG_TOTAL_GIFT_AMOUNT.
     */
    public void setGiftAmount(int giftAmount) {
        this.mGiftAmount = giftAmount;
        Preference.putInt("TAG_TOTAL_GIFT_AMOUNT", giftAmount);
    }

    public boolean isInfoComplete() {
        return isInfoComplete;
    }

    public void setIsInfoComplete(boolean isInfoComplete) {
        this.isInfoComplete = isInfoComplete;
    }

    /**
     * Returns the live list, so callers share the same list that openApp clears and refills.
     */
    public ArrayList<Banner> getMessageBanners() {
        return messageBanners;
    }

    public void setMessageBanners(ArrayList<Banner> messageBanners) {
        this.messageBanners = messageBanners;
    }

    public ArrayList<Banner> getServiceBanners() {
        return serviceBanners;
    }

    public void setServiceBanners(ArrayList<Banner> serviceBanners) {
        this.serviceBanners = serviceBanners;
    }

    public boolean isRegisterOfficeEnabled() {
        return registerOfficeEnabled;
    }

    public void setRegisterOfficeEnabled(boolean registerOfficeEnabled) {
        this.registerOfficeEnabled = registerOfficeEnabled;
    }
}
