/*
 * Holds one STEP row: a row id, a date key string and a step count kept as text, which StepDao
 * reads and writes.
 */
package com.alvitra.patient.greenDao.common;

/**
 * The step count of one day. date is the key, e.g. "step_2016-05-20"; step is the count as a
 * string.
 */
public class Step {

    private Long id;
    private String date;
    private String step;

    public Step() {
    }

    /**
     * Leaves id and date null; StepDao fills in id when the row is inserted.
     */
    public Step(String step) {
        this.step = step;
    }

    public Step(Long id, String date, String step) {
        this.id = id;
        this.date = date;
        this.step = step;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public String getStep() {
        return step;
    }

    public void setStep(String step) {
        this.step = step;
    }

}
