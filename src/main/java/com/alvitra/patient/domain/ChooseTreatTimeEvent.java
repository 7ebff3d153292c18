/*
 * Carries one treatment time string that is set in the constructor and exposed only through a
 * getter.
 */
package com.alvitra.patient.domain;

public class ChooseTreatTimeEvent {

    private String treatTime;

    public ChooseTreatTimeEvent(String treatTime)
    {
        this.treatTime = treatTime;
    }

    public String getTreatTime()
    {
        return treatTime;
    }
}
