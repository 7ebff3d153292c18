/*
 * Holds a doctor's profile, built from one of four sources: a server JSON object, a JSON array
 * that becomes a list of doctors, a database cursor row, or a Parcel. The JSON constructor parses
 * the scalar fields, picks one medal and collects both service lists. As a side effect it also
 * merges the doctor's group room with any stored copy and saves it through GroupRoomRepository.
 * The cursor constructor fills only the id, the chat id and the basic identity fields.
 * writeToParcel and the Parcel constructor must keep the same field order, and neither carries
 * chatId, the lists, the JSON-typed fields, isTop or the group room.
 */
package com.alvitra.patient.greenDao;

import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

import com.alvitra.patient.R;
import com.alvitra.patient.greenDao.repository.GroupRoomRepository;
import com.alvitra.patient.model.CustomService;
import com.alvitra.patient.model.Recommend;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class Doctor implements Parcelable {

    /**
     * Medal levels as read from a medal entry's level value; getMedalLevelImageId maps each of
     * these three to a drawable and maps any other value to 0.
     */
    static final int COPPER_LEVEL = 1;
    static final int SILVER_LEVEL = 2;
    static final int GOLD_LEVEL = 3;

    /**
     * Boxed so it can be null after the no-argument constructor. The JSON constructor sets it from
     * pk, which gives 0 when pk is absent.
     */
    private Long id;
    /**
     * Derived from id by Message helpers in the JSON and cursor constructors. It is not parcelled,
     * so it is null after unparcelling unless set again.
     */
    private String chatId;
    private String name;
    private String hospital;
    private String department;
    private long ts;
    private String picUrl;

    /**
     * Filled only from the chosen medal entry; the level stays 0 and the two strings stay null
     * when no MESSAGE-category medal is present.
     */
    private int medalLevel;
    private String medalName;
    private String medalDesc;

    private String bio;
    private boolean isFollowing;
    private int rating;
    private String title;
    private int phoneFeeUnit;
    private String specialty;
    private String feature;
    private int phoneGiftAmount;
    private boolean isRated;
    private boolean isVerified;
    private boolean isActive;

    private int browseCount;
    /**
     * Kept as the raw JSON array from the server and not parcelled.
     */
    private JSONArray articles;

    private List<CustomService> customServices;
    private JSONObject serviceDict;
    private int goodReviewCount;
    private int totalReviewCount;
    private String clinicTimeDesc;
    private int articleCount;
    private long lastArticleTs;

    /**
     * None of the JSON, cursor or eight-argument constructors set these appointment fields; they
     * come from the setters or from a parcel.
     */
    private int appointFee;
    private String appointFeePromotion;
    private int appointGiftAmount;

    /**
     * Nullable flag set only by the eight-argument constructor or setIsTop; every other
     * constructor leaves it null.
     */
    private Boolean isTop;
    /**
     * Populated only by the JSONArray constructor, which uses this object as a wrapper around the
     * parsed list and leaves all its other fields at their defaults.
     */
    private List<Doctor> doctorList;
    private List<String> services;
    private GroupRoom groupRoom;

    public Doctor() {
    }

    public Doctor(Long id) {
        this.id = id;
    }

    public Doctor(Long id, String chatId, String name, String hospital, String department, long ts, String picUrl, Boolean isTop) {
        this.id = id;
        this.chatId = chatId;
        this.name = name;
        this.hospital = hospital;
        this.department = department;
        this.ts = ts;
        this.picUrl = picUrl;
        this.isTop = isTop;
    }

    public Doctor(JSONArray array) {
        // A null array is treated as empty, so the result holds an empty list rather than a null
        // one.
        if (array == null) {
            array = new JSONArray();
        }

        List<Doctor> list = new ArrayList<Doctor>();
        // Each element is parsed by the JSON object constructor, so each entry also runs that
        // constructor's group room save.
        for (int i = 0, len = array.length(); i < len; i++) {
            list.add(new Doctor(array.optJSONObject(i)));
        }
        this.doctorList = list;
    }

    /**
     * Reads fields with the org.json opt getters, so a missing key yields a default (0, false, or
     * an empty string for optString) instead of throwing.
     */
    public Doctor(JSONObject json) {

        // Only the first medal of the MESSAGE category is taken
        JSONArray medalArray = json.optJSONArray("medal_list");
        if (medalArray != null) {
            if (medalArray.length() > 0) {
                int i;
                for (i = 0; i < medalArray.length(); i++) {
                    String category = medalArray.optJSONObject(i).optString("category");
                    if (category == null) {
                        continue;
                    }
                    // The server value is upper-cased before the comparison, so a category of
                    // "message" or "Message" matches the enum name MESSAGE.
                    if (Recommend.MedalType.MESSAGE.name().equals(category.toUpperCase())) {
                        JSONObject medalJson = medalArray.optJSONObject(i);
                        medalLevel = medalJson.optInt("level");
                        medalName = medalJson.optString("name");
                        medalDesc = medalJson.optString("description");
                        // Stopping here keeps the first match even when later entries share the
                        // same category.
                        break;
                    }
                }
            }
        }

        bio = json.optString("bio");
        isFollowing = json.optBoolean("isfollowing");
        rating = json.optInt("rating");
        title = json.optString("title");
        hospital = json.optString("hospital");
        phoneFeeUnit = json.optInt("phone_fee_unit");
        specialty = json.optString("specialty");
        name = json.optString("doctor_name");
        feature = json.optString("feature");
        picUrl = json.optString("doctor_pic_url");
        // The phone gift amount is read from the generic gift_amount key.
        phoneGiftAmount = json.optInt("gift_amount");
        isRated = json.optBoolean("israted");
        isVerified = json.optBoolean("is_verified");
        // id is assigned before chatId because the chat id is derived from it; with no pk, both
        // come from 0.
        id = json.optLong("pk");
        chatId = Message.combinationChatId(Message.UserType.doc.name(), id);
        isActive = json.optBoolean("isactive");
        department = json.optString("department");

        browseCount = json.optInt("num_of_browse");
        articles = json.optJSONArray("articles");

        // Both service lists end up as empty lists rather than null when their keys are missing or
        // empty, so they can be iterated right after JSON parsing without a null check.
        JSONArray array = json.optJSONArray("services");
        List<String> services = new ArrayList<String>();
        if (array != null && array.length() > 0) {
            for (int i = 0, len = array.length(); i < len; i++) {
                services.add(array.optString(i));
            }
        }

        JSONArray customServiceArray = json.optJSONArray("custom_services");
        List<CustomService> customServiceList = new ArrayList<CustomService>();
        if (customServiceArray != null && customServiceArray.length() > 0) {
            for (int i = 0, len = customServiceArray.length(); i < len; i++) {
                customServiceList.add(new CustomService(customServiceArray.optJSONObject(i)));
            }
        }
        customServices = customServiceList;
        // The services list is assigned here rather than inside the loop, so the field is replaced
        // only once, after the list is fully built.
        this.services = services;

        goodReviewCount = json.optInt("good_review_count");
        totalReviewCount = json.optInt("total_review_count");

        ts = json.optLong("ts");
        clinicTimeDesc = json.optString("clinic_time_desc");

        // Kept as a raw JSON object; optJSONObject yields null when the key is missing.
        serviceDict = json.optJSONObject("service_dict");

        articleCount = json.optInt("article_count");
        lastArticleTs = json.optLong("last_article_ts");

        // Prefer the locally stored group room, keeping the server's enable flag
        JSONObject groupChatRoom = json.optJSONObject("group_chat_room");
        if (groupChatRoom != null) {
            groupRoom = new GroupRoom(groupChatRoom);
            // The enable flag is read from the server copy before the swap, because the local
            // record replaces groupRoom below and would otherwise carry its own value. Example:
            // the server says enabled and the local row says disabled; the saved room is the local
            // row with enable set to true.
            boolean enable = groupRoom.getEnable();
            if (groupRoom.getId() != null) {
                GroupRoom groupRoomLocal = GroupRoomRepository.getGroupRoomForId(groupRoom.getId());
                if (groupRoomLocal != null) {
                    groupRoom = groupRoomLocal;
                    groupRoom.setEnable(enable);
                }
            }
            // This save runs whether or not a local row was found, so a room with no id, or with
            // no local match, is stored from the server data. Building a Doctor from JSON
            // therefore writes to the repository.
            GroupRoomRepository.insertOrUpdate(groupRoom);
        }

    }

    /**
     * Chooses between two drawable sets, the icon variants when isMedalIcon is true and the plain
     * ones otherwise. Example: level 2 with isMedalIcon false gives R.drawable.silver_medal, while
     * level 0 or 4 matches no case in either switch and returns 0.
     */
    public static int getMedalLevelImageId(int medalLevel, boolean isMedalIcon) {
        int medalLevelImageId = 0;
        if (isMedalIcon) {
            switch (medalLevel) {
            case COPPER_LEVEL:
                medalLevelImageId = R.drawable.icon_copper_medal;
                break;
            case SILVER_LEVEL:
                medalLevelImageId = R.drawable.icon_silver_medal;
                break;
            case GOLD_LEVEL:
                medalLevelImageId = R.drawable.icon_gold_medal;
                break;
            }
        } else {
            switch (medalLevel) {
            case COPPER_LEVEL:
                medalLevelImageId = R.drawable.copper_medal;
                break;
            case SILVER_LEVEL:
                medalLevelImageId = R.drawable.silver_medal;
                break;
            case GOLD_LEVEL:
                medalLevelImageId = R.drawable.gold_medal;
                break;
            }
        }
        return medalLevelImageId;
    }

    /**
     * Reads only the _id, NAME, HOSPITAL, DEPARTMENT, TS and PIC_URL columns, so every other field
     * keeps its default. The chat id here comes from Message.combinationDoctorType, not from the
     * combinationChatId call used by the JSON constructor.
     */
    public Doctor(Cursor cursor) {
        id = cursor.getLong(cursor.getColumnIndex("_id"));
        chatId = Message.combinationDoctorType(id);
        name = cursor.getString(cursor.getColumnIndex("NAME"));
        hospital = cursor.getString(cursor.getColumnIndex("HOSPITAL"));
        department = cursor.getString(cursor.getColumnIndex("DEPARTMENT"));
        ts = cursor.getLong(cursor.getColumnIndex("TS"));
        picUrl = cursor.getString(cursor.getColumnIndex("PIC_URL"));
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getMedalLevel() {
        return medalLevel;
    }

    public String getMedalName() {
        return medalName;
    }

    public String getMedalDesc() {
        return medalDesc;
    }

    public String getHospital() {
        return hospital;
    }

    public void setHospital(String hospital) {
        this.hospital = hospital;
    }

    public String getDepartment() {
        return department;
    }

    public void setDepartment(String department) {
        this.department = department;
    }

    public long getTs() {
        return ts;
    }

    public void setTs(long ts) {
        this.ts = ts;
    }

    public String getPicUrl() {
        return picUrl;
    }

    public void setPicUrl(String picUrl) {
        this.picUrl = picUrl;
    }

    public String getBio() {
        return bio;
    }

    public void setBio(String bio) {
        this.bio = bio;
    }

    public boolean isFollowing() {
        return isFollowing;
    }

    public void setIsFollowing(boolean isFollowing) {
        this.isFollowing = isFollowing;
    }

    public int getRating() {
        return rating;
    }

    public void setRating(int rating) {
        this.rating = rating;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public int getPhoneFeeUnit() {
        return phoneFeeUnit;
    }

    public void setPhoneFeeUnit(int phoneFeeUnit) {
        this.phoneFeeUnit = phoneFeeUnit;
    }

    public String getSpecialty() {
        return specialty;
    }

    public void setSpecialty(String specialty) {
        this.specialty = specialty;
    }

    public String getFeature() {
        return feature;
    }

    public void setFeature(String feature) {
        this.feature = feature;
    }

    public boolean isRated() {
        return isRated;
    }

    public void setIsRated(boolean isRated) {
        this.isRated = isRated;
    }

    public boolean isVerified() {
        return isVerified;
    }

    public void setIsVerified(boolean isVerified) {
        this.isVerified = isVerified;
    }

    public boolean isActive() {
        return isActive;
    }

    public void setIsActive(boolean isActive) {
        this.isActive = isActive;
    }

    public int getBrowseCount() {
        return browseCount;
    }

    public void setBrowseCount(int browseCount) {
        this.browseCount = browseCount;
    }

    public JSONArray getArticles() {
        return articles;
    }

    public void setArticles(JSONArray articles) {
        this.articles = articles;
    }

    public List<CustomService> getCustomServices() {
        return customServices;
    }

    public void setCustomServices(List<CustomService> customServices) {
        this.customServices = customServices;
    }

    public JSONObject getServiceDict() {
        return serviceDict;
    }

    public void setServiceDict(JSONObject serviceDict) {
        this.serviceDict = serviceDict;
    }

    public int getGoodReviewCount() {
        return goodReviewCount;
    }

    public void setGoodReviewCount(int goodReviewCount) {
        this.goodReviewCount = goodReviewCount;
    }

    public int getTotalReviewCount() {
        return totalReviewCount;
    }

    public void setTotalReviewCount(int totalReviewCount) {
        this.totalReviewCount = totalReviewCount;
    }

    public String getClinicTimeDesc() {
        return clinicTimeDesc;
    }

    public void setClinicTimeDesc(String clinicTimeDesc) {
        this.clinicTimeDesc = clinicTimeDesc;
    }

    public int getArticleCount() {
        return articleCount;
    }

    public void setArticleCount(int articleCount) {
        this.articleCount = articleCount;
    }

    public long getLastArticleTs() {
        return lastArticleTs;
    }

    public void setLastArticleTs(long lastArticleTs) {
        this.lastArticleTs = lastArticleTs;
    }

    public int getAppointFee() {
        return appointFee;
    }

    public void setAppointFee(int appointFee) {
        this.appointFee = appointFee;
    }

    public String getAppointFeePromotion() {
        return appointFeePromotion;
    }

    public void setAppointFeePromotion(String appointFeePromotion) {
        this.appointFeePromotion = appointFeePromotion;
    }

    public List<Doctor> getDoctorList() {
        return doctorList;
    }

    public void setDoctorList(List<Doctor> doctorList) {
        this.doctorList = doctorList;
    }

    public List<String> getServices() {
        return services;
    }

    public void setServices(List<String> services) {
        this.services = services;
    }

    public int getPhoneGiftAmount() {
        return phoneGiftAmount;
    }

    public void setPhoneGiftAmount(int phoneGiftAmount) {
        this.phoneGiftAmount = phoneGiftAmount;
    }

    // parcelable
    @Override
    public int describeContents() {
        // Nothing with a file descriptor is written, so no special content flags are reported.
        return 0;
    }

    /**
     * Writes fields in a fixed order that the Parcel constructor reads back one for one. Adding,
     * removing or reordering a field here without the same change there shifts every later read.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // writeValue is used for the boxed id so that a null id survives the round trip, which a
        // primitive write could not carry.
        dest.writeValue(this.id);
        dest.writeString(this.name);
        dest.writeInt(this.medalLevel);
        dest.writeString(this.medalName);
        dest.writeString(this.medalDesc);
        dest.writeString(this.hospital);
        dest.writeString(this.department);
        dest.writeLong(this.ts);
        dest.writeString(this.picUrl);
        dest.writeString(this.bio);
        // Booleans travel as single bytes, 1 for true and 0 for false; the reader treats any
        // nonzero byte as true.
        dest.writeByte(isFollowing ? (byte) 1 : (byte) 0);
        dest.writeInt(this.rating);
        dest.writeString(this.title);
        dest.writeInt(this.phoneFeeUnit);
        dest.writeString(this.specialty);
        dest.writeString(this.feature);
        dest.writeInt(this.phoneGiftAmount);
        dest.writeByte(isRated ? (byte) 1 : (byte) 0);
        dest.writeByte(isVerified ? (byte) 1 : (byte) 0);
        dest.writeByte(isActive ? (byte) 1 : (byte) 0);
        dest.writeInt(this.browseCount);
        dest.writeInt(this.goodReviewCount);
        dest.writeInt(this.totalReviewCount);
        dest.writeString(this.clinicTimeDesc);
        dest.writeInt(this.articleCount);
        dest.writeLong(this.lastArticleTs);
        dest.writeInt(this.appointFee);
        dest.writeString(this.appointFeePromotion);
        // appointGiftAmount is the last value written, so a newly added field belongs after it
        // here and after its read in the Parcel constructor.
        dest.writeInt(this.appointGiftAmount);
    }

    /**
     * Required by the Parcelable contract so Doctor instances and arrays can be rebuilt from a
     * Parcel; it delegates to the protected Parcel constructor.
     */
    public static final Parcelable.Creator<Doctor> CREATOR = new Parcelable.Creator<Doctor>() {
        @Override
        public Doctor createFromParcel(Parcel source) {
            return new Doctor(source);
        }

        @Override
        public Doctor[] newArray(int size) {
            return new Doctor[size];
        }
    };

    /**
     * Reads fields in exactly the order writeToParcel writes them. Fields not written there, such
     * as chatId, isTop, the service lists and groupRoom, remain null.
     */
    protected Doctor(Parcel in) {
        // Long's class loader is passed so readValue can restore either the boxed Long or the null
        // that writeValue stored.
        this.id = (Long) in.readValue(Long.class.getClassLoader());
        this.name = in.readString();
        this.medalLevel = in.readInt();
        this.medalName = in.readString();
        this.medalDesc = in.readString();
        this.hospital = in.readString();
        this.department = in.readString();
        this.ts = in.readLong();
        this.picUrl = in.readString();
        this.bio = in.readString();
        this.isFollowing = in.readByte() != 0;
        this.rating = in.readInt();
        this.title = in.readString();
        this.phoneFeeUnit = in.readInt();
        this.specialty = in.readString();
        this.feature = in.readString();
        this.phoneGiftAmount = in.readInt();
        this.isRated = in.readByte() != 0;
        this.isVerified = in.readByte() != 0;
        this.isActive = in.readByte() != 0;
        this.browseCount = in.readInt();
        this.goodReviewCount = in.readInt();
        this.totalReviewCount = in.readInt();
        this.clinicTimeDesc = in.readString();
        this.articleCount = in.readInt();
        this.lastArticleTs = in.readLong();
        this.appointFee = in.readInt();
        this.appointFeePromotion = in.readString();
        this.appointGiftAmount = in.readInt();
    }

    public int getAppointGiftAmount() {
        return appointGiftAmount;
    }

    public void setAppointGiftAmount(int appointGiftAmount) {
        this.appointGiftAmount = appointGiftAmount;
    }

    public String getChatId() {
        return chatId;
    }

    public void setChatId(String chatId) {
        this.chatId = chatId;
    }

    /**
     * Returns the boxed value, which may be null, so unboxing it directly can throw.
     */
    public Boolean getIsTop() {
        return isTop;
    }

    public void setIsTop(Boolean isTop) {
        this.isTop = isTop;
    }

    /**
     * Set by the JSON constructor to the merged room that was saved, and null for doctors built
     * from a cursor, a parcel or a JSON object without group_chat_room.
     */
    public GroupRoom getGroupRoom() {
        return groupRoom;
    }

    public void setGroupRoom(GroupRoom groupRoom) {
        this.groupRoom = groupRoom;
    }

}
