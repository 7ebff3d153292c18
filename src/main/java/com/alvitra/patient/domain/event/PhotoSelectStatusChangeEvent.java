/*
 * Carries a checked state and a page index, both set once by the constructor and never changed.
 */
package com.alvitra.patient.domain.event;

/**
 * Posted by a photo page when its photo is checked or unchecked; position is the page index in
 * the detail screen's list.
 */
public class PhotoSelectStatusChangeEvent {

    private boolean checked;
    private int position;

    public PhotoSelectStatusChangeEvent(boolean checked, int position) {
        this.checked = checked;
        this.position = position;
    }

    public boolean isChecked() {
        return checked;
    }

    public int getPosition() {
        return position;
    }
}
