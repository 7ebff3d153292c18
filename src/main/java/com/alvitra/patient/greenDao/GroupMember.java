/*
 * Carries one group chat member between the server, the GROUP_MEMBER table and other components:
 * the JSON constructor builds it from the server, the full constructor rebuilds it from a row, and
 * Parcelable passes it on. The JSON constructor chains through the placeholder one, so memberId
 * there is always derived from pk rather than read from the JSON.
 */
package com.alvitra.patient.greenDao;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONObject;

/**
 * A member of a group chat room. id is the member pk and memberId its user name, e.g. 5 and
 * "grm_5", which messages carry as their actual sender. userId names the person behind the
 * member, e.g. "doc_42" or "pat_12".
 */
public class GroupMember implements Parcelable {

    private Long id;
    private String memberId;
    private String chatId;
    private String userId;
    private String nickname;
    private String headerPicUrl;
    private String status;
    private long joinTs;

    /**
     * Leaves every field null or 0, for code that fills it through setters.
     */
    public GroupMember() {
    }

    /**
     * A placeholder for a member not fetched yet. memberId is set too, so a lookup by the
     * message's sender finds it.
     */
    public GroupMember(Long id) {
        this.id = id;
        this.memberId = Message.combinationChatId(Message.UserType.grm.name(), id);
    }

    public GroupMember(Long id, String memberId, String chatId, String userId, String nickname, String headerPicUrl, String status, long joinTs) {
        this.id = id;
        this.memberId = memberId;
        this.chatId = chatId;
        this.userId = userId;
        this.nickname = nickname;
        this.headerPicUrl = headerPicUrl;
        this.status = status;
        this.joinTs = joinTs;
    }

    /**
     * A member from the server, in the room of chatId.
     */
    public GroupMember(JSONObject json, String chatId) {
        // optLong returns 0 for a missing pk, so such a member gets id 0 and the memberId built
        // from 0.
        this(json.optLong("pk"));
        this.chatId = chatId;
        // optString never returns null, so members built from JSON never have null text fields,
        // unlike those read from the table.
        userId = json.optString("user_id");
        nickname = json.optString("nickname");
        headerPicUrl = json.optString("pic_url");
        status = json.optString("status");
        // A missing join_ts gives 0.
        joinTs = json.optLong("join_ts");
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getMemberId() {
        return memberId;
    }

    public void setMemberId(String memberId) {
        this.memberId = memberId;
    }

    public String getChatId() {
        return chatId;
    }

    public void setChatId(String chatId) {
        this.chatId = chatId;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getNickname() {
        return nickname;
    }

    public void setNickname(String nickname) {
        this.nickname = nickname;
    }

    public String getHeaderPicUrl() {
        return headerPicUrl;
    }

    public void setHeaderPicUrl(String headerPicUrl) {
        this.headerPicUrl = headerPicUrl;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public long getJoinTs() {
        return joinTs;
    }

    public void setJoinTs(long joinTs) {
        this.joinTs = joinTs;
    }

    @Override
    public int describeContents() {
        // 0 because no field holds a file descriptor.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // writeValue is used for the boxed id so a null id is written and later read back as null,
        // which writeLong could not do.
        dest.writeValue(this.id);
        dest.writeString(this.memberId);
        dest.writeString(this.chatId);
        dest.writeString(this.userId);
        dest.writeString(this.nickname);
        dest.writeString(this.headerPicUrl);
        dest.writeString(this.status);
        dest.writeLong(this.joinTs);
    }

    public static final Parcelable.Creator<GroupMember> CREATOR = new Parcelable.Creator<GroupMember>() {
        @Override
        public GroupMember createFromParcel(Parcel source) {
            // Rebuilds through the protected Parcel constructor, which reads fields in the order
            // written above.
            return new GroupMember(source);
        }

        @Override
        public GroupMember[] newArray(int size) {
            return new GroupMember[size];
        }
    };

    /**
     * Must read fields in exactly writeToParcel's order and types; a change to one side has to be
     * made on the other, or every later field is misread.
     */
    protected GroupMember(Parcel in) {
        this.id = (Long) in.readValue(Long.class.getClassLoader());
        this.memberId = in.readString();
        this.chatId = in.readString();
        this.userId = in.readString();
        this.nickname = in.readString();
        this.headerPicUrl = in.readString();
        this.status = in.readString();
        this.joinTs = in.readLong();
    }

}
