/*
 * Carries a step count held as a String plus a day flag, both fixed at construction with no
 * setters.
 */
package com.alvitra.patient.domain.event;

/**
 * 修改步数
 */
public class UpdateStepsEvent {
    private String steps;
    private boolean isTomorrow;// 是否是保存到明天的数据

    public UpdateStepsEvent(String steps, boolean isTomorrow) {
        this.steps = steps;
        this.isTomorrow = isTomorrow;
    }

    public String getSteps() {
        return steps;
    }

    public boolean isTomorrow() {
        return isTomorrow;
    }
}
