/*
 * Holds one topic's detail, filled either from a JSON object in a single constructor pass or field
 * by field through setters after the empty constructor. Several fields are renamed on the way in:
 * the group fields come from organization_* keys and the creator fields from author_* keys. Every
 * key is read with an opt* call, so an absent key yields 0, an empty string or false instead of an
 * exception.
 */
package com.alvitra.patient.model;

import org.json.JSONObject;

public class TopicDetail {
    long pk;
    /**
     * Filled from organization_pk; groupName likewise comes from organization_name.
     */
    long groupPk;
    /**
     * Filled from author_pk, with creatorName and creatorPicImg taken from author_name and
     * author_header_pic_url.
     */
    long creatorPk;
    String groupName;
    String creatorPicImg;
    String creatorName;
    String title;
    String content;
    /**
     * Taken as sent in comment_num; nothing here recounts it.
     */
    int commentNum;
    long createTs;
    long updateTs;
    /**
     * From is_joined; false when the key is absent.
     */
    boolean joined;
    String shareUrl;
    String sharePicUrl;

    /**
     * Leaves every field at its Java default until the setters run: 0, null and false.
     */
    public TopicDetail() {

    }

    public TopicDetail(JSONObject jsonObj) {
        pk = jsonObj.optLong("pk");
        groupPk = jsonObj.optLong("organization_pk");
        creatorPk = jsonObj.optLong("author_pk");
        groupName = jsonObj.optString("organization_name");
        creatorPicImg = jsonObj.optString("author_header_pic_url");
        creatorName = jsonObj.optString("author_name");
        title = jsonObj.optString("title");
        content = jsonObj.optString("content");
        commentNum = jsonObj.optInt("comment_num");
        createTs = jsonObj.optLong("create_ts");
        // Kept apart from createTs; both are read as longs, with 0 for a missing key.
        updateTs = jsonObj.optLong("update_ts");
        joined = jsonObj.optBoolean("is_joined");
        // The share link and share picture are stored as plain strings, empty when absent.
        shareUrl = jsonObj.optString("share_url");
        sharePicUrl = jsonObj.optString("share_pic_url");
    }

    public long getPk() {
        return pk;
    }

    public void setPk(long pk) {
        this.pk = pk;
    }

    public long getGroupPk() {
        return groupPk;
    }

    public void setGroupPk(long groupPk) {
        this.groupPk = groupPk;
    }

    public long getCreatorPk() {
        return creatorPk;
    }

    public void setCreatorPk(long creatorPk) {
        this.creatorPk = creatorPk;
    }

    public String getGroupName() {
        return groupName;
    }

    public void setGroupName(String groupName) {
        this.groupName = groupName;
    }

    public String getCreatorPicImg() {
        return creatorPicImg;
    }

    public void setCreatorPicImg(String creatorPicImg) {
        this.creatorPicImg = creatorPicImg;
    }

    public String getCreatorName() {
        return creatorName;
    }

    public void setCreatorName(String creatorName) {
        this.creatorName = creatorName;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public int getCommentNum() {
        return commentNum;
    }

    public void setCommentNum(int commentNum) {
        this.commentNum = commentNum;
    }

    public long getCreateTs() {
        return createTs;
    }

    public void setCreateTs(long createTs) {
        this.createTs = createTs;
    }

    public long getUpdateTs() {
        return updateTs;
    }

    public void setUpdateTs(long updateTs) {
        this.updateTs = updateTs;
    }

    public boolean isJoined() {
        return joined;
    }

    public void setJoined(boolean joined) {
        this.joined = joined;
    }

    public String getShareUrl() {
        return shareUrl;
    }

    public void setShareUrl(String shareUrl) {
        this.shareUrl = shareUrl;
    }

    public String getSharePicUrl() {
        return sharePicUrl;
    }

    public void setSharePicUrl(String sharePicUrl) {
        this.sharePicUrl = sharePicUrl;
    }
}
