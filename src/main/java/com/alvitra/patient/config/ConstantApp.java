/*
 * Key strings for passing values between screens and for saved preferences, plus two log-sending
 * thresholds. Lookups match the string values, so changing one loses anything already written
 * under the old string.
 */
package com.alvitra.patient.config;

public class ConstantApp {

    // 医生
    public static final String DOCTOR = "DOCTOR";

    // 专家会诊
    public static final String PK = "PK";
    public static final String DOCTOR_NAME = "DOCTOR_NAME";
    public static final String DOCTOR_ID = "DOCTOR_ID";
    public static final String PREFERENCE_IS_SHOW_DIALOG = "PREFERENCE_IS_SHOW_DIALOG";

    public static final String PREFERENCE_CREATE_MEMBER = "PREFERENCE_CREATE_MEMBER";
    public static final String PREFERENCE_IS_CLEAN_CACHE = "PREFERENCE_IS_CLEAN_CACHE";
    public static final String PREFERENCE_IS_CLEAN_PATIENT_PK = "PREFERENCE_IS_CLEAN_PATIENT_PK";
    public static final String FIRST_TIME_OPEN_APP = "FIRST_TIME_OPEN_APP";
    public static final String LAST_SHOW_UPGRADE_DIALOG_TIME = "last_show_upgrade_dialog_time";
    /**
     * The value reads IS_SEARCHING_BY_HOW_WORDS, not the constant name; lookups match the value,
     * so keep it as it is.
     */
    public static final String IS_SEARCHING_BY_KEY_WORDS = "IS_SEARCHING_BY_HOW_WORDS";
    public static final String HOT_WORDS_TYPE = "HOT_WORDS_TYPE";
    public static final String HOT_WORDS = "HOT_WORDS";
    public static final String SOURCE = "SOURCE";
    public static final String TAG_PICTURE_LIST = "tag_picture_list";
    public static final String CUSTOM_SERVICE_PK = "CUSTOM_SERVICE_PK";
    public static final String CUSTOM_SERVICE_NAME = "CUSTOM_SERVICE_NAME";
    /**
     * String.format fills it with a base address, a room id and a user value; the base must supply
     * its own trailing slash. For example, base B/, 7 and u1 give
     * B/wap/group_chat/rooms/7/invite/?invite_user=u1.
     */
    public static final String GROUP_CHAT_INVITE = "%swap/group_chat/rooms/%d/invite/?invite_user=%s";
    public static final String TAG_TS = "TAG_TS";

    // 预约支付
    public static final String DEPARTMENT = "DEPARTMENT";
    /**
     * FEE is uppercase here while ConstantString.FEE is lowercase fee, so the two keys are not
     * interchangeable.
     */
    public static final String FEE = "FEE";
    public static final String CHOSEN_TIME = "CHOSEN_TIME";
    public static final String DISEASE_NAME = "DISEASE_NAME";
    public static final String DOCTOR_PIC_URL = "DOCTOR_PIC_URL";
    public static final String BUYING_GIFTS = "BUYING_GIFTS";
    public static final String SERVICE_TYPE = "SERVICE_TYPE";
    public static final String APPOINTMENT_REAL_NAME = "APPOINTMENT_REAL_NAME";
    public static final String PRESCRIBE_REAL_NAME = "PRESCRIBE_REAL_NAME";
    public static final String ARTICLE = "ARTICLE";
    //保存上传的图片以便显示
    public static final String TAG_PICS = "TAG_PICS";
    public static final String TAG_PIC = "TAG_PIC";
    public static final int LOG_SEND_COUNT = 200;
    public static final int LOG_SEND_TIME = 10 * 60000;
}
