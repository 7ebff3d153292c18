/*
 * Carries a total score kept as a String, set only in the constructor.
 */
package com.alvitra.patient.domain.event;

public class UpdateTotalScoreEvent {

    private String totalScore;

    public UpdateTotalScoreEvent(String totalScore) {
        this.totalScore = totalScore;
    }

    public String getTotalScore() {
        return totalScore;
    }
}
