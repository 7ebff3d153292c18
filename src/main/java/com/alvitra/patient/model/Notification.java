/*
 * Parses a notification payload, given as a JSON string, into title, description text, type, pk,
 * doctor pk, sender id and call pk. A parse failure is logged through MLog and leaves the defaults
 * set by initData. Setters let callers fill in or change fields afterwards, and priority is set
 * only through its setter.
 */
package com.alvitra.patient.model;

import com.alvitra.patient.utility.MLog;

import org.json.JSONObject;

public class Notification {
    private String title;
    private String text;
    private String type;
    private int pk;
    private long doctorId;
    private String chatId;
    private int priority;
    private int callPk;

    /**
     * This form leaves the strings null, unlike the parsing constructor, which starts them as
     * empty strings.
     */
    public Notification() {
    }

    public Notification(String content) {
        // Runs before parsing, so if the string is not valid JSON the text fields are empty
        // strings and pk is 0 rather than null.
        initData();
        try {
            JSONObject o = new JSONObject(content);
            this.pk = o.optInt("pk");
            this.title = o.optString("title");
            this.text = o.optString("description");
            this.type = o.optString("type");
            // doctor_pk is read as an int and widened to the long field.
            this.doctorId = o.optInt("doctor_pk");
            this.chatId = o.optString("from_user");

            this.callPk = o.optInt("call_pk");
        } catch (Exception e) {
            MLog.e(e);
        }
    }

    private void initData() {
        title = "";
        text = "";
        type = "";
        pk = 0;
        chatId = "";
    }

    public int getPk() {
        return pk;
    }

    public String getTitle() {
        return title;
    }

    public String getText() {
        return text;
    }

    public String getType() {
        return type;
    }

    public long getDoctorId() {
        return doctorId;
    }

    public String getChatId() {
        return chatId;
    }

    public void setPk(int pk) {
        this.pk = pk;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setText(String text) {
        this.text = text;
    }

    public void setType(String type) {
        this.type = type;
    }

    public void setDoctorId(long doctorId) {
        this.doctorId = doctorId;
    }

    public void setChatId(String chatId) {
        this.chatId = chatId;
    }

    public int getPriority() {
        return priority;
    }

    public void setPriority(int priority) {
        this.priority = priority;
    }

    public int getCallPk() {
        return callPk;
    }
}
