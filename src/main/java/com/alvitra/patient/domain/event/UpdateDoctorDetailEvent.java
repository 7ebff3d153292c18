/*
 * Carries whether a rating exists and whether it is good. The no-argument constructor leaves both
 * false, and no setter changes them afterward.
 */
package com.alvitra.patient.domain.event;

public class UpdateDoctorDetailEvent {
    private boolean IsRated;
    private boolean isGoodRate;

    public UpdateDoctorDetailEvent(boolean IsRated, boolean isGoodRate) {
        this.IsRated = IsRated;
        this.isGoodRate = isGoodRate;
    }

    public UpdateDoctorDetailEvent() {
    }

    public boolean isRated() {
        return IsRated;
    }

    public boolean isGoodRate() {
        return isGoodRate;
    }
}
