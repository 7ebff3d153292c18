/*
 * Reads one topic from a server JSON object in the constructor and offers the values through
 * getters only, so a Topic never changes after it is built.
 */
package com.alvitra.patient.model;

import org.json.JSONObject;

/**
 * A topic row in the topic lists: its group, title, comment count and last update. The group is
 * read from the server's "organization_*" keys, as in TopicDetail.
 */
public class Topic {
    long pk;
    String groupName;
    String groupPicUrl;
    String title;
    int commentNum;
    long updateTs;

    public Topic(JSONObject jsonObj) {
        pk = jsonObj.optLong("pk");
        groupName = jsonObj.optString("organization_name");
        groupPicUrl = jsonObj.optString("organization_pic_url");
        title = jsonObj.optString("title");
        // optInt gives 0 when comment_num is missing or cannot be converted to a number.
        commentNum = jsonObj.optInt("comment_num");
        // update_ts is kept as the raw long from the server; no unit conversion happens here.
        updateTs = jsonObj.optLong("update_ts");
    }

    public long getPk() {
        return pk;
    }

    public String getGroupName() {
        return groupName;
    }

    public String getGroupPicUrl() {
        return groupPicUrl;
    }

    public String getTitle() {
        return title;
    }

    public int getCommentNum() {
        return commentNum;
    }

    public long getUpdateTs() {
        return updateTs;
    }
}
