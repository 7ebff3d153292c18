/*
 * Holds one notification about a comment on a topic, either built from a JSON object or left empty
 * for the setters to fill. It carries ids and text for the topic, the comment and the comment's
 * creator, plus two flags read from the payload. Missing keys fall back to 0, an empty string or
 * false.
 */
package com.alvitra.patient.model;

import org.json.JSONObject;

public class TopicMessage {
    long pk;
    long topicPk;
    String topicName;
    long commentPk;
    String commentContent;
    long commentTs;
    long creatorPk;
    String creatorName;
    String creatorPicUrl;
    /**
     * From is_unread; setUnread changes only this object's copy.
     */
    boolean isUnread;
    boolean isDeleted;

    /**
     * Leaves all fields at their Java defaults so the object can be built through the setters.
     */
    public TopicMessage() {

    }

    public TopicMessage(JSONObject jsonObj) {
        pk = jsonObj.optLong("pk");
        topicPk = jsonObj.optLong("topic_pk");
        topicName = jsonObj.optString("topic_name");
        // The comment's id, text and time are stored separately from the message's own pk.
        commentPk = jsonObj.optLong("comment_pk");
        commentContent = jsonObj.optString("comment_content");
        commentTs = jsonObj.optLong("comment_ts");
        creatorPk = jsonObj.optLong("creator_pk");
        creatorName = jsonObj.optString("creator_name");
        // The key here is creator_header_pic, not the creator_header_pic_url that TopicComment
        // reads.
        creatorPicUrl = jsonObj.optString("creator_header_pic");
        isUnread = jsonObj.optBoolean("is_unread");
        // Passes false as an explicit fallback, which matches optBoolean's own default for an
        // absent or non-boolean value.
        isDeleted = jsonObj.optBoolean("is_comment_deleted", false);
    }

    public long getPk() {
        return pk;
    }

    public void setPk(long pk) {
        this.pk = pk;
    }

    public long getTopicPk() {
        return topicPk;
    }

    public void setTopicPk(long topicPk) {
        this.topicPk = topicPk;
    }

    public String getTopicName() {
        return topicName;
    }

    public void setTopicName(String topicName) {
        this.topicName = topicName;
    }

    public long getCommentPk() {
        return commentPk;
    }

    public void setCommentPk(long commentPk) {
        this.commentPk = commentPk;
    }

    public String getCommentContent() {
        return commentContent;
    }

    public void setCommentContent(String commentContent) {
        this.commentContent = commentContent;
    }

    public long getCommentTs() {
        return commentTs;
    }

    public void setCommentTs(long commentTs) {
        this.commentTs = commentTs;
    }

    public long getCreatorPk() {
        return creatorPk;
    }

    public void setCreatorPk(long creatorPk) {
        this.creatorPk = creatorPk;
    }

    public String getCreatorName() {
        return creatorName;
    }

    public void setCreatorName(String creatorName) {
        this.creatorName = creatorName;
    }

    public String getCreatorPicUrl() {
        return creatorPicUrl;
    }

    public void setCreatorPicUrl(String creatorPicUrl) {
        this.creatorPicUrl = creatorPicUrl;
    }

    public boolean isUnread() {
        return isUnread;
    }

    public void setUnread(boolean unread) {
        isUnread = unread;
    }

    public boolean isDeleted() {
        return isDeleted;
    }

    public void setDeleted(boolean deleted) {
        isDeleted = deleted;
    }
}
