/*
 * Builds circle rows either from server JSON or from a title text, with a type telling the list
 * which kind of row it is. The two-argument JSON constructor delegates to the one-argument one,
 * then overrides the joined flag and sets the type; afterwards only setJoined changes a value.
 */
package com.alvitra.patient.model;

import org.json.JSONObject;

/**
 * A patient organization (circle), or a section title row in the organizations list. The detail
 * response carries the patient's own joined and blocked flags; the list rows get the joined flag
 * from the list they came in.
 */
public class Organization {

    public enum OrganizationType {
        TITLE, JOINED, RECOMMEND;
    }

    private long pk;
    private String name;
    private String picUrl;
    private int memberNum;
    private int postNum;
    private String desc;
    private boolean joined;
    private boolean blocked;
    private OrganizationType type;

    /**
     * Leaves type null, so an object from a detail reply has no row kind.
     */
    public Organization(JSONObject o) {
        this.pk = o.optLong("pk");
        this.name = o.optString("name");
        this.picUrl = o.optString("pic_url");
        this.memberNum = o.optInt("member_num");
        this.postNum = o.optInt("post_num");
        this.desc = o.optString("desc");
        this.joined = o.optBoolean("is_joined");
        this.blocked = o.optBoolean("is_blocked");
    }

    public Organization(JSONObject o, boolean joined, OrganizationType type) {
        this(o);
        // Overrides is_joined; for example an object with "is_joined":false passed with true reads
        // as joined.
        this.joined = joined;
        this.type = type;
    }

    /**
     * A title row keeps pk 0, counts of 0 and null texts apart from its name.
     */
    public Organization(String name, OrganizationType type) {
        this.name = name;
        this.type = type;
    }

    public long getPk() {
        return pk;
    }

    public String getName() {
        return name;
    }

    public String getPicUrl() {
        return picUrl;
    }

    public int getMemberNum() {
        return memberNum;
    }

    public int getPostNum() {
        return postNum;
    }

    public String getDesc() {
        return desc;
    }

    public boolean isJoined() {
        return joined;
    }

    public void setJoined(boolean joined) {
        this.joined = joined;
    }

    public boolean isBlocked() {
        return blocked;
    }

    public OrganizationType getType() {
        return type;
    }
}
