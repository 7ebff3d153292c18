/*
 * Describes an image by URL, thumbnail URL, size and timestamp, built from one of several sources:
 * a database cursor row, a chat Message whose data is JSON, a bare JSON object, or plain strings.
 * Each constructor fills only what its source carries, so a Pic from a Cursor has no thumbnail or
 * size, and one from a JSONObject has ts 0.
 */
package com.alvitra.patient.model;

import android.database.Cursor;

import com.alvitra.patient.greenDao.Message;

import org.json.JSONException;
import org.json.JSONObject;

public class Pic {
    private String picUrl;
    private String picThumbnailUrl;
    private int height;
    private int width;
    private long ts;

    public Pic(Cursor c) {
        picUrl = c.getString(c.getColumnIndex("pic"));
        ts = c.getLong(c.getColumnIndex("ts"));
    }

    public Pic(String pic, long ts) {
        this.picUrl = pic;
        this.ts = ts;
    }

    public Pic(Message message) {
        ts = message.getTs();
        try {
            // ts is set before parsing, so invalid JSON still keeps the timestamp while the other
            // fields stay null or 0.
            JSONObject jsonObject = new JSONObject(message.getData());
            picUrl = jsonObject.optString("pic");
            picThumbnailUrl = jsonObject.optString("pic_thumbnail");
            height = jsonObject.optInt("height");
            width = jsonObject.optInt("width");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
    public Pic(JSONObject jsonObject) {
        picUrl = jsonObject.optString("pic");
        picThumbnailUrl = jsonObject.optString("pic_thumbnail");
        height = jsonObject.optInt("height");
        width = jsonObject.optInt("width");
    }

    public Pic(String pic) {
        picUrl = pic;
        picThumbnailUrl = pic;
    }


    public long getTs() {
        return ts;
    }

    public String getPicUrl() {
        return picUrl;
    }

    public String getPicThumbnailUrl() {
        return picThumbnailUrl;
    }

    public int getHeight() {
        return height;
    }

    public int getWidth() {
        return width;
    }
}
