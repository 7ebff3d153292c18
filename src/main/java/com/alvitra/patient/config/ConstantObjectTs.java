package com.alvitra.patient.config;

/**
 * some object's ts, which saved as a string type in PreferenceDB.
 */
public class ConstantObjectTs {
    /**
     * ts of group's chatRooms
     */
    public static final String GROUP_CHAT_ROOMS_TS = "GROUP_CHAT_ROOMS_TS";
    /**
     * ts of a chatRoom of a group
     */
    public static final String GROUP_CHAT_MEMBERS_TS = "GROUP_CHAT_MEMBERS_TS_";

}
