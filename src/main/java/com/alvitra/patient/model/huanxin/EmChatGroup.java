/*
 * Holds only the chat group id, filled by JSON parsing and read through its single getter.
 */
package com.alvitra.patient.model.huanxin;

/**
 * A doctor's chat group as the chat host's doctor/view/ answers it under "chat_group", read by
 * GsonUtils under the JSON key names.
 */
public class EmChatGroup {

    private String group_id;

    public String getGroup_id() {
        return group_id;
    }
}
