/*
 * Holds album picture data built from a database cursor row, a single picture string, or a JSON
 * array of picture objects. The array constructor produces a wrapper whose list holds one Album
 * per element. The other constructors leave the list null until setList is called.
 */
package com.alvitra.patient.model;

import android.database.Cursor;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class Album implements Serializable {
	private String mPic;
	private String mPicThumbnail;
	private long ts;
	private List<Album> mList;

	public Album(Cursor cursor){
		// Cursor rows are read only for PIC_URL and TS, so mPicThumbnail stays null for albums
		// built here.
		mPic=cursor.getString(cursor.getColumnIndex("PIC_URL"));
		ts=cursor.getLong(cursor.getColumnIndex("TS"));
	}

	public Album(String pic) {
		mPic = pic;
		mPicThumbnail = pic;
	}
	
	public Album(JSONArray array) {
		if (array == null)
			array = new JSONArray();
		List<Album> list = new ArrayList<Album>();
		for (int i = 0; i < array.length(); i++) {
			list.add(new Album(array.optJSONObject(i)));
		}
		mList = list;
	}

	private Album(JSONObject object) {
		mPic = object.optString("pic");
		mPicThumbnail = object.optString("pic_thumbnail");
		ts=object.optLong("ts");
	}

	public String getPic() {
		return mPic;
	}

	public String getPicThumbnail() {
		return mPicThumbnail;
	}
	
	public long getTs() {
		return ts;
	}

	public List<Album> getList() {
		return mList;
	}

	public void setList(List<Album> list) {
		this.mList = list;
	}

}
