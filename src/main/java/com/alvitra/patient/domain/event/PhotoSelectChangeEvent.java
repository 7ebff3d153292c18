/*
 * Carries a photo's path and its new checked state, both set once by the constructor and never
 * changed.
 */
package com.alvitra.patient.domain.event;

/**
 * Posted by a photo page when a photo is checked or unchecked; the chooser matches it by path.
 */
public class PhotoSelectChangeEvent {

    private String path;
    private boolean checked;

    public PhotoSelectChangeEvent(String path, boolean checked) {
        this.path = path;
        this.checked = checked;
    }

    public String getPath() {
        return path;
    }

    public boolean isChecked() {
        return checked;
    }
}
