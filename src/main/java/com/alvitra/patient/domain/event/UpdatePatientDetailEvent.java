/*
 * Carries a public isFinish flag, false unless the boolean constructor or a caller sets it.
 */
package com.alvitra.patient.domain.event;

public class UpdatePatientDetailEvent {

    /**
     * 需要关闭页面
     */
    public boolean isFinish = false;

    public UpdatePatientDetailEvent() {
    }

    public UpdatePatientDetailEvent(boolean isFinish) {
        this.isFinish = isFinish;
    }
}
