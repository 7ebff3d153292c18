/*
 * Reads one score history entry from JSON into four read-only fields set once by the constructor.
 */
package com.alvitra.patient.model;

import org.json.JSONObject;

/**
 * One entry of the patient's score history: what it was for, when (seconds), how many points, and
 * whether the points were spent or earned. Missing fields read as "", 0 or false.
 */
public class ScoreDetails {
    private String title;
    private long ts;
    private int score;
    private boolean isExpenditure;

    public ScoreDetails(JSONObject json) {
        title = json.optString("title");
        ts = json.optLong("ts");
        // The score is read as given, and only isExpenditure tells whether it was spent or earned,
        // so a display needs both; for example score 10 with is_expenditure true means 10 points
        // spent.
        score = json.optInt("score");
        isExpenditure = json.optBoolean("is_expenditure");
    }

    public String getTitle() {
        return title;
    }

    public long getTs() {
        return ts;
    }

    public int getScore() {
        return score;
    }

    public boolean isExpenditure() {
        return isExpenditure;
    }
}
