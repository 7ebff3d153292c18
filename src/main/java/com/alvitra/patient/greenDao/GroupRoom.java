/*
 * Holds a group room as its GROUP_ROOM row plus a lazily parsed view of its settings: data keeps
 * the JSON text that is stored, and groupUserSettings is built from it on first use. setData drops
 * the parsed form so it follows the new text, while setGroupUserSettings replaces the parsed form
 * without changing data.
 */
package com.alvitra.patient.greenDao;

import com.alvitra.patient.model.GroupUserSettings;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A group chat room. data holds the patient's own settings in the room as JSON; groupUserSettings
 * is their parsed form and has no column.
 */
public class GroupRoom {

    /**
     * The settings' status once the patient has joined the room.
     */
    public static enum GroupRoomStatus { JIN }

    private Long id;
    private String chatId;
    private String name;
    private String picUrl;
    private String data;
    private int membersCount;
    private long doctorPk;
    private boolean enable;
    private boolean isDoctorIn;

    private GroupUserSettings groupUserSettings;

    public GroupRoom() {
    }

    /**
     * Only the key is set; every other field stays null, 0 or false.
     */
    public GroupRoom(Long id) {
        this.id = id;
    }

    public GroupRoom(Long id, String chatId, String name, String picUrl, String data, int membersCount, long doctorPk, boolean enable, boolean isDoctorIn) {
        this.id = id;
        this.chatId = chatId;
        this.name = name;
        this.picUrl = picUrl;
        this.data = data;
        this.membersCount = membersCount;
        this.doctorPk = doctorPk;
        this.enable = enable;
        this.isDoctorIn = isDoctorIn;
    }

    /**
     * A room from the server. chatId is built from the pk, e.g. 7 gives "grp_7". Without
     * "user_settings" the settings are empty, so their status is "".
     */
    public GroupRoom(JSONObject json) {
        // optLong gives 0 for a missing pk, and chatId is then built from 0.
        id = json.optLong("pk");
        chatId = Message.combinationChatId(Message.UserType.grp.name(), id);
        name = json.optString("name");
        picUrl = json.optString("pic_url");
        membersCount = json.optInt("members_count");
        doctorPk = json.optLong("doctor_pk");
        enable = json.optBoolean("enable");
        isDoctorIn = json.optBoolean("is_doctor_in");
        // optJSONObject returns null when the key is absent or not an object, and both cases fall
        // back to empty settings.
        JSONObject settings = json.optJSONObject("user_settings");
        if (settings == null) {
            settings = new JSONObject();
        }
        // data and groupUserSettings come from the same object here, so the cache already matches
        // what will be stored.
        data = settings.toString();
        groupUserSettings = new GroupUserSettings(settings);
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getChatId() {
        return chatId;
    }

    public void setChatId(String chatId) {
        this.chatId = chatId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPicUrl() {
        return picUrl;
    }

    public void setPicUrl(String picUrl) {
        this.picUrl = picUrl;
    }

    public String getData() {
        return data;
    }

    public void setData(String data) {
        this.data = data;
        // Dropping the cache makes the next getGroupUserSettings parse this text; the DAO's
        // refresh goes through here, so a reloaded row never shows settings parsed from older
        // text.
        this.groupUserSettings = null;
    }

    public int getMembersCount() {
        return membersCount;
    }

    public void setMembersCount(int membersCount) {
        this.membersCount = membersCount;
    }

    public long getDoctorPk() {
        return doctorPk;
    }

    public void setDoctorPk(long doctorPk) {
        this.doctorPk = doctorPk;
    }

    public boolean getEnable() {
        return enable;
    }

    public void setEnable(boolean enable) {
        this.enable = enable;
    }

    public boolean getIsDoctorIn() {
        return isDoctorIn;
    }

    public void setIsDoctorIn(boolean isDoctorIn) {
        this.isDoctorIn = isDoctorIn;
    }

    public GroupUserSettings getGroupUserSettings() {
        // Parsed on first use: null data, or text that is not valid JSON, yields settings from an
        // empty object rather than an exception.
        if (groupUserSettings == null) {
            JSONObject settings;
            try {
                settings = data == null ? new JSONObject() : new JSONObject(data);
            } catch (JSONException e) {
                settings = new JSONObject();
            }
            groupUserSettings = new GroupUserSettings(settings);
        }
        return groupUserSettings;
    }

    public void setGroupUserSettings(GroupUserSettings groupUserSettings) {
        // Only the cache changes; data keeps its old text, so the DAO still writes the old
        // settings until setData is called.
        this.groupUserSettings = groupUserSettings;
    }

}
