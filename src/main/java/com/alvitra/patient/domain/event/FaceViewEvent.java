/*
 * Carries an action from an emoji panel as a type string plus an optional Emojicon; the
 * one-argument constructor leaves the emojicon null.
 */
package com.alvitra.patient.domain.event;

import com.rockerhieu.emojicon.emoji.Emojicon;

public class FaceViewEvent {

    /**
     * The type field is a plain String, so nothing limits it to these three constants.
     */
    public static final String DELETE_TYPE = "delete_type";
    public static final String SEND_TYPE = "send_type";
    public static final String FACE_TYPE = "face_type";

    String type;

    Emojicon emojicon;

    public FaceViewEvent(String type) {
        this.type = type;
    }

    public FaceViewEvent(String type, Emojicon emojicon) {
        this.emojicon = emojicon;
        this.type = type;
    }

    public Emojicon getEmojicon() {
        return emojicon;
    }

    public void setEmojicon(Emojicon emojicon) {
        this.emojicon = emojicon;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }
}
