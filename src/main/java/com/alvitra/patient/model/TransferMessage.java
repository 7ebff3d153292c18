/*
 * Reads a transfer's id and note from JSON and joins its tag list into one display string.
 */
package com.alvitra.patient.model;

import org.json.JSONArray;
import org.json.JSONObject;

public class TransferMessage {
    private int transferPk;
    private String noteMessage;
    private String tagShow;

    public TransferMessage(JSONObject jsobj) {
        // optInt yields 0 when transfer_pk is absent.
        transferPk = jsobj.optInt("transfer_pk");
        noteMessage = jsobj.optString("note_message");
        StringBuffer stringBuffer = new StringBuffer();
        JSONArray tag_list = jsobj.optJSONArray("tag_list");
        // Without a tag_list array, tagShow stays null; an empty array gives an empty string.
        if (tag_list != null) {
            int length = tag_list.length();
            for (int i = 0; i < length; i++) {
                // Appends a space after every tag except the last, so ["a","b","c"] becomes "a b
                // c" with no trailing space.
                if (i != length - 1) {//不是最后一个
                    stringBuffer.append(tag_list.optString(i)).append(" ");
                } else {
                    stringBuffer.append(tag_list.optString(i));
                }
            }
            tagShow = stringBuffer.toString();
        }

    }

    public int getTransferPk() {
        return transferPk;
    }

    public void setTransferPk(int transferPk) {
        this.transferPk = transferPk;
    }

    public String getTagShow() {
        return tagShow;
    }

    public void setTagShow(String tagShow) {
        this.tagShow = tagShow;
    }

    public String getNoteMessage() {
        return noteMessage;
    }

    public void setNoteMessage(String noteMessage) {
        this.noteMessage = noteMessage;
    }
}
