/*
 * Parses duty room questions from a JSON array: the public array constructor makes a holder and
 * calls the private object constructor once per element, and each call reads the keys into fields.
 * Only pk and hasNew have setters, so they are the only values that change after parsing.
 */
package com.alvitra.patient.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A duty room question. The array constructor builds a holder whose list holds the questions and
 * whose own fields stay at their defaults. Serializable so a question can be passed to the
 * conversation screen.
 */
public class Question implements Serializable {

    /**
     * Status codes. WAT: still waiting for a doctor.
     */
    public enum QuestionType {
        WAT
    }

    private int pk;
    private String status;
    private String statusDesc;
    private String doctorName;
    private String specialty;
    private String description;
    /**
     * Seconds.
     */
    private long ts;
    private boolean hasNew;

    /**
     * Null on a question from the no-argument or object constructor, because only the array
     * constructor creates it; serialization writes it too, so a holder passed whole carries all
     * its questions.
     */
    private List<Question> list;

    public Question() {
    }

    /**
     * A null array gives an empty list.
     */
    public Question(JSONArray jsonArray) {
        list = new ArrayList<>();
        if (jsonArray != null) {
            for (int i = 0; i < jsonArray.length(); i++) {
                list.add(new Question(jsonArray.optJSONObject(i)));
            }
        }
    }

    private Question(JSONObject json) {
        // Missing keys read as 0, "" or false; for example {"pk":7,"status":"WAT"} gives pk 7,
        // status WAT, ts 0 and hasNew false.
        pk = json.optInt("pk");
        status = json.optString("status");
        statusDesc = json.optString("status_desc");
        doctorName = json.optString("doctor_name");
        specialty = json.optString("specialty");
        description = json.optString("description");
        ts = json.optLong("ts");
        hasNew = json.optBoolean("has_new");
    }

    public List<Question> getList() {
        return list;
    }

    public int getPk() {
        return pk;
    }

    public void setPk(int pk) {
        this.pk = pk;
    }

    public String getStatus() {
        return status;
    }

    public String getStatusDesc() {
        return statusDesc;
    }

    public String getDoctorName() {
        return doctorName;
    }

    public String getSpecialty() {
        return specialty;
    }

    public String getDescription() {
        return description;
    }

    public long getTs() {
        return ts;
    }

    public boolean isHasNew() {
        return hasNew;
    }

    public void setHasNew(boolean hasNew) {
        this.hasNew = hasNew;
    }
}
