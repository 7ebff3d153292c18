/*
 * Wraps a voice entry's path and length strings from JSON, plus a read flag that the JSON never
 * sets.
 */
package com.alvitra.patient.model;

import org.json.JSONObject;

public class Voice {

    private String voicePath;
    private String voiceLength;
    /**
     * Starts false and changes only through setRead.
     */
    private boolean isRead;

    public Voice(JSONObject jsObj) {
        voicePath = jsObj.optString("voice");
        // The length stays a string as sent; nothing here parses it as a number.
        voiceLength = jsObj.optString("voice_length");
    }

    public String getVoicePath() {
        return voicePath;
    }

    public void setVoicePath(String voicePath) {
        this.voicePath = voicePath;
    }

    public String getVoiceLength() {
        return voiceLength;
    }

    public void setVoiceLength(String voiceLength) {
        this.voiceLength = voiceLength;
    }

    public boolean isRead() {
        return isRead;
    }

    public void setRead(boolean isRead) {
        this.isRead = isRead;
    }


}
