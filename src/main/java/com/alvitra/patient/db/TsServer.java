/*
 * Keeps one timestamp per object in the objectTs table and uses it to decide whether a doctor's
 * article badge dot shows. Each write works as an upsert: a select by key decides between insert
 * and update. isShowArticleDot reads the stored ART timestamp through getArticleTs and compares it
 * with the caller's time.
 */
package com.alvitra.patient.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.alvitra.patient.MyApplication;
import com.alvitra.patient.model.TimeStamp;
import com.alvitra.patient.utility.MLog;
import com.alvitra.patient.config.Preference;

public class TsServer {
	
	private DatabaseHelper databaseHelper;
	
	public TsServer() {
		databaseHelper = new DatabaseHelper(MyApplication.getInstance());
	}
	
	/**
	 * Upserts a row keyed on pk alone, whatever its type.
	 */
	private void save(TimeStamp ts) {
		SQLiteDatabase db = databaseHelper.getWritableDatabase();
		ContentValues cv = new ContentValues();
		cv.put("pk", ts.getPk());
		cv.put("type", ts.getType());
		cv.put("ts", ts.getTs());
		String sql = String.format("select pk from %s where pk = %d;", 
				"objectTs", ts.getPk());
		Cursor cursor = db.rawQuery(sql, null);
	    if (0 == cursor.getCount()) {
	    	db.insertOrThrow("objectTs", "pk", cv);
	    } else {
	    	String[] args = {String.valueOf(ts.getPk())};
	    	db.update("objectTs", cv, "pk=?", args);
	    }
	}
	
	/**
	 * Upserts the row whose pk matches and whose type is ART; the type column is written from ts
	 * itself.
	 */
	public void saveArticleTs(TimeStamp ts) {
		SQLiteDatabase db = databaseHelper.getWritableDatabase();
		ContentValues cv = new ContentValues();
		cv.put("pk", ts.getPk());
		cv.put("type", ts.getType());
		cv.put("ts", ts.getTs());
		String sql = String.format("select pk from %s where pk = %d and type = '%s';", 
				"objectTs", ts.getPk(), TsType.ART.name());
		Cursor cursor = db.rawQuery(sql, null);
	    if (0 == cursor.getCount()) {  
	    	db.insertOrThrow("objectTs", "pk", cv); 
	    } else {
	    	String[] args = {String.valueOf(ts.getPk()), TsType.ART.name()};
	    	db.update("objectTs", cv, "pk=? and type=?", args);
	    }
	}
	
	public void getTs(String type) {
		
	}
	
	public void getTs(int pk, String type) {
		
	}
	
	/**
	 * Returns the ts of a row with that pk, or 0 when none exists.
	 */
	private long getTs(int pk) {
		long ts = 0;
		SQLiteDatabase db = databaseHelper.getReadableDatabase();
		String sql = String.format("select ts from %s where pk = %d limit 1;", 
				"objectTs", pk);
		Cursor cursor = db.rawQuery(sql, null);
		while (cursor.moveToNext()) {
			ts = cursor.getLong(0);
		}
		cursor.close();
		db.close();
		return ts;
	}
	
	/**
	 * type is bound as a query argument; a result of 0 means no row matched.
	 */
	public long getArticleTs(int pk, String type) {
		long ts = 0;
		SQLiteDatabase db = databaseHelper.getReadableDatabase();
		String sql = String.format("select ts from %s where pk = %d and type = ? limit 1;", 
				"objectTs", pk);
		Cursor cursor = db.rawQuery(sql, new String[] {type});
		while (cursor.moveToNext()) {
			ts = cursor.getLong(0);
		}
		cursor.close();
		db.close();
		return ts;
	}
	
	public boolean isShowArticleDot(int doctorId, long ts) {
		long tsData = getArticleTs(doctorId, TsType.ART.name());
		// With no stored timestamp, the first-open time from preferences is used. An empty or
		// non-numeric value leaves it at 0, which shows the dot for any non-negative ts.
		if (0 == tsData) {
			try {
				tsData = Long.valueOf(Preference.getString("TAG_FIRST_OPEN_APP", ""));
			} catch (Exception e) {
				MLog.e(e);
			}
		}
		// The dot shows when the stored time is not after ts, e.g. a stored 1000 and a ts of 1200
		// give true.
		return tsData <= ts;
	}
	
	public static enum TsType {
		ART, // 文章
	}

}
